package com.renrolio.library.util;

import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.renrolio.printerservice.AppConfig;
import com.xuexiang.xutil.XUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The device licence: valid only after the licence server has confirmed this device's SN, and
 * only until the expiry date in AppConfig.
 */
public class LicenseUtils {

    private static final String TAG = "LicenseUtils";
    private static final LicenseUtils INSTANCE = new LicenseUtils();

    private volatile boolean confirmed;

    public static LicenseUtils get() {
        return INSTANCE;
    }

    /** ANDROID_ID: stable for this app on this device, and readable without a permission. */
    public static String getSN() {
        return Settings.Secure.getString(XUtil.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isLicenseOK() {
        if (!confirmed) return false;
        Calendar expiry = Calendar.getInstance();
        expiry.set(AppConfig.LICENSE_EXPIRE_YEAR, AppConfig.LICENSE_EXPIRE_MONTH - 1,
                AppConfig.LICENSE_EXPIRE_DAY, 23, 59, 59);
        return !Calendar.getInstance().after(expiry);
    }

    /** Asks the licence server off the main thread; read isLicenseOK() a few seconds later. */
    public void verifyLicense() {
        String sn = getSN();
        new Thread(() -> {
            try {
                confirmed = askServer(sn);
            } catch (Exception e) {
                Log.w(TAG, "licence check refused: " + e);
            }
        }, "license-verify").start();
    }

    /** The server confirms with {"sn": sn, "authorized": true}. */
    private static boolean askServer(String sn) throws Exception {
        String url = Uri.parse(AppConfig.AUTH_SERVER_URL).buildUpon()
                .appendEncodedPath("api/license/verify")
                .appendQueryParameter("sn", sn)
                .build().toString();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(10_000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                JSONObject reply = new JSONObject(scanner.useDelimiter("\\A").next());
                return reply.optBoolean("authorized") && sn.equals(reply.optString("sn"));
            }
        } finally {
            connection.disconnect();
        }
    }
}
