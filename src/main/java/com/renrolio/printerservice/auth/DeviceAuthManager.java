/*
 * Process-wide singleton that reports whether the device license is valid, caching only a positive
 * answer. verifyLicense tries the local check first; on failure it starts an online verification,
 * rechecks after three seconds on the main thread and reports through the callback, which is
 * always posted to the main looper.
 */
package com.renrolio.printerservice.auth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrolio.library.util.LicenseUtils;

/**
 * Wrapper around LicenseUtils that caches a successful license check.
 */
public class DeviceAuthManager {
    private static final String TAG = "DeviceAuth";
    private final Context context;
    /**
     * Once set true it is never reset in this class, so later checks skip LicenseUtils entirely.
     */
    private boolean licenseValid = false;

    private static DeviceAuthManager instance;

    /**
     * The application context is kept so the singleton does not hold onto the caller's context.
     */
    public static synchronized DeviceAuthManager get(Context context) {
        if (instance == null) {
            instance = new DeviceAuthManager(context.getApplicationContext());
        }
        return instance;
    }

    private DeviceAuthManager(Context context) {
        this.context = context;
    }

    public boolean isLicenseValid() {
        if (licenseValid) return true;
        licenseValid = LicenseUtils.get().isLicenseOK();
        return licenseValid;
    }

    public interface AuthCallback {
        void onSuccess(String message);
        void onError(String message);
    }

    public void verifyLicense(AuthCallback callback) {
        if (isLicenseValid()) {
            Log.d(TAG, "本地认证成功");
            notifySuccess(callback, "本地认证成功");
            return;
        }

        Log.w(TAG, "本地认证失败，尝试在线认证");
        // No result comes back from this call; the delayed check below reads whatever state
        // LicenseUtils holds 3000 ms later.
        LicenseUtils.get().verifyLicense();

        // Check result after delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (LicenseUtils.get().isLicenseOK()) {
                licenseValid = true;
                Log.d(TAG, "在线认证成功");
                notifySuccess(callback, "认证成功");
            } else {
                Log.w(TAG, "认证失败");
                notifyError(callback, "认证失败");
            }
        }, 3000);
    }

    /**
     * A null callback makes both notify methods do nothing.
     */
    private void notifySuccess(AuthCallback callback, String message) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(message));
        }
    }

    private void notifyError(AuthCallback callback, String message) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(message));
        }
    }

}
