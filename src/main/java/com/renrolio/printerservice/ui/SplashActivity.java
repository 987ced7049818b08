/*
 * Holds the launch screen until it can hand over to AddPrintersActivity. onCreate starts a delayed
 * navigation attempt and a licence check together, and a successful check is followed by an update
 * query on a worker thread. Every path ends in tryNavigate, which three flags gate, so the
 * handover happens once and only after the checks have answered with no update dialog open. A
 * failed licence or update check still moves on. For a mandatory update nothing here clears
 * updateShowing, so the screen stays.
 */
package com.renrolio.printerservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renrolio.printerservice.AppConfig;
import com.renrolio.printerservice.R;
import com.renrolio.printerservice.auth.DeviceAuthManager;
import com.renrolio.printerservice.update.AppUpdateClient;
import com.renrolio.printerservice.update.AppUpdateConfig;
import com.renrolio.printerservice.update.AppUpdateInfo;
import com.renrolio.printerservice.update.AppUpdateLog;
import com.renrolio.printerservice.update.AppUpdateManager;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * This is when the first navigation attempt runs. If the checks have answered by then it
     * navigates; otherwise the later answer does.
     */
    private static final long MIN_SPLASH_MS = 800L;
    /**
     * Bound to the main looper so results posted from the worker thread change flags and UI on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * navigated makes navigation happen at most once; updateShowing holds it back while the update
     * dialog is open; authChecked holds it back until the licence check, and after a success the
     * update check, have answered.
     */
    private boolean navigated = false;
    private boolean updateShowing = false;
    private boolean authChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView tvVersion = findViewById(R.id.tv_version);
        if (tvVersion != null) {
            tvVersion.setText("V" + getAppVersionName());
        }
        // 并行：启动页延时跳转 + 认证 + 检查更新
        handler.postDelayed(this::tryNavigate, MIN_SPLASH_MS);
        checkAuth();
    }

    private void checkAuth() {
        DeviceAuthManager.get(this).verifyLicense(new DeviceAuthManager.AuthCallback() {
            @Override
            public void onSuccess(String msg) {
                Log.d("SplashActivity", "认证成功: " + msg);
                // authChecked is left false here, so after a successful licence check navigation
                // waits for the update query as well.
                checkUpdate();
            }

            @Override
            public void onError(String msg) {
                Log.w("SplashActivity", "认证失败: " + msg);
                authChecked = true;
                // 认证失败不影响使用，继续跳转
                tryNavigate();
            }
        });
    }

    private void checkUpdate() {
        // The config is built on the main thread, and only the check itself runs on the new
        // thread.
        AppUpdateConfig config = new AppUpdateConfig.Builder("https://updates.example")
                .setPackageName(getPackageName())
                .setVersionCode(AppUpdateConfig.resolveVersionCode(this))
                .setChannel(AppConfig.CHANNEL)
                .setDeviceId(AppUpdateConfig.resolveDeviceId(this))
                .build();
        new Thread(() -> {
            try {
                AppUpdateInfo info = new AppUpdateClient().check(config);
                handler.post(() -> {
                    // The flag is recorded even when the activity is going away, but the dialog is
                    // shown only while it is alive, since a finishing or destroyed activity cannot
                    // host one.
                    authChecked = true;
                    if (!isAlive()) return;
                    if (info.hasUpdate) {
                        // Set before the dialog is shown, so a timer call that is still pending
                        // cannot navigate underneath it.
                        updateShowing = true;
                        showUpdateDialog(info);
                    } else {
                        tryNavigate();
                    }
                });
            } catch (Exception e) {
                AppUpdateLog.e("SplashActivity检查更新失败", e);
                // A failed update query is treated like "no update" and moves on.
                handler.post(() -> {
                    authChecked = true;
                    tryNavigate();
                });
            }
        }).start();
    }

    /** 认证（及更新检查）已有结果、尚未跳转且没有显示更新对话框时才跳转 */
    private synchronized void tryNavigate() {
        if (navigated || updateShowing || !authChecked) return;
        navigated = true;
        startActivity(new Intent(this, AddPrintersActivity.class));
        // Zero animations make the switch from the splash screen instant.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the request code to AppUpdateManager, so flows that update code starts for a
        // result are completed here.
        AppUpdateManager.onActivityResult(this, requestCode);
    }

    private void showUpdateDialog(AppUpdateInfo info) {
        String msg = buildUpdateMessage(info);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("发现新版本")
                .setMessage(msg)
                .setPositiveButton("立即升级", (d, w) -> {
                    AppUpdateManager.startDownloadDirectly(this, info);
                    // For an optional update, starting the download releases navigation 500 ms
                    // later. A mandatory one stays, because updateShowing remains true.
                    if (!info.mandatory) {
                        handler.postDelayed(() -> {
                            updateShowing = false;
                            tryNavigate();
                        }, 500);
                    }
                })
                .setCancelable(!info.mandatory);
        if (!info.mandatory) {
            builder.setNegativeButton("稍后再说", (d, w) -> {
                updateShowing = false;
                tryNavigate();
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!info.mandatory);
        dialog.show();
    }

    /**
     * Builds the message from only the fields that have content, separated by blank lines.
     * Example: a version name "2.1", versionCode 0, fileSize 0, notice "null" and change log
     * "Fixes" give two blocks, the version name and the change log.
     */
    private String buildUpdateMessage(AppUpdateInfo info) {
        List<String> parts = new ArrayList<>();
        String versionName = cleanContent(info.versionName);
        String changeLog = cleanContent(info.changeLog);
        String notice = cleanContent(info.notice);
        if (!TextUtils.isEmpty(versionName)) {
            parts.add("版本名称：" + versionName);
        }
        if (info.versionCode > 0) {
            parts.add("版本号：" + info.versionCode);
        }
        if (info.fileSize > 0) {
            parts.add("安装包大小：" + Formatter.formatFileSize(this, info.fileSize));
        }
        if (!TextUtils.isEmpty(notice)) {
            parts.add("升级提示：\n" + notice);
        }
        if (!TextUtils.isEmpty(changeLog)) {
            parts.add("更新内容：\n" + changeLog);
        }
        if (info.mandatory) {
            parts.add("本次升级为强制升级，请及时完成安装。");
        }
        return TextUtils.join("\n\n", parts);
    }

    /**
     * Null, blank or the text "null" in any case all become empty, so " NULL " is dropped;
     * anything else is returned trimmed.
     */
    private static String cleanContent(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return "";
        return trimmed;
    }

    @Override
    protected void onDestroy() {
        // Drops the pending timer and any posted results that have not run yet. A result the
        // worker posts after this still runs, which is why the update branch checks isAlive.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private boolean isAlive() {
        if (isFinishing()) return false;
        return !isDestroyed();
    }

    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }
}
