package com.lidroid.xutils.exception;

/**
 * Replacement of xUtils 2 (not served): a failed HTTP request, with its status code (0 when none).
 */
public class HttpException extends Exception {
    private final int exceptionCode;

    public HttpException(int exceptionCode, String message, Throwable cause) {
        super(message, cause);
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
