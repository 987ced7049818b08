/*
 * Holds the settings for the update check, assembled through Builder and normalized once at
 * construction. The base URL loses trailing slashes and the path loses leading ones, so
 * buildCheckUrl joins them with exactly one slash. defaultForCurrentApp fills the package name,
 * version code and device ID from the running app.
 */
package com.renrolio.printerservice.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.content.pm.PackageInfoCompat;

import com.renrolio.library.util.LicenseUtils;

public class AppUpdateConfig {

    private final String baseUrl;
    private final String checkPath;
    private final String packageName;
    private final long versionCode;
    private final String channel;
    private final String appKey;
    private final String deviceId;

    private AppUpdateConfig(Builder builder) {
        // Optional strings are trimmed, and null or empty ones are stored as null. A path that is
        // null or empty falls back to the default route.
        this.baseUrl = normalizeBaseUrl(builder.baseUrl);
        this.checkPath = TextUtils.isEmpty(builder.checkPath) ? "api/app/check-update" : trimLeftSlash(builder.checkPath);
        this.packageName = builder.packageName;
        this.versionCode = builder.versionCode;
        this.channel = emptyToNull(builder.channel);
        this.appKey = emptyToNull(builder.appKey);
        this.deviceId = emptyToNull(builder.deviceId);
    }

    public String buildCheckUrl() {
        // For example, base "host//" and path "/v1/check" give "host/v1/check", and an empty base
        // gives "/api/app/check-update".
        return baseUrl + "/" + checkPath;
    }

    public static AppUpdateConfig defaultForCurrentApp(Context context, String baseUrl) {
        return new Builder(baseUrl)
                .setPackageName(context.getPackageName())
                .setVersionCode(resolveVersionCode(context))
                .setDeviceId(resolveDeviceId(context))
                .build();
    }

    /**
     * Any lookup failure yields 0, which check() still sends as the versionCode parameter.
     */
    public static long resolveVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Any exception from LicenseUtils yields null, so check() omits the deviceId parameter.
     */
    public static String resolveDeviceId(Context context) {
        try {
            return LicenseUtils.getSN();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null or empty becomes the empty string. Otherwise whitespace is trimmed before every
     * trailing slash is removed.
     */
    private static String normalizeBaseUrl(String baseUrl) {
        String value = TextUtils.isEmpty(baseUrl) ? "" : baseUrl.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    private static String trimLeftSlash(String value) {
        String trimmed = value == null ? "" : value.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        return trimmed;
    }

    private static String emptyToNull(String value) {
        // A value of only spaces passes isEmpty and so becomes an empty string, not null.
        return TextUtils.isEmpty(value) ? null : value.trim();
    }

    public String getAppKey() {
        return appKey;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getChannel() {
        return channel;
    }

    public String getCheckPath() {
        return checkPath;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    /**
     * Only the base URL is required; versionCode defaults to 0 and the other fields to null until
     * set. Values are stored raw and normalized in the AppUpdateConfig constructor.
     */
    public static class Builder {
        private final String baseUrl;
        private String checkPath = "api/app/check-update";
        private String packageName;
        private long versionCode;
        private String channel;
        private String appKey;
        private String deviceId;

        public Builder(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public Builder setCheckPath(String path) {
            this.checkPath = path;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setVersionCode(long versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public AppUpdateConfig build() {
            return new AppUpdateConfig(this);
        }
    }
}
