/*
 * Tests the app-update flow against a local UpdateServer stub. checkForUpdates fetches the
 * release, shows a dialog with its details, downloads the package to the external cache and starts
 * the system installer through the FileProvider. The check and the download run off the main
 * thread, so await polls and idles the main looper until dialogs, toasts or started activities
 * appear. SplashActivity hosts the dialogs and receives the install-permission result, and the
 * server is closed after each test.
 */
package com.renrolio.printerservice.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.renrolio.printerservice.stubs.UpdateServer;
import com.renrolio.printerservice.ui.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateJobsTest {

    /**
     * The bytes served as the package; the download must arrive unchanged.
     */
    private static final byte[] APK = "a new release of the app".getBytes(StandardCharsets.UTF_8);
    private SplashActivity activity;
    private UpdateServer server;

    @Before
    public void setUp() {
        // FileProvider keeps its roots per authority for the process; each test has new folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (server != null) server.close();
    }

    private AppUpdateConfig serve(long versionCode, boolean mandatory, byte[] file) throws Exception {
        // The stub serves one release for this package, with the given version code, name, notes,
        // mandatory flag and file.
        server = new UpdateServer(activity.getPackageName(), versionCode, "2.0.0", "修复打印问题", mandatory, file, null);
        return AppUpdateConfig.defaultForCurrentApp(activity, server.baseUrl());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = false;
        // Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each round so
        // that results posted from background threads are delivered; the test fails if the
        // condition never holds.
        for (int i = 0; i < 1000 && !(met = condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(met);
    }

    private static AlertDialog awaitDialog(String title) throws InterruptedException {
        // Matches on the visible title, so a different dialog still on screen does not count.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent awaitStarted() throws InterruptedException {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda pass the started intent back.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private void assertInstalls(Intent install) throws Exception {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The standard package-archive MIME type, with the data served through the app's
        // FileProvider authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.renrolio.printerservice.fileprovider", install.getData().getAuthority());
        // The downloaded file is named after the version code, which is 2 here.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalCacheDir(), "update_2.apk").toPath()));
    }

    @Test
    public void newerReleaseShowsItsFactsDownloadsAndInstalls() throws Exception {
        // The install permission is already granted, so the download goes straight to the
        // installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // A served version code of 2 counts as newer, so the release dialog follows.
        AppUpdateManager.checkForUpdates(activity, serve(2, false, APK), true);

        AlertDialog dialog = awaitDialog("发现新版本");
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("版本名称：2.0.0\n\n版本号：2\n\n安装包大小："));
        assertTrue(message, message.endsWith("更新内容：\n修复打印问题"));
        // The release is not mandatory, so the dialog can be dismissed.
        assertTrue(shadowOf(dialog).isCancelable());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertInstalls(awaitStarted());
        assertEquals("安装包下载完成，正在打开安装界面", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mandatoryReleaseCannotBeDismissedAndInstallsOnceAllowed() throws Exception {
        // Without install permission, installing must first ask for it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        AppUpdateManager.checkForUpdates(activity, serve(2, true, APK), false);

        AlertDialog dialog = awaitDialog("发现新版本");
        assertFalse(shadowOf(dialog).isCancelable());
        // A mandatory release hides the cancel button.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("本次升级为强制升级，请及时完成安装。"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the permission dialog opens the system setting for installing unknown apps,
        // started for a result.
        awaitDialog("需要安装权限").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once the permission is allowed, the returned result makes the activity install the
        // package it already downloaded.
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("授权成功，正在安装...", ShadowToast.getTextOfLatestToast());
        assertInstalls(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noNewerReleaseToastsOnlyWhenAskedAndServerErrorsToast() throws Exception {
        // A served version code of 1 does not count as newer.
        AppUpdateConfig config = serve(1, false, APK);
        // With false, finding no newer release shows no toast.
        AppUpdateManager.checkForUpdates(activity, config, false);
        // Waits until the latest dialog is no longer showing, which this test takes as the sign
        // that the check has finished.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ShadowToast.shownToastCount());

        AppUpdateManager.checkForUpdates(activity, config, true);
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        // A check path the stub does not serve, so the request gets a 404.
        AppUpdateConfig broken = new AppUpdateConfig.Builder(server.baseUrl()).setCheckPath("api/missing")
                .setPackageName(activity.getPackageName()).build();
        AppUpdateManager.checkForUpdates(activity, broken, true);
        await(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("检查更新失败：升级接口请求失败：404", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void releaseWithoutDownloadOpensStorePageOrToasts() {
        AppUpdateInfo info = new AppUpdateInfo();
        info.storeUrl = "market://details?id=com.renrolio.printerservice";
        // An info that has only a store address opens that address instead of downloading.
        AppUpdateManager.startDownloadDirectly(activity, info);
        assertEquals(info.storeUrl, shadowOf(activity).getNextStartedActivity().getDataString());

        // With neither a download address nor a store address, only a toast is shown.
        AppUpdateManager.startDownloadDirectly(activity, new AppUpdateInfo());
        assertEquals("未获取到可用的安装包地址", ShadowToast.getTextOfLatestToast());
    }
}
