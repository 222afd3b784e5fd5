/*
 * Turns crash reporting on or off from the boolean "acra.enable" default preference, which counts
 * as true when unset. start reads it once and registers for changes; each later change to that key
 * enables or disables the ErrorReporter singleton. The Context lives in a static field that
 * getInstance sets and that enableReporting and getPreferences read. getInstance(context) must
 * therefore run before start on either instance, because the default instance never sets the
 * Context itself. getCrashFile builds a time-stamped file under a fixed crash directory.
 */
package com.taldelor.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;

/**
 * Enables or disables crash reporting according to the "acra.enable" preference
 */
public final class CrashReporter implements SharedPreferences.OnSharedPreferenceChangeListener{

    private static CrashReporter instance = null;
    private static CrashReporter defaultInstance = null;
    private static Context context;

    public static CrashReporter getInstance(Context context) {
        if (instance == null) {
            instance = new CrashReporter(context);
        }
        // Overwritten on every call, so the context from the latest caller is the one every
        // instance uses.
        CrashReporter.context = context;
        return instance;
    }

    public static CrashReporter getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new CrashReporter();
        }
        return defaultInstance;
    }

    private CrashReporter() {

    }

    private CrashReporter(Context context) {
        CrashReporter.context = context;
    }

    public String[] getReportEmails() {
        return new String[]{"reports1@mail.example", "reports2@mail.example"};
    }

    public void start() {
        SharedPreferences prefs = getPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        boolean enableAcra = true;

        try {
            // A stored value of another type makes getBoolean throw; the exception is swallowed
            // and reporting stays enabled.
            enableAcra = prefs.getBoolean("acra.enable", isDefaultEnabled());
        } catch (Exception e) {
        }
        if (enableAcra) {
            enableReporting();
        }
        else {
            Log.d("ACRA", "ACRA is disabled for " + context.getPackageName() + ".");
        }
    }

    private void enableReporting() {
        Log.d("ACRA", "ACRA is enabled for " + context.getPackageName() + ",intializing...");
        ErrorReporter errorReporter = ErrorReporter.getInstance();
        errorReporter.setReportEmails(getReportEmails());
        errorReporter.init(context);
    }

    public static File getCrashFile() {
        // The name is "crash" followed by the local year-month-day hour-minute-second and ".txt",
        // so two calls within the same second yield the same file.
        return new File("/sdcard/taldelor/crash","crash"+DateFormat.format("yyyy-MM-dd HH-mm-ss", System.currentTimeMillis()) + ".txt");
    }

    /**
     * Hook for handling an uncaught exception; does nothing by default
     *
     * @param t
     * @param e
     */
    public void handleUncaughtException(Thread t, final Throwable e) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("acra.enable".equals(key)) {
            boolean enableAcra = true;
            try {
                enableAcra = sharedPreferences.getBoolean(key, isDefaultEnabled());
            } catch (Exception e) {
            }
            if (enableAcra) {
                enableReporting();
            }
            else {
                // Only a change to false disables reporting; start never calls disable, so a false
                // value at startup only logs.
                ErrorReporter.getInstance().disable();
            }
        }
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDefaultEnabled() {
        return true;
    }
}
