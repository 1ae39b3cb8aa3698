package com.lidroid.xutils.http;

/**
 * Replacement of xUtils 2 (not served): a successful response.
 */
public class ResponseInfo<T> {
    public final T result;
    public final int statusCode;

    public ResponseInfo(T result, int statusCode) {
        this.result = result;
        this.statusCode = statusCode;
    }
}
