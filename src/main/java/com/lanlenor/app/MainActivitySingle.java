/*
 * Keeps a page-load log shared by the whole process. The client appends an open record when a page
 * starts, and endLoad closes the newest record on error or finish. Each change is re-posted
 * through logData so observers run. The log button hands LogActivity a snapshot of the list, not
 * the list itself.
 */
package com.lanlenor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

/**
 * Shows the home page in the X5 web view and logs each page load as an "L" RequestRecord in
 * logData, which LogActivity follows.
 */
public class MainActivitySingle extends AppCompatActivity {

    /**
     * Set in each onCreate, so it points at the most recently created activity; nothing here
     * clears it.
     */
    public static MainActivitySingle instance;
    public static ModeEnum loadMode = ModeEnum.WEBVIEW;
    /**
     * One list is shared by every activity instance. It is changed in place and then passed again
     * to setValue, so it belongs to the main thread, where LiveData's setValue must be called.
     */
    public static MutableLiveData<ArrayList<RequestRecord>> logData = new MutableLiveData<>(new ArrayList<>());

    private WebView webView;
    private RequestRecord current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page start replaces current, so an earlier load that never ended keeps
                // endTime 0 and no status.
                current = new RequestRecord();
                current.type = "L";
                current.url = url;
                current.startTime = System.currentTimeMillis();
                logData.getValue().add(current);
                // Setting the same list again is what notifies observers; the add alone does not.
                logData.setValue(logData.getValue());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                endLoad(description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                endLoad("success");
            }
        });

        // 查看日志
        findViewById(R.id.btnShowLog).setOnClickListener(v -> {
            Intent intent = new Intent(this, LogActivity.class);
            // This is a shallow copy. Records added after the click stay out of it, but the record
            // objects themselves are shared with logData.
            intent.putExtra("recordList", new ArrayList<>(logData.getValue()));
            startActivity(intent);
        });

        webView.loadUrl(getString(R.string.home_url));
    }

    /**
     * Ends the current load with the given status; a failed load also reports onPageFinished,
     * which keeps the error.
     */
    private void endLoad(String status) {
        // endTime > 0 marks a record already closed, so only the first of onReceivedError and
        // onPageFinished sets the status. For example, an error followed by a finish stores the
        // error text, and the finish returns here. current is null before any page has started.
        if (current == null || current.endTime > 0) {
            return;
        }
        current.endTime = System.currentTimeMillis();
        current.status = status;
        // The same list is set again so observers see the closed record.
        logData.setValue(logData.getValue());
    }

    /**
     * The reload goes through the same client, so its page start adds a new record to the log.
     */
    public void reload() {
        webView.reload();
    }
}
