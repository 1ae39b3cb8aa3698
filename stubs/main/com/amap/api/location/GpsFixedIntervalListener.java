package com.amap.api.location;

/**
 * Replacement of the location SDK's second GPS update listener (outside code that cannot be had): the same
 * as {@link e}, registered at the fixed 5 s interval.
 */
public class f extends e {
    public f(d owner) {
        super(owner);
    }
}
