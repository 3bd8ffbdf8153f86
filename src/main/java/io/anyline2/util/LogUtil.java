/*
 * Writes error messages and stack traces to the platform log at error level.
 */
package io.anyline2.util;

import android.util.Log;

/**
 * Logging through the platform log.
 */
public final class LogUtil {
    private LogUtil() {
    }

    public static void e(String tag, String message) {
        // A null message is logged as the text "null".
        Log.e(tag, String.valueOf(message));
    }

    public static void printStackTrace(Throwable throwable) {
        // Stack traces always use the fixed tag "ScanView", whatever code logs them.
        Log.e("ScanView", Log.getStackTraceString(throwable));
    }
}
