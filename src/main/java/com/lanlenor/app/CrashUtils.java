/*
 * Chains a crash recorder in front of whatever default uncaught-exception handler exists when init
 * runs. Each call captures the handler current at that moment, so a second call would put a second
 * recorder in front of the first, and each crash would be logged twice.
 */
package com.lanlenor.app;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes each uncaught exception to files/crash/ in the app's own storage and logs it, then hands
 * it to the handler that was installed before.
 */
public class CrashUtils {

    private static final String TAG = "CrashUtils";

    public static void init(Application app) {
        // This must be read before the new handler is set. Read afterwards, it would be this
        // lambda, and the handler would call itself without end.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            Date now = new Date();
            // The timestamp uses Locale.US so its digits stay ASCII on any device. The same Date
            // also names the file below, so the text and the name agree: for example, getTime() of
            // 1234 gives crash_1234.txt.
            String text = "time: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + "\nthread: " + thread.getName() + "\n" + trace;
            Log.e(TAG, text);
            File dir = new File(app.getFilesDir(), "crash");
            // The result of mkdirs is ignored. If the directory can't be made, the FileWriter
            // throws, and that failure is only logged.
            dir.mkdirs();
            try (FileWriter writer = new FileWriter(new File(dir, "crash_" + now.getTime() + ".txt"))) {
                writer.write(text);
            } catch (IOException io) {
                Log.e(TAG, "crash file not written", io);
            }
            // This is null when no default handler was set before init, and then nothing further
            // handles the throwable after it is recorded.
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
