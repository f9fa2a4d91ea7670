/*
 * Shows a live, numbered list of request records, with each host masked before display, under a
 * title that gives the load mode and the device's public IP. The list arrives as an Intent extra
 * and is then refilled from MainActivitySingle.logData. A one-second handler loop rebinds the rows
 * so that unfinished records show a growing elapsed time. The IP is fetched on a background thread
 * and cached in the static sIP, so later instances skip the fetch. If the fetch fails, a dialog
 * offers a retry or the app settings. A retry sets flags so that a successful fetch reloads
 * MainActivitySingle.instance, and the activity then closes once the last record is a successful
 * "L".
 */
package com.lanlenor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class LogActivity extends AppCompatActivity {

    /**
     * Must arrive as the "recordList" extra. The observer and the refresh loop call it directly,
     * and the adapter reads rows from it.
     */
    private ArrayList<RequestRecord> recordList;
    private TextView tvTitle;
    /**
     * This is static, so it outlives each activity instance. While it is empty, onCreate starts a
     * new IP fetch.
     */
    private static String sIP = "";

    /**
     * replaceJs shortens the first of these paths found in a URL to its index. For example,
     * ".../m/static/script/mui.min.js" becomes ".../1.js".
     */
    private String[] jsList = {
            "m/static/script/jquery.min.js",
            "m/static/script/mui.min.js",
            "m/static/script/polyfill.js",
            "m/static/script/crypto-js.min.js",
            "m/static/script/clipboard.min.js",
    };
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * replaceHealth shortens this path to "h". For example, "host/api/api/health" becomes
     * "host/h".
     */
    private String healthPath = "api/api/health";
    private LogAdapter adapter = new LogAdapter();
    private String mode = "";
    /**
     * Set by refreshIp and cleared after one successful fetch, so the main page reloads only once
     * per retry.
     */
    private boolean needReload = false;
    /**
     * Set when the user leaves for app settings, so onResume retries the fetch on return.
     */
    private boolean refreshIp = false;
    /**
     * Once set, the observer closes this screen when the newest record is type "L" with status
     * "success".
     */
    private boolean goBackIfSucc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        //设置安卓状态栏颜色
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.WHITE);
        setContentView(R.layout.activity_log);

        // 设置状态栏文字颜色
        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        windowInsetsControllerCompat.setAppearanceLightStatusBars(true);

        // 获取传递的 recordList
        Intent intentFrom = getIntent();
        recordList = (ArrayList<RequestRecord>) intentFrom.getSerializableExtra("recordList");

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);

        // 返回按钮
        findViewById(R.id.ivBack).setOnClickListener(v -> {
            finish();
        });

        tvTitle = findViewById(R.id.title);
        // This tag prefixes every title text set in this class.
        if (MainActivitySingle.loadMode == ModeEnum.WEBVIEW) {
            mode = "(W)";
        } else {
            mode = "(H)";
        }
        // The network is only hit when no IP has been cached by any earlier instance.
        if (TextUtils.isEmpty(sIP)) {
            tvTitle.setText(mode + " 正在获取IP");
            getMyIp();
        } else {
            tvTitle.setText(mode + " " + sIP);
        }

        // Copies each new list into recordList, so the adapter always reads a single backing list.
        // The observer is tied to this activity's lifecycle.
        MainActivitySingle.logData.observe(this, list -> {
            // 数据变化时执行的操作
            recordList.clear();
            recordList.addAll(list);
            adapter.notifyDataSetChanged();
            if (goBackIfSucc && !recordList.isEmpty()) {
                // Because recordList was just cleared and refilled from list, list.size() - 1 is
                // its last index.
                RequestRecord record = recordList.get(list.size() - 1);
                // 最后一条日志就是成功
                if ("L".equals(record.type) && "success".equals(record.status)) {
                    finish();
                }
            }
        });

        // 刷新
        handler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refreshIp) {
            // The flag is cleared first, so a later resume does not fetch again.
            refreshIp = false;
            refreshIp();
        }
    }

    @Override
    protected void onDestroy() {
        // 停止刷新
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A rebind is needed even without new data, because unfinished rows compute their time
            // from the current clock.
            if (!recordList.isEmpty()) {
                adapter.notifyDataSetChanged();
            }
            handler.postDelayed(this, 1000);
        }
    };

    class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        @NonNull
        @Override
        public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LogViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_record_log_one, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LogAdapter.LogViewHolder holder, int position) {
            RequestRecord record = recordList.get(position);
            // Rows are numbered from 1, and the URL is masked by getUrl.
            holder.tvUrl.setText((position + 1) + "、" + getUrl(record.url, record.type));
            holder.tvType.setText(record.type);

            // An endTime of zero or less means the request has not finished. The row then shows
            // the time since startTime, which grows with each one-second rebind.
            if (record.endTime <= 0) {
                holder.tvTime.setText((System.currentTimeMillis() - record.startTime) + "ms");
            } else {
                holder.tvTime.setText((record.endTime - record.startTime) + "ms");
            }

            if (TextUtils.isEmpty(record.status)) {
                holder.tvStatus.setText("Loading");
            } else {
                holder.tvStatus.setText(record.status);
            }
        }

        @Override
        public int getItemCount() {
            return recordList == null ? 0 : recordList.size();
        }

        private String getUrl(String url, String type) {
            Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
                return url;
            }
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (TextUtils.isEmpty(host)) {
                return url;
            }
            if (isValidIPV4(host)) {
                // 是ip
                String[] array = host.split("\\.");
                array[0] = "***";
                array[1] = "***";
                host = String.join(".", array);
                if ("O".equals(type) || type.startsWith("P")) {
                    return host;
                }
                // Replacing the whole authority also drops any port or user info. The replacement
                // applies to every occurrence of that text in the URL.
                url = url.replace(uri.getAuthority(), host);
                url = url.replace(scheme + "://", "");
                return replaceHealth(replaceJs(replaceHealth(url)));
            }

            String[] array = host.split("\\.");
            String newHost;
            // Type "O" returns only the masked first label. Labels of two characters or fewer are
            // left as they are.
            if ("O".equals(type)) {
                newHost = array[0];
                if (newHost.length() > 2) {
                    newHost = "***" + newHost.substring(1, newHost.length() - 1) + "***";
                } else {
                    newHost = array[0];
                }
                return newHost;
            }

            // A host with three or more labels uses the second label, a two-label host uses the
            // first, and a one-label host is left unmasked. A two-character label such as "ab"
            // becomes "******".
            if (array.length >= 2) {
                if (array.length > 2) {
                    newHost = array[1];
                } else {
                    newHost = array[0];
                }
                if (newHost.length() >= 2) {
                    newHost = "***" + newHost.substring(1, newHost.length() - 1) + "***";
                }
            } else {
                newHost = host;
            }
            if (type.startsWith("P")) {
                return newHost;
            }
            url = url.replace(uri.getAuthority(), newHost);
            url = url.replace(scheme + "://", "");
            return replaceHealth(replaceJs(replaceHealth(url)));
        }

        private String replaceJs(String url) {
            for (int i = 0; i < jsList.length; i++) {
                String js = jsList[i];
                if (url.contains(js)) {
                    url = url.replace(js, i + ".js");
                    // Stops after the first match, so at most one script path is shortened.
                    break;
                }
            }
            return url;
        }

        private String replaceHealth(String url) {
            if (url.contains(healthPath)) {
                return url.replace(healthPath, "h");
            }
            return url;
        }

        /**
         * IPV4_REGEX is static, so it already holds its value when this instance field is set,
         * even though it is declared below.
         */
        private Pattern IPv4_PATTERN = Pattern.compile(IPV4_REGEX);
        private static final String IPV4_REGEX =
                "^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$";

        public boolean isValidIPV4(String ip) {
            if (ip == null || ip.trim().isEmpty()) {
                return false;
            }
            if (!IPv4_PATTERN.matcher(ip).matches()) {
                return false;
            }
            String[] parts = ip.split("\\.");
            try {
                for (String part : parts) {
                    if (Integer.parseInt(part) > 255) {
                        return false;
                    }
                    if (part.length() > 1 && part.startsWith("0")) {
                        return false;
                    }
                }
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }


        class LogViewHolder extends RecyclerView.ViewHolder {
            TextView tvUrl;
            TextView tvType;
            TextView tvTime;
            TextView tvStatus;

            public LogViewHolder(@NonNull View itemView) {
                super(itemView);
                tvUrl = itemView.findViewById(R.id.tvUrl);
                tvType = itemView.findViewById(R.id.tvType);
                tvTime = itemView.findViewById(R.id.tvTime);
                tvStatus = itemView.findViewById(R.id.tvStatus);
            }
        }
    }

    /**
     * Arms the reload and auto-close path before fetching, so a successful retry reloads the main
     * page and can return the user to it.
     */
    private void refreshIp() {
        goBackIfSucc = true;
        needReload = true;
        tvTitle.setText(mode + " 正在获取IP");
        getMyIp();
    }

    // 获取当前外网IP
    private void getMyIp() {
        // The request runs off the main thread. Every view change is posted back through
        // tvTitle.post.
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15, TimeUnit.SECONDS)
                        .readTimeout(15, TimeUnit.SECONDS)
                        .writeTimeout(15, TimeUnit.SECONDS)
                        .callTimeout(20, TimeUnit.SECONDS)
                        .build();
                Request request = new Request.Builder()
                        .addHeader("User-Agent",
                                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36" +
                                        " (KHTML, like Gecko) Chrome/127.0.0.0 Safari/537.36")
                        .url("https://www.whatismyip.com.tw/")
                        .build();
                String html = client.newCall(request).execute().body().string();
                // Takes the first quoted dotted-quad in the page and does not check the range of
                // each octet.
                Pattern pattern = Pattern.compile("\"(\\d+\\.\\d+\\.\\d+\\.\\d+)\"");
                Matcher matcher = pattern.matcher(html);
                // When nothing matches, the title keeps its "fetching" text and no dialog is
                // shown.
                if (matcher.find()) {
                    // group() includes the surrounding quotes, so they are stripped before
                    // caching.
                    sIP = matcher.group().replace("\"", "");
                    tvTitle.post(() -> {
                        tvTitle.setText(mode + " " + sIP);
                        if (needReload) {
                            needReload = false;
                            MainActivitySingle.instance.reload();
                        }
                    });
                }
            } catch (Exception e) {
                // Any failure, such as a timeout, a network error or a missing body, ends here and
                // shows the failure title and the dialog.
                tvTitle.post(() -> {
                    tvTitle.setText(mode + " IP获取失败");
                    showDialog();
                });
            }
        }).start();
    }

    private void showDialog() {
        // The dialog cannot be cancelled, so the user must choose either a retry or settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(LogActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("温馨提示")
                .setMessage("ip获取失败，请在系统设置里确认APP已开启网络访问权限")
                .setCancelable(false);
        builder.setPositiveButton("重新获取IP", (dialogInterface, i) -> {
            refreshIp();
        });
        builder.setNegativeButton("前往设置", (dialogInterface, i) -> {
            // This flag makes onResume run refreshIp when the user comes back from the settings
            // screen.
            refreshIp = true;
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
