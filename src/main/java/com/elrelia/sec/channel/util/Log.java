/*
 * Wraps android.util.Log, prefixing each tag with the module and printing a message only when its
 * level is at or above LEVEL.
 */
package com.elrelia.sec.channel.util;

public class Log {
    /**
     * A message prints when its level is at least LEVEL. With LEVEL 1, every level prints under
     * the tag "module: tag".
     */
    private static int LEVEL = 1;
    private static final int VERBOSE_LEVEL = 1;
    private static final int DEBUG_LEVEL = 2;
    private static final int INFO_LEVEL = 3;
    private static final int WARN_LEVEL = 4;
    private static final int ERROR_LEVEL = 5;

    public static void e(String module, String tag, String msg) {
        // Each method compares its own constant with LEVEL. With LEVEL at 4, only w and e would
        // print, since WARN_LEVEL 4 and ERROR_LEVEL 5 are the only levels that high.
        if (ERROR_LEVEL >= LEVEL)
            android.util.Log.e(module + ": " + tag, msg);
    }

    public static void w(String module, String tag, String msg) {
        if (WARN_LEVEL >= LEVEL)
            android.util.Log.w(module + ": " + tag, msg);
    }

    public static void i(String module, String tag, String msg) {
        if (INFO_LEVEL >= LEVEL)
            android.util.Log.i(module + ": " + tag, msg);
    }

    public static void d(String module, String tag, String msg) {
        if (DEBUG_LEVEL >= LEVEL)
            android.util.Log.d(module + ": " + tag, msg);
    }

    public static void v(String module, String tag, String msg) {
        if (VERBOSE_LEVEL >= LEVEL)
            android.util.Log.v(module + ": " + tag, msg);
    }
}
