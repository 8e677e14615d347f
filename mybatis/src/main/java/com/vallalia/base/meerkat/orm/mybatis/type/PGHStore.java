package com.vallalia.base.meerkat.orm.mybatis.type;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.util.PGobject;

/**
 * A PostgreSQL hstore value that is also a Map of its pairs, kept in insertion order. Register it
 * with the driver by the JDBC URL parameter
 * datatype.hstore=com.vallalia.base.meerkat.orm.mybatis.type.PGHStore.
 */
public class PGHStore extends PGobject implements Map<String, String> {

    // "key"=>"value" or "key"=>NULL, as PostgreSQL prints each pair
    private static final Pattern PAIR = Pattern.compile(
            "\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\"\\s*=>\\s*(?:NULL|\"([^\"\\\\]*+(?:\\\\.[^\"\\\\]*+)*+)\")", Pattern.DOTALL);

    private static final Pattern ESCAPED = Pattern.compile("\\\\(.)", Pattern.DOTALL);

    private final Map<String, String> map = new LinkedHashMap<String, String>();

    /**
     * The driver creates the registered class with this constructor, then calls setValue.
     */
    public PGHStore() {
        setType("hstore");
    }

    /**
     * Copies the pairs as text; a null value stays null.
     */
    public PGHStore(Map<?, ?> pairs) {
        this();
        for (final Map.Entry<?, ?> entry : pairs.entrySet()) {
            final Object value = entry.getValue();
            put(String.valueOf(entry.getKey()), value == null ? null : String.valueOf(value));
        }
    }

    /**
     * Parses the hstore text form; an empty string is an empty map.
     */
    @Override
    public void setValue(String value) {
        map.clear();
        final Matcher matcher = PAIR.matcher(value);
        while (matcher.find()) {
            final String pairValue = matcher.group(2);
            map.put(unescape(matcher.group(1)), pairValue == null ? null : unescape(pairValue));
        }
    }

    /**
     * Writes the hstore text form: "key"=>"value" pairs joined by ", ", a null value as NULL.
     */
    @Override
    public String getValue() {
        final StringBuilder sb = new StringBuilder();
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(quote(entry.getKey())).append("=>");
            sb.append(entry.getValue() == null ? "NULL" : quote(entry.getValue()));
        }
        return sb.toString();
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String unescape(String text) {
        return ESCAPED.matcher(text).replaceAll("$1");
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public String get(Object key) {
        return map.get(key);
    }

    public String put(String key, String value) {
        return map.put(key, value);
    }

    public String remove(Object key) {
        return map.remove(key);
    }

    public void putAll(Map<? extends String, ? extends String> m) {
        map.putAll(m);
    }

    public void clear() {
        map.clear();
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Collection<String> values() {
        return map.values();
    }

    public Set<Map.Entry<String, String>> entrySet() {
        return map.entrySet();
    }
}
