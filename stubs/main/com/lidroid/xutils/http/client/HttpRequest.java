package com.lidroid.xutils.http.client;

/**
 * Replacement of xUtils 2 (not served): the request methods.
 */
public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
