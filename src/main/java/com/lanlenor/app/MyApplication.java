/*
 * Runs at process start. It keeps the instance in the static ins, installs crash capture through
 * CrashUtils, and then configures and starts the Tencent X5 web core through QbSdk. The core-init
 * callbacks only log their results.
 */
package com.lanlenor.app;

import android.app.Application;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application {

    public static MyApplication ins;

    @Override
    public void onCreate() {
        super.onCreate();
        ins = this;

        //初始化Crash捕获
        CrashUtils.init(ins);

        //初始化腾讯X5WebView
        initTbs();

    }

    /**
     * The download, version and loader settings are applied before initX5Environment, so they are
     * in place when initialization begins. The callback only logs whether the view init succeeded.
     */
    public void initTbs() {
        // Allows the core to download on non-Wi-Fi networks.
        QbSdk.setDownloadWithoutWifi(true);

        QbSdk.setCoreMinVersion(46110);

        Map<String, Object> map = new HashMap<>();
        map.put("use_speedy_classloader", true);
        map.put("use_dexloader_service", true);
        map.put("use_private_classloader", true);
        QbSdk.initTbsSettings(map);

        QbSdk.initX5Environment(getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                Log.e("initTbs", "onCoreInitFinished========");
            }

            @Override
            public void onViewInitFinished(boolean success) {
                Log.e("initTbs", "isX5========" + success);
            }
        });
    }
}
