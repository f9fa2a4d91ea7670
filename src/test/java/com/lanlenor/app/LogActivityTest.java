/*
 * Opens LogActivity only through MainActivitySingle's log button, so each screen starts from a
 * copy of logData as it stood at the click. Two static states last across tests, and @Before
 * resets both: logData is emptied, and LogActivity.sIP is cleared by reflection. The IP lookup
 * answers from another thread, so the tests idle the paused main looper until the title changes.
 * With IpLookupStandIn not started, the lookup fails, and the retry and settings tests start from
 * that failure.
 */
package com.lanlenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tencent.smtt.sdk.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import whatismyip.IpLookupStandIn;

/**
 * The log screen as MainActivitySingle opens it, with the IP lookup answered by the stand-in in
 * stubs/ (through the proxy and trust store that the build sets) or, with it down, failing.
 */
@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    private MainActivitySingle main;
    /**
     * This is the system web view inside the SDK view. Its client is what tests call to report
     * loads, and its shadow counts reloads.
     */
    private android.webkit.WebView web;
    private IpLookupStandIn standIn;

    @Before
    public void openMain() {
        // sIP lasts from one test to the next: each test starts with no IP fetched.
        ReflectionHelpers.setStaticField(LogActivity.class, "sIP", "");
        MainActivitySingle.logData.setValue(new ArrayList<>());
        // Built after logData is emptied, so the log holds no records until a test reports a load
        // through MainActivitySingleTest.load.
        main = Robolectric.buildActivity(MainActivitySingle.class).setup().get();
        web = (android.webkit.WebView) ((WebView) main.findViewById(R.id.webview)).getView();
    }

    @After
    public void stopStandIn() throws Exception {
        // Closing the server socket frees the proxy port for the next test's startStandIn.
        if (standIn != null) {
            standIn.close();
        }
    }

    private void startStandIn() throws Exception {
        // Listens on the port that the JVM's https.proxyPort names, so the lookup's CONNECT
        // reaches it. The keystore path and password must match what the build produced.
        standIn = new IpLookupStandIn(Integer.parseInt(System.getProperty("https.proxyPort")),
                "target/ip-stand-in.p12", "changeit");
    }

    private ActivityController<LogActivity> openLog() {
        // The click builds the Intent with the snapshot. The activity is only built here, not
        // started, so each caller picks which lifecycle steps run.
        main.findViewById(R.id.btnShowLog).performClick();
        // getNextStartedActivity takes the intent off the queue, so each call reads the intent
        // from its own click.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LogActivity.class, intent);
    }

    private static String title(LogActivity log) {
        return ((TextView) log.findViewById(R.id.title)).getText().toString();
    }

    /** Runs what other threads post to the main looper until done holds, for 30 s at most. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The deadline uses nanoTime. On timeout the loop just stops, and the caller's assert then
        // reports the last title. Each 20 ms sleep gives the lookup thread time to post.
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
            // The main looper is paused under Robolectric, so posted work runs only when it is
            // idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the lookup thread has set the title to expected. */
    private static void awaitTitle(LogActivity log, String expected) throws InterruptedException {
        idleUntil(() -> expected.equals(title(log)));
        // Asserted again so that a timeout fails with both the expected and the actual title.
        assertEquals(expected, title(log));
    }

    private static RequestRecord record(String type, String url, long startTime, long endTime, String status) {
        RequestRecord record = new RequestRecord();
        record.type = type;
        record.url = url;
        record.startTime = startTime;
        record.endTime = endTime;
        record.status = status;
        return record;
    }

    /** The texts of row position: url, type, time, status. */
    private static String[] row(LogActivity log, int position) {
        RecyclerView list = log.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creates and binds a throwaway holder instead of reading laid-out rows, so any position
        // can be read whether or not it is on screen. View type 0 is used for every row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        String[] texts = new String[4];
        int[] ids = {R.id.tvUrl, R.id.tvType, R.id.tvTime, R.id.tvStatus};
        for (int i = 0; i < ids.length; i++) {
            texts[i] = ((TextView) holder.itemView.findViewById(ids[i])).getText().toString();
        }
        return texts;
    }

    @Test
    public void rowsMaskHostsAndFollowTheLog() {
        long now = System.currentTimeMillis();
        // Records go straight into logData's list without setValue. They still reach the screen
        // because openLog copies the list at the click.
        ArrayList<RequestRecord> records = MainActivitySingle.logData.getValue();
        // The expected url texts below pin LogActivity's masking for an IP host with a port, a
        // subdomain, a query and a long path with a query. Each text is prefixed with its position
        // plus one and 、.
        records.add(record("L", "http://203.0.113.7:8080/api/api/health", 1000, 1250, "success"));
        records.add(record("O", "https://abcd.example.com/x", 1000, 1100, "success"));
        records.add(record("P1", "https://www.example.com/p?q=1", 1000, 1100, "404"));
        records.add(record("L", "https://m.site.com/m/static/script/mui.min.js?next=api/api/health", 1000, 1100, "success"));
        // endTime 0 and a null status mark a load still running. It started 5 s before now, so its
        // shown time is at least 5000 ms.
        records.add(record("L", "https://m.site.com/", now - 5000, 0, null));
        LogActivity log = openLog().setup().get();

        assertEquals("1、***.***.113.7/h", row(log, 0)[0]);
        // The time column is endTime − startTime: 1250 − 1000 = 250ms.
        assertEquals("250ms", row(log, 0)[2]);
        assertEquals("2、***bc***", row(log, 1)[0]);
        assertEquals("3、***xampl***", row(log, 2)[0]);
        assertEquals("404", row(log, 2)[3]);
        assertEquals("4、***it***/1.js?next=h", row(log, 3)[0]);
        String[] loading = row(log, 4);
        assertEquals("L", loading[1]);
        // With no end time, the row shows Loading, and its time counts up to the present.
        assertEquals("Loading", loading[3]);
        assertTrue(loading[2], Long.parseLong(loading[2].replace("ms", "")) >= 5000);

        // Rebound each second while open, so the loading row's time counts up.
        int[] changes = {0};
        RecyclerView.Adapter<?> adapter = ((RecyclerView) log.findViewById(R.id.recyclerView)).getAdapter();
        // onChanged counts whole-list change notifications, such as those notifyDataSetChanged
        // sends.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Two seconds of looper time at one rebind per second gives two onChanged calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, changes[0]);

        // A load reported after the screen opened still adds a row, taking it from five to six, so
        // the screen follows logData itself and not only the intent's copy.
        MainActivitySingleTest.load(web, "http://127.0.0.1:8080/next", null);
        assertEquals(6, adapter.getItemCount());
        assertEquals("6、***.***.0.1/next", row(log, 5)[0]);

        log.findViewById(R.id.ivBack).performClick();
        assertTrue(log.isFinishing());
    }

    @Test
    public void titleShowsTheLookedUpIpAndKeepsIt() throws Exception {
        startStandIn();
        // Checked right after onCreate, before the lookup thread can answer.
        ActivityController<LogActivity> controller = openLog().create();
        LogActivity first = controller.get();
        assertEquals("(W) 正在获取IP", title(first));
        // The proxy answers with the caller's address, taken from a loopback connection, so the
        // lookup yields 127.0.0.1.
        controller.start().resume().visible();
        awaitTitle(first, "(W) 127.0.0.1");

        // A second screen shows the address with no waiting: it comes from the value that the
        // first lookup kept in sIP.
        assertEquals("(W) 127.0.0.1", title(openLog().setup().get()));
    }

    @Test
    public void retryAfterFailureReloadsMainAndClosesOnSuccess() throws Exception {
        // Nothing listens on the proxy port, so the lookup fails and a dialog that can't be
        // cancelled is left showing.
        LogActivity log = openLog().setup().get();
        awaitTitle(log, "(W) IP获取失败");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());

        // Started only after the failure, so the retry is what reaches it.
        startStandIn();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the click's posted work. The title returns to its loading text before the
        // new lookup answers.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("(W) 正在获取IP", title(log));
        awaitTitle(log, "(W) 127.0.0.1");
        // The retry reloads the main web view once, and the log screen stays open until a load is
        // reported back.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertFalse(log.isFinishing());

        // A reported load of the home URL on main's client closes the log screen.
        MainActivitySingleTest.load(web, main.getString(R.string.home_url), null);
        assertTrue(log.isFinishing());
    }

    @Test
    public void settingsButtonOpensAppDetailsAndRetriesOnReturn() throws Exception {
        ActivityController<LogActivity> controller = openLog().setup();
        LogActivity log = controller.get();
        awaitTitle(log, "(W) IP获取失败");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The negative button opens the system details page for this app's package.
        Intent settings = shadowOf(log).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.lanlenor.app"), settings.getData());

        // Leaving the screen and coming back through restart and resume starts a new lookup, which
        // fails again because nothing is listening.
        controller.pause().stop().restart().start().resume();
        assertEquals("(W) 正在获取IP", title(log));
        awaitTitle(log, "(W) IP获取失败");
    }
}
