/*
 * Collects form fields in insertion order for a URL-encoded POST; put appends, so repeated names
 * become repeated fields, and getNvps hands out the live list.
 */
package com.vallalia.base.meerkat.http.data;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostParameter
{
    private List<NameValuePair> nvps = new ArrayList<NameValuePair>();

    public List<NameValuePair> getNvps() {
        return nvps;
    }
    
    public PostParameter put(String name, String value) {
        nvps.add(new BasicNameValuePair(name, value));
        return this;
    }
}
