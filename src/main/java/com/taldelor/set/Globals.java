package com.taldelor.set;

import android.util.Log;

/**
 * Log helpers; the tag is the simple class name of the object that logs.
 */
public class Globals {
    /**
     * owner must not be null; the tag comes from its runtime class, so a subclass logs under its
     * own name.
     */
    private static String tag(Object owner) {
        return owner.getClass().getSimpleName();
    }

    public static void logDebug(Object owner, String msg) {
        Log.d(tag(owner), msg);
    }

    public static void logInfo(Object owner, String msg) {
        Log.i(tag(owner), msg);
    }

    public static void logWarn(Object owner, String msg) {
        Log.w(tag(owner), msg);
    }

    public static void logError(Object owner, String msg) {
        Log.e(tag(owner), msg);
    }

    public static void logError(Object owner, String msg, Throwable t) {
        Log.e(tag(owner), msg, t);
    }
}
