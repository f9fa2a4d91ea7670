/*
 * Starts the app as the launcher does and checks what application start-up sets: MyApplication.ins
 * and the activity's static instance. A default handler installed before any test gives the crash
 * recorder something to hand on to. A thread that dies from an uncaught exception must then leave
 * one file under files/crash with its name and trace, and reach that earlier handler.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as its launcher starts it: MyApplication from the manifest, then MainActivitySingle.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** What the handler installed before MyApplication received. */
    private static final List<Throwable> handedOn = new ArrayList<>();

    /**
     * Runs before Robolectric creates the application for a test, so this is the handler found as
     * the previous one.
     */
    @BeforeClass
    public static void installPreviousHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
    }

    @Test
    public void launcherIntentOpensMainActivity() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lanlenor.app");
        // setup() runs create, start, resume and visible, and isShown below needs the last of
        // these.
        MainActivitySingle activity = Robolectric.buildActivity(MainActivitySingle.class, launch).setup().get();

        assertSame(RuntimeEnvironment.getApplication(), MyApplication.ins);
        assertSame(activity, MainActivitySingle.instance);
        assertTrue(activity.findViewById(R.id.webview).isShown());
    }

    @Test
    public void uncaughtExceptionIsWrittenToACrashFileAndHandedOn() throws Exception {
        // This thread has no handler of its own, so its throwable goes to the default handler.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crash under test");
        }, "crashing-thread");
        thread.start();
        // The uncaught handler runs on the dying thread before it ends, so join returns only after
        // the file is written and the throwable handed on.
        thread.join();

        File[] files = new File(MyApplication.ins.getFilesDir(), "crash").listFiles();
        // The file's name is not checked, since it holds the crash time; its contents identify the
        // crash.
        assertEquals(1, files.length);
        String text = new String(Files.readAllBytes(files[0].toPath()));
        assertTrue(text, text.contains("thread: crashing-thread"));
        assertTrue(text, text.contains("IllegalStateException: crash under test"));
        // The last element is read because the list is static and may keep throwables from earlier
        // tests.
        assertEquals("crash under test", handedOn.get(handedOn.size() - 1).getMessage());
    }
}
