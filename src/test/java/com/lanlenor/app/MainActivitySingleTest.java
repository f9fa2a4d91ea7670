/*
 * Reports page loads by calling, directly, the WebViewClient found on the inner system web view,
 * in the order started, optional error, finished. The static logData outlives activities and
 * tests, so each test empties it before building the activity. The checks cover the fields of one
 * record, that an error survives the finish that follows it, that reload adds a record, and that
 * the log button sends a copy.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import com.tencent.smtt.sdk.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

/**
 * The main page's page-load log, driven through the callbacks of the system web view that the X5
 * web view serves through here.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivitySingleTest {

    private MainActivitySingle activity;
    private android.webkit.WebView inner;
    private ShadowWebView shadow;

    @Before
    public void open() {
        // Emptied before the build, since records from earlier tests stay in the static list.
        MainActivitySingle.logData.setValue(new ArrayList<>());
        activity = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        inner = (android.webkit.WebView) ((WebView) activity.findViewById(R.id.webview)).getView();
        shadow = shadowOf(inner);
    }

    /** Lets the web view report one page load; a null error means it succeeds. */
    static void load(android.webkit.WebView view, String url, String error) {
        // Calling this client runs MainActivitySingle's callbacks for the page.
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageStarted(view, url, null);
        // With an error, onPageFinished still follows, so the test checks that the later call
        // leaves the error in place.
        if (error != null) {
            // The error code is not used by MainActivitySingle; only the description becomes the
            // status.
            client.onReceivedError(view, android.webkit.WebViewClient.ERROR_HOST_LOOKUP, error, url);
        }
        client.onPageFinished(view, url);
    }

    @Test
    public void homePageLoadIsLoggedAndReloadLogsAnother() {
        String home = activity.getString(R.string.home_url);
        assertEquals(home, shadow.getLastLoadedUrl());
        assertEquals(ModeEnum.WEBVIEW, MainActivitySingle.loadMode);
        load(inner, home, null);

        RequestRecord record = MainActivitySingle.logData.getValue().get(0);
        assertEquals("L", record.type);
        assertEquals(home, record.url);
        // >= allows start and end to fall in the same millisecond.
        assertTrue(record.startTime > 0 && record.endTime >= record.startTime);
        assertEquals("success", record.status);

        // The shadow only counts the reload. The second load call plays the page the reload
        // brings, which adds a second record.
        activity.reload();
        assertEquals(1, shadow.getReloadInvocations());
        load(inner, home, null);
        assertEquals(2, MainActivitySingle.logData.getValue().size());
    }

    @Test
    public void failedLoadKeepsItsError() {
        // The URL is only a label here; nothing connects to it.
        load(inner, "http://127.0.0.1:1/", "net::ERR_CONNECTION_REFUSED");

        RequestRecord record = MainActivitySingle.logData.getValue().get(0);
        assertEquals("net::ERR_CONNECTION_REFUSED", record.status);
        // The record is closed by the error, not left open with endTime 0.
        assertTrue(record.endTime >= record.startTime);
    }

    @Test
    public void showLogStartsLogActivityWithACopyOfTheLog() {
        load(inner, "http://127.0.0.1:8080/", null);
        activity.findViewById(R.id.btnShowLog).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<?> sent = (ArrayList<?>) started.getSerializableExtra("recordList");
        // Equal contents but a different list object: the extra is a copy taken at click time.
        assertEquals(MainActivitySingle.logData.getValue(), sent);
        assertNotSame(MainActivitySingle.logData.getValue(), sent);
    }
}
