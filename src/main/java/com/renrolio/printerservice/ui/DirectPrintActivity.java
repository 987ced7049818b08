/*
 * Relays print requests: each intent that carries a data URI is passed with its extras to
 * DirectPrintService, started as a foreground service. The activity then leaves the screen and the
 * recents list. A null intent, or one without data, closes the activity the same way without
 * starting anything.
 */
package com.renrolio.printerservice.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * 直接打印入口 Activity。
 * 接收带 data 的 Intent，转发给 DirectPrintService 后台打印，
 * 自身立即关闭，不显示任何 UI。
 */
public class DirectPrintActivity extends Activity {

    private static final String TAG = "DirectPrintActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 禁止截屏和录屏
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

        handleIntent(getIntent());
    }

    /**
     * This runs when the system delivers an intent to an instance that already exists instead of
     * creating a new one, and it treats that intent like a fresh launch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            finishAndRemoveTask();
            return;
        }
        Uri data = intent.getData();
        Log.d(TAG, "handleIntent data=" + data);
        if (data != null) {
            Intent svc = new Intent(this, DirectPrintService.class);
            svc.setData(data);
            if (intent.getExtras() != null) {
                svc.putExtras(intent.getExtras());
            }
            // On API 26 and above, a service started this way must call startForeground soon after
            // starting, or the system stops it.
            ContextCompat.startForegroundService(this, svc);
        }
        // 不显示任何界面，立即将本 Activity 退到后台并从任务列表移除
        moveTaskToBack(true);
        finishAndRemoveTask();
    }
}
