package com.lidroid.xutils.http;

/**
 * Replacement of xUtils 2 (not served): a request under way; once cancelled no more callbacks run.
 */
public class HttpHandler<T> {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
