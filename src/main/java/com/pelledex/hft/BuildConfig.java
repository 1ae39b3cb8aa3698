package com.pelledex.hft;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  
}
