/*
 * Checks PGHStore and PGHStoreTypeHandler in two ways. One test stores a map through MyBatis into
 * a real hstore column and reads it back. The other checks the hstore text form directly, without
 * a database. The database test recreates the extension and table on every run, then inserts with
 * a handler-mapped parameter and selects with a handler-mapped result.
 */
package com.vallalia.base.meerkat.orm.mybatis.type;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Result;
import org.apache.ibatis.annotations.Results;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;

/**
 * Stores and reads hstore maps through MyBatis against the PostgreSQL that .ci/run starts; the
 * system property hstore.jdbc.url points it elsewhere.
 */
public class PGHStoreTypeHandlerTest {

    /**
     * The default URL registers PGHStore for hstore through datatype.hstore, so the driver hands
     * hstore columns back as PGHStore objects.
     */
    private static final String URL = System.getProperty("hstore.jdbc.url",
            "jdbc:postgresql://127.0.0.1:5433/postgres?user=postgres"
                    + "&datatype.hstore=com.vallalia.base.meerkat.orm.mybatis.type.PGHStore");

    public interface HStoreMapper {
        /**
         * The handler is named inside the placeholder, so it converts this Map argument when
         * binding.
         */
        @Insert("insert into meerkat_hstore (id, attrs) values (#{id},"
                + " #{attrs,typeHandler=com.vallalia.base.meerkat.orm.mybatis.type.PGHStoreTypeHandler})")
        void insert(@Param("id") int id, @Param("attrs") Map<?, ?> attrs);

        @Select("select id, attrs from meerkat_hstore where id = #{id}")
        @Results(@Result(property = "attrs", column = "attrs", typeHandler = PGHStoreTypeHandler.class))
        Map<String, Object> find(int id);
    }

    @Test
    public void storesAndReadsMapsThroughMyBatis() throws Exception {
        // User and password are null because the URL carries the user. UnpooledDataSource opens a
        // new connection each time.
        final UnpooledDataSource dataSource = new UnpooledDataSource("org.postgresql.Driver", URL, null, null);
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("create extension if not exists hstore");
            // Drop and recreate, so ids 1 and 2 do not collide with rows from an earlier run.
            statement.execute("drop table if exists meerkat_hstore");
            statement.execute("create table meerkat_hstore (id int primary key, attrs hstore)");
        }
        final Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(), dataSource));
        configuration.addMapper(HStoreMapper.class);
        final SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);

        final Map<Object, Object> attrs = new LinkedHashMap<Object, Object>();
        attrs.put("plain", "value");
        attrs.put("empty", null);
        // Quotes, backslash, comma and "=>" in both key and value check that escaping survives the
        // round trip.
        attrs.put("k\"e\\y, =>", "v\"a\\l, =>ue");
        // An Integer key and Double value are expected back as the text "42" and "3.5".
        attrs.put(42, 3.5);
        final Map<String, String> expected = new LinkedHashMap<String, String>();
        expected.put("plain", "value");
        expected.put("empty", null);
        expected.put("k\"e\\y, =>", "v\"a\\l, =>ue");
        expected.put("42", "3.5");
        // true opens the session in auto-commit, so the inserts take effect without commit().
        try (SqlSession session = factory.openSession(true)) {
            final HStoreMapper mapper = session.getMapper(HStoreMapper.class);
            mapper.insert(1, attrs);
            // A null map must be stored as a null column and read back as null.
            mapper.insert(2, null);
            final Object read = mapper.find(1).get("attrs");
            assertEquals(expected, read);
            assertNull(mapper.find(2).get("attrs"));
        }
    }

    @Test
    public void writesAndParsesTheHStoreTextForm() throws Exception {
        final Map<String, String> pairs = new LinkedHashMap<String, String>();
        pairs.put("a", "1");
        pairs.put("q\"b\\s", "x, y=>z");
        pairs.put("n", null);
        // Pairs are joined by ", ". Quote and backslash are escaped with a backslash, and a null
        // value is an unquoted NULL.
        final String text = "\"a\"=>\"1\", \"q\\\"b\\\\s\"=>\"x, y=>z\", \"n\"=>NULL";
        // An exact string match also checks order: pairs come out in insertion order.
        assertEquals(text, new PGHStore(pairs).getValue());

        final PGHStore parsed = new PGHStore();
        parsed.setValue(text);
        assertEquals(pairs, parsed);
        // Parsing keeps the order the pairs appear in the text.
        assertEquals("[a, q\"b\\s, n]", parsed.keySet().toString());
        // A NULL value still leaves its key present.
        assertTrue(parsed.containsKey("n"));

        // An empty string gives an empty map, which prints back as "".
        parsed.setValue("");
        assertTrue(parsed.isEmpty());
        assertEquals("", parsed.getValue());
    }
}
