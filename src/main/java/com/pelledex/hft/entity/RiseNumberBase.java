/*
 * Fluent contract: the number and duration setters return the view so calls can be chained before
 * start.
 */
package com.pelledex.hft.entity;

public interface RiseNumberBase {
    RiseNumberTextView withNumber(int number);

    RiseNumberTextView withNumber(float number);

    RiseNumberTextView setDuration(long duration);

    void start();

    void setOnEnd(RiseNumberTextView.EndListener callback);
}
