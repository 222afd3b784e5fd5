/*
 * Installs a process-wide uncaught-exception handler for crashes. On a crash it lets CrashReporter
 * handle the exception, writes the time, package, thread, report addresses and stack trace to the
 * crash file, and then passes the exception to the handler that was the default before init.
 * getInstance gives the one shared reporter. init must run before any crash, since the report
 * reads the stored context.
 */
package com.taldelor.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;

/**
 * Writes a report of each uncaught exception to CrashReporter.getCrashFile(), then hands the
 * exception on to the handler it replaced.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static ErrorReporter instance;

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    private Context context;
    private String[] reportEmails = new String[0];
    private Thread.UncaughtExceptionHandler previousHandler;

    public void setReportEmails(String[] reportEmails) {
        this.reportEmails = reportEmails;
    }

    /**
     * Installs the reporter as the default handler, once.
     */
    public void init(Context context) {
        this.context = context;
        // The check keeps a second init from recording this reporter as its own previous handler,
        // which would make the chain call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Puts the replaced handler back.
     */
    public void disable() {
        // The old handler is restored only while this reporter is still the default, so a handler
        // installed later is left in place.
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        CrashReporter.getInstance(context).handleUncaughtException(thread, e);
        File file = CrashReporter.getCrashFile();
        file.getParentFile().mkdirs();
        // FileWriter without append replaces any earlier report. A failed write is only printed,
        // and the previous handler still runs.
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("time: " + new Date());
            out.println("package: " + context.getPackageName());
            out.println("thread: " + thread.getName());
            out.println("report to: " + Arrays.toString(reportEmails));
            e.printStackTrace(out);
        } catch (Exception writeError) {
            writeError.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        }
    }
}
