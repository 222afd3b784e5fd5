/*
 * Checks that an exception escaping a thread is written as a crash report beside the crash file.
 * It then checks that turning the enable preference off and on removes and reinstalls
 * ErrorReporter as the default uncaught-exception handler.
 */
package com.taldelor.crash;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.taldelor.SdkTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    @Test
    public void uncaughtExceptionIsReportedAndPreferenceTurnsReportingOffAndOn() throws Exception {
        SdkTestSupport sdk = new SdkTestSupport(SdkTestSupport.APP_KEY);
        try {
            // Reports are searched for in the crash file's directory.
            File dir = CrashReporter.getCrashFile().getParentFile();
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash-report-test");
            });
            crashing.start();
            // The join waits for the thread to die, so the handler has written its report before
            // the directory is listed.
            crashing.join();
            File[] reports = dir.listFiles();
            // Because of &&, delete runs only on a file that holds the message.
            assertTrue(reports != null && Arrays.stream(reports).anyMatch(f -> read(f).contains(
                    "IllegalStateException: crash-report-test") && f.delete()));

            PreferenceManager.getDefaultSharedPreferences(sdk.app).edit().putBoolean("acra.enable", false).commit();
            // The test expects the handler to change as soon as commit returns.
            assertFalse(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
            PreferenceManager.getDefaultSharedPreferences(sdk.app).edit().putBoolean("acra.enable", true).commit();
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
        } finally {
            // This runs even when an assertion fails, so the SDK's service and server are always
            // shut down.
            sdk.close();
        }
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Exception e) {
            // A file that cannot be read counts as holding no report.
            return "";
        }
    }
}
