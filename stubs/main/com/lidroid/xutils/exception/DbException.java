package com.lidroid.xutils.exception;

/**
 * Replacement of xUtils 2 (not served): a failed database operation.
 */
public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
