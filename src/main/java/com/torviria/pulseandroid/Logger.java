/*
 * Writes debug and error lines to the Android log under one tag, each kind behind its own switch
 * that any thread may flip at runtime.
 */
package com.torviria.pulseandroid;

import android.util.Log;

public class Logger {
    public static void log(String str)
    {
        if(logsEnabled == false) return;

        Log.d("[PulseNative]", str);
    }
    public static void logError(String str)
    {
        if(errorSuppress) return;

        Log.e("[PulseNative]", str);
    }
    /**
     * Debug output is on by default, and errors are shown unless suppressed.
     */
    private static volatile boolean logsEnabled = true;
    public static void setLogsEnabled(boolean enable)
    {
        logsEnabled = enable;
    }

    private static volatile boolean errorSuppress = false;
    public static void setErrorSuppress(boolean suppress)
    {
        errorSuppress = suppress;
    }
}
