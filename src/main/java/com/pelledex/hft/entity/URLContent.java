/*
 * Holds the feedback request URL template; callers must fill its {function} and {method}
 * placeholders.
 */
package com.pelledex.hft.entity;

/**
 * 接口请求路径
 */
public class URLContent {
public static final String FeedBackURL = "http://10.11.49.232:8080/pelledex/{function}/{method}.do";
}
