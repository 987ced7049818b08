/*
 * Checks for a newer app build off the main thread, describes it in a dialog, downloads the
 * package with a progress dialog and hands it to the system installer. Network work runs on one
 * shared single-thread executor. Results are posted back to the main looper, where each callback
 * first dismisses its dialog and then stops early if the activity is finishing or destroyed. When
 * install permission is missing on Android 8.0 or later, the downloaded file and a waiting flag
 * are kept in static fields. Installation then resumes from them in onActivityResult with the
 * matching request code, or in a later checkForUpdates call once permission has been granted.
 */
package com.renrolio.printerservice.update;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用更新弹窗管理器。
 * 调用流程：
 * 1. 构造 {@link AppUpdateConfig} 配置；
 * 2. 调用 {@link #checkForUpdates(AppCompatActivity, AppUpdateConfig, boolean)}；
 * 3. 如果检测到新版本，自动弹窗提示用户；
 * 4. 用户点击更新后自动下载 APK 并调起系统安装；
 * 5. Android 8.0 以上如未授权安装权限，会引导用户去系统设置页授权。
 */
public class AppUpdateManager {

    /**
     * Request code sent with the unknown-sources settings screen; onActivityResult ignores every
     * other code.
     */
    private static final int REQUEST_INSTALL_PERMISSION = 9001;

    /**
     * One worker thread shared by all instances, so a check and a download queued together run one
     * after the other, never in parallel.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // 安装权限回来后继续安装
    private static File sPendingApkFile;
    /**
     * Static so the pending install survives the settings round trip and the short-lived manager
     * instance. It is set together with sPendingApkFile when the permission dialog is shown, and
     * cleared by onActivityResult or by the resume branch of checkForUpdates.
     */
    private static boolean sWaitingForPermission;

    /**
     * Each public entry point creates a fresh manager, so this client is never reused across
     * calls.
     */
    private final AppUpdateClient client = new AppUpdateClient();

    /**
     * Invoked on the worker thread after each buffer is written; total is -1 when the server sent
     * no content length.
     */
    private interface DownloadCallback {
        void onProgress(long current, long total);
    }

    /**
     * Keeps references to the views that updateDownloadDialog changes, because the dialog layout
     * is built in code and its views have no ids.
     */
    private static class DownloadDialogHolder {
        final AlertDialog dialog;
        final ProgressBar progressBar;
        final TextView progressView;

        DownloadDialogHolder(AlertDialog dialog, ProgressBar progressBar, TextView progressView) {
            this.dialog = dialog;
            this.progressBar = progressBar;
            this.progressView = progressView;
        }
    }

    /**
     * 启动应用更新检查。
     *
     * @param activity     当前 Activity。
     * @param config       更新配置。
     * @param showIfLatest true：无新版本时提示；false：无新版本时静默。
     */
    public static void checkForUpdates(AppCompatActivity activity,
                                       AppUpdateConfig config,
                                       boolean showIfLatest) {
        // Resume path: if a download was parked waiting for permission and permission is now
        // granted (always true below Android 8.0), the kept file is installed instead of checking
        // again, and the pending state is cleared.
        if (sWaitingForPermission && sPendingApkFile != null && sPendingApkFile.exists() && canInstallPackage(activity)) {
            toast(activity, "授权成功，正在安装...");
            install(activity, sPendingApkFile);
            sPendingApkFile = null;
            sWaitingForPermission = false;
            return;
        }

        // Each call gets a new manager; state shared between calls lives only in the static
        // fields.
        new AppUpdateManager().startCheck(activity, config, showIfLatest);
    }

    /**
     * 直接对指定的 {@link AppUpdateInfo} 启动下载流程，跳过版本检测。
     */
    public static void startDownloadDirectly(AppCompatActivity activity, AppUpdateInfo info) {
        // Skips the network check. The info still needs a downloadUrl or a storeUrl, otherwise
        // startDownload only shows a toast.
        new AppUpdateManager().startDownload(activity, info);
    }

    /**
     * Activity 生命周期回调：授权安装页返回后调用。
     */
    public static void onActivityResult(AppCompatActivity activity, int requestCode) {
        if (requestCode != REQUEST_INSTALL_PERMISSION) {
            return;
        }

        // The flag is cleared whatever the outcome, so a later checkForUpdates will not retry the
        // kept file; sPendingApkFile stays set when permission was refused.
        sWaitingForPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()
                && sPendingApkFile != null
                && sPendingApkFile.exists()) {

            toast(activity, "授权成功，正在安装...");
            install(activity, sPendingApkFile);
            sPendingApkFile = null;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && activity.getPackageManager().canRequestPackageInstalls()) {

            // Permission is granted but no downloaded file is kept or it has been removed from the
            // cache.
            toast(activity, "安装包不存在，请重新检查更新");
        } else {

            // Reached when permission is still refused, and on versions below Android 8.0.
            toast(activity, "未获得安装权限，无法安装更新包");
        }
    }

    private void startCheck(AppCompatActivity activity,
                            AppUpdateConfig config,
                            boolean showIfLatest) {
        AppUpdateLog.i("开始检查更新，包名=" + config.getPackageName()
                + "，版本号=" + config.getVersionCode()
                + "，渠道=" + config.getChannel()
                + "，设备标识=" + config.getDeviceId());
        // Shown before the work is queued so it covers the whole wait; it is non-cancelable, so
        // only the posted callbacks below remove it.
        Dialog loading = showLoading(activity, "正在检查更新…");

        EXECUTOR.execute(() -> {
            try {
                AppUpdateInfo updateInfo = client.check(config);

                // UI work must run on the main thread. The activity may have gone while the
                // request ran, hence the dismiss first and then the isAlive check.
                MAIN.post(() -> {
                    dismissDialog(activity, loading);

                    if (!isAlive(activity)) {
                        return;
                    }

                    // No update: the toast appears only when asked for, showing the server message
                    // if it holds real text and a default string otherwise.
                    if (!updateInfo.hasUpdate) {
                        if (showIfLatest) {
                            toast(activity,
                                    TextUtils.isEmpty(cleanContent(updateInfo.message))
                                            ? "当前已是最新版本"
                                            : cleanContent(updateInfo.message));
                        }
                        return;
                    }

                    AppUpdateLog.i("发现新版本：versionName=" + updateInfo.versionName
                            + "，versionCode=" + updateInfo.versionCode
                            + "，mandatory=" + updateInfo.mandatory
                            + "，downloadUrl=" + updateInfo.downloadUrl);

                    showUpdateDialog(activity, updateInfo);
                });

            } catch (Exception e) {
                AppUpdateLog.e("检查更新失败", e);
                MAIN.post(() -> {
                    dismissDialog(activity, loading);

                    if (!isAlive(activity)) {
                        return;
                    }

                    // safeMessage falls back to a generic retry hint when the exception carries no
                    // usable message.
                    toast(activity, "检查更新失败：" + safeMessage(e));
                });
            }
        });
    }

    private void showUpdateDialog(AppCompatActivity activity, AppUpdateInfo updateInfo) {
        String title = "发现新版本";
        String message = buildUpdateMessage(activity, updateInfo);

        // Mandatory updates get no negative button and cannot be closed by back or outside touch,
        // so the upgrade button is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("立即升级", (dialog, which) -> {
                    startDownload(activity, updateInfo);
                })
                .setCancelable(!updateInfo.mandatory);

        if (!updateInfo.mandatory) {
            builder.setNegativeButton("稍后再说", null);
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(!updateInfo.mandatory);
        dialog.show();
    }

    private void startDownload(AppCompatActivity activity, AppUpdateInfo updateInfo) {
        // Without a direct package URL the store page is opened instead; with neither URL, the
        // user only gets a toast.
        if (TextUtils.isEmpty(updateInfo.downloadUrl)) {
            if (!TextUtils.isEmpty(updateInfo.storeUrl)) {
                openStore(activity, updateInfo.storeUrl);
            } else {
                toast(activity, "未获取到可用的安装包地址");
            }
            return;
        }

        DownloadDialogHolder holder = createDownloadDialog(activity);
        holder.dialog.show();

        AppUpdateLog.i("开始下载升级包：" + updateInfo.downloadUrl);

        EXECUTOR.execute(() -> {
            try {
                // The loop runs on the worker, so each progress value is posted to the main thread
                // before it touches the views.
                File apkFile = download(activity, updateInfo, (current, total) -> {
                    MAIN.post(() -> updateDownloadDialog(holder, current, total));
                });

                MAIN.post(() -> {
                    dismissDialog(activity, holder.dialog);

                    if (!isAlive(activity)) {
                        return;
                    }

                    // Permission is checked only after the download, so the file is already on
                    // disk. It is parked in the static fields and the user is sent to settings
                    // instead of the installer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && !activity.getPackageManager().canRequestPackageInstalls()) {

                        sPendingApkFile = apkFile;
                        sWaitingForPermission = true;
                        showInstallPermissionDialog(activity);
                        return;
                    }

                    toast(activity, "安装包下载完成，正在打开安装界面");
                    install(activity, apkFile);
                });

            } catch (Exception e) {
                AppUpdateLog.e("下载安装失败", e);
                MAIN.post(() -> {
                    dismissDialog(activity, holder.dialog);

                    if (!isAlive(activity)) {
                        return;
                    }

                    toast(activity, "下载安装失败：" + safeMessage(e));
                });
            }
        });
    }

    private File download(AppCompatActivity activity,
                          AppUpdateInfo updateInfo,
                          DownloadCallback callback) throws Exception {
        // Runs on the worker thread; any network or file error propagates to startDownload's catch
        // block.
        URL url = new URL(updateInfo.downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(60_000);
        connection.connect();

        // -1 when the length is unknown; passed unchanged as total to every progress callback.
        int totalLength = connection.getContentLength();
        InputStream inputStream = connection.getInputStream();

        // The external cache can be null, for example when shared storage is unavailable, so the
        // internal cache is used instead.
        File cacheDir = activity.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = activity.getCacheDir();
        }

        // Named by version code, so downloading the same version again overwrites the earlier file
        // rather than adding another.
        File apkFile = new File(cacheDir, "update_" + updateInfo.versionCode + ".apk");
        // 流与连接总会关闭；下载失败时删除不完整的安装包
        try (inputStream;
             FileOutputStream outputStream = new FileOutputStream(apkFile)) {
            byte[] buffer = new byte[8192];
            int length;
            long current = 0;

            // read returns -1 only at end of stream; the count written each pass is the number of
            // bytes actually read, not the buffer size.
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                current += length;

                if (callback != null) {
                    callback.onProgress(current, totalLength);
                }
            }

            outputStream.flush();
        } catch (Exception e) {
            apkFile.delete();
            throw e;
        } finally {
            connection.disconnect();
        }

        return apkFile;
    }

    private void showInstallPermissionDialog(AppCompatActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("安装包已下载完成，请先授权安装未知应用，授权后将自动安装。")
                .setPositiveButton("去授权", (dialog, which) -> {
                    // The settings action exists only from Android 8.0; on older versions the
                    // button just closes the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + activity.getPackageName()));
                        // The result arrives in the host activity, which must forward it to this
                        // class's onActivityResult for the install to continue.
                        activity.startActivityForResult(intent, REQUEST_INSTALL_PERMISSION);
                    }
                })
                .setNegativeButton("稍后处理", null)
                .show();
    }

    /**
     * Below Android 8.0 there is no per-app install permission to check, so installing counts as
     * allowed.
     */
    private static boolean canInstallPackage(AppCompatActivity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.getPackageManager().canRequestPackageInstalls();
        }
        return true;
    }

    private static void install(AppCompatActivity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // From Android 7.0, file URIs passed to other apps are rejected for apps targeting that
        // level, so a FileProvider content URI is used. The provider must be declared under
        // packageName plus ".fileprovider" with a path covering the cache directory used by
        // download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        activity.startActivity(intent);
    }

    /**
     * Title, a horizontal bar scaled 0 to 100 and a right-aligned status line. It is
     * non-cancelable so the user cannot dismiss it while the worker is still writing the file.
     */
    private DownloadDialogHolder createDownloadDialog(AppCompatActivity activity) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(activity, 24), dp(activity, 20), dp(activity, 24), dp(activity, 8));

        TextView titleView = new TextView(activity);
        titleView.setText("正在下载升级包…");
        titleView.setTextSize(16);
        titleView.setTextColor(0xFF1F2937);

        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.topMargin = dp(activity, 16);
        progressBar.setLayoutParams(progressParams);
        progressBar.setMax(100);
        progressBar.setProgress(0);

        TextView progressView = new TextView(activity);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dp(activity, 10);
        progressView.setLayoutParams(textParams);
        progressView.setGravity(Gravity.END);
        progressView.setTextSize(14);
        progressView.setTextColor(0xFF6B7280);
        progressView.setText("0%");

        root.addView(titleView);
        root.addView(progressBar);
        root.addView(progressView);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("下载更新")
                .setView(root)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);

        return new DownloadDialogHolder(dialog, progressBar, progressView);
    }

    private void updateDownloadDialog(DownloadDialogHolder holder, long current, long total) {
        // Posts can arrive after the dialog was dismissed or the activity was destroyed; those
        // updates are dropped.
        if (!holder.dialog.isShowing()) {
            return;
        }

        if (total > 0) {
            // The multiplication is done in long, so large files do not overflow. For example,
            // 2,500,000 of 10,000,000 bytes gives 25, and the clamp keeps the bar within 0 to 100
            // if more bytes arrive than announced.
            int progress = (int) Math.max(0, Math.min(100, current * 100 / total));
            holder.progressBar.setIndeterminate(false);
            holder.progressBar.setProgress(progress);
            holder.progressView.setText(progress + "%  "
                    + Formatter.formatShortFileSize(holder.dialog.getContext(), current)
                    + " / "
                    + Formatter.formatShortFileSize(holder.dialog.getContext(), total));
        } else {
            // Unknown length (total -1 or 0): the bar switches to indeterminate and only the bytes
            // received so far are shown.
            holder.progressBar.setIndeterminate(true);
            holder.progressView.setText("已下载 " + Formatter.formatShortFileSize(holder.dialog.getContext(), current));
        }
    }

    /**
     * Each field is added only if it has text after cleanContent, or a positive number, and blocks
     * are joined with a blank line between them; an info with no such fields yields an empty
     * message.
     */
    private String buildUpdateMessage(AppCompatActivity activity, AppUpdateInfo updateInfo) {
        List<String> lines = new ArrayList<>();

        String versionName = cleanContent(updateInfo.versionName);
        String releaseDate = cleanContent(updateInfo.releaseDate);
        String notice = cleanContent(updateInfo.notice);
        String changeLog = cleanContent(updateInfo.changeLog);
        String installGuide = cleanContent(updateInfo.installGuide);

        if (!TextUtils.isEmpty(versionName)) {
            lines.add("版本名称：" + versionName);
        }
        if (updateInfo.versionCode > 0) {
            lines.add("版本号：" + updateInfo.versionCode);
        }
        if (!TextUtils.isEmpty(releaseDate)) {
            lines.add("发布时间：" + normalizeReleaseDate(releaseDate));
        }
        if (updateInfo.fileSize > 0) {
            lines.add("安装包大小：" + Formatter.formatFileSize(activity, updateInfo.fileSize));
        }
        if (!TextUtils.isEmpty(notice)) {
            lines.add("升级提示：\n" + notice);
        }
        if (!TextUtils.isEmpty(changeLog)) {
            lines.add("更新内容：\n" + changeLog);
        }
        if (!TextUtils.isEmpty(installGuide)) {
            lines.add("安装说明：\n" + installGuide);
        }
        if (updateInfo.mandatory) {
            lines.add("本次升级为强制升级，请及时完成安装。");
        }

        return TextUtils.join("\n\n", lines);
    }

    /**
     * A 'T' becomes a space, everything from the first '+' after position 0 is cut, and one
     * trailing 'Z' is dropped, so "12:30:00+08:00" becomes "12:30:00" and "12:30:00Z" becomes
     * "12:30:00".
     */
    private String normalizeReleaseDate(String releaseDate) {
        String value = cleanContent(releaseDate);
        if (value.contains("T")) {
            value = value.replace("T", " ");
        }

        int zoneIndex = value.indexOf('+');
        if (zoneIndex > 0) {
            value = value.substring(0, zoneIndex);
        }

        if (value.endsWith("Z")) {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

    private void openStore(AppCompatActivity activity, String storeUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            toast(activity, "无法打开下载页面");
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest integer: 24 dp at
     * density 1.5 gives 36 px.
     */
    private int dp(AppCompatActivity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private static Dialog showLoading(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        // An empty message falls back to a generic "please wait" text.
        dialog.setMessage(TextUtils.isEmpty(message) ? "正在处理，请稍候…" : message);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /** 页面已销毁时其窗口已被移除，再 dismiss 会抛异常，所以只在页面还在时关闭 */
    private static void dismissDialog(AppCompatActivity activity, Dialog dialog) {
        if (dialog != null && dialog.isShowing() && !activity.isDestroyed()) {
            dialog.dismiss();
        }
    }

    /**
     * Trims and then treats null, blank and the literal text "null" in any case as empty, so
     * callers can test the result with TextUtils.isEmpty alone.
     */
    private static String cleanContent(String value) {
        if (value == null) {
            return "";
        }

        String text = value.trim();
        if (text.isEmpty()) {
            return "";
        }

        if ("null".equalsIgnoreCase(text)) {
            return "";
        }

        return text;
    }

    /**
     * A null error or a message that cleans to empty yields a generic retry hint, so the toast
     * always has text.
     */
    private static String safeMessage(Throwable error) {
        String message = cleanContent(error == null ? "" : error.getMessage());
        return TextUtils.isEmpty(message) ? "请稍后重试" : message;
    }

    /**
     * Finishing or destroyed activities must not receive new dialogs or toasts from late
     * callbacks.
     */
    private static boolean isAlive(AppCompatActivity activity) {
        return activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed();
    }
}
