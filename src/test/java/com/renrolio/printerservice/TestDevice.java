package com.renrolio.printerservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Process;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** What every real device has and a bare Robolectric one lacks. */
public final class TestDevice {

    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    private TestDevice() {
    }

    /**
     * The primary shared storage that Environment.isExternalStorageManager() looks at, and the
     * ANDROID_ID that the system gives every device; all-files access is not granted yet, as on
     * a fresh install.
     */
    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("emulated/0");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
    }
}
