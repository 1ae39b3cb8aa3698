/*
 * Holds only form pairs, unlike xUtils, whose RequestParams also carries headers, query parameters
 * and files.
 */
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of xUtils 2 (not served): form body parameters, sent URL-encoded in UTF-8.
 */
public class RequestParams {
    private final List<String[]> body = new ArrayList<>();

    public void addBodyParameter(String name, String value) {
        body.add(new String[] {name, value});
    }

    public String encodedBody() {
        StringBuilder sb = new StringBuilder();
        try {
            for (String[] p : body) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(p[0], "UTF-8")).append('=')
                        .append(p[1] == null ? "" : URLEncoder.encode(p[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
