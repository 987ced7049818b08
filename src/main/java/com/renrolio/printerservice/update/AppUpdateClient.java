/*
 * Queries an update-check endpoint over HTTP GET and turns its JSON reply into an AppUpdateInfo.
 * check builds the query from an AppUpdateConfig, open sends the request and captures the status,
 * and readBody drains whichever stream the connection offers. The connection is released before
 * the status and body are judged. Non-2xx statuses and empty bodies raise IllegalStateException,
 * while networking and JSON errors propagate to the caller.
 */
package com.renrolio.printerservice.update;

import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppUpdateClient {

    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public AppUpdateInfo check(AppUpdateConfig config) throws Exception {
        // packageName and versionCode are always sent, so a config with no version code sends 0.
        // The three optional parameters are skipped when null or empty.
        Uri.Builder builder = Uri.parse(config.buildCheckUrl())
                .buildUpon()
                .appendQueryParameter("packageName", config.getPackageName())
                .appendQueryParameter("versionCode", String.valueOf(config.getVersionCode()));
        if (!TextUtils.isEmpty(config.getChannel())) {
            builder.appendQueryParameter("channel", config.getChannel());
        }
        if (!TextUtils.isEmpty(config.getAppKey())) {
            builder.appendQueryParameter("appKey", config.getAppKey());
        }
        if (!TextUtils.isEmpty(config.getDeviceId())) {
            builder.appendQueryParameter("deviceId", config.getDeviceId());
        }

        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "PrinterService-UpdateClient/1.0");

        // The body is read and the connection disconnected before the status check, so error
        // replies are still logged below.
        Response response = open("GET", builder.build().toString(), headers);
        String body;
        try {
            body = readBody(response.connection);
        } finally {
            response.connection.disconnect();
        }

        AppUpdateLog.d("检查更新响应体：" + shorten(body, 800));

        if (response.responseCode < 200 || response.responseCode >= 300) {
            throw new IllegalStateException("升级接口请求失败：" + response.responseCode);
        }
        if (TextUtils.isEmpty(body)) {
            throw new IllegalStateException("升级接口返回为空");
        }

        // Top-level fields default to 0, an empty string and false when absent. A missing data
        // object leaves every detail field at its Java default of null or 0.
        JSONObject root = new JSONObject(body);
        AppUpdateInfo info = new AppUpdateInfo();
        info.code = root.optInt("code");
        info.message = root.optString("msg");
        info.hasUpdate = root.optBoolean("hasUpdate", false);

        JSONObject data = root.optJSONObject("data");
        if (data != null) {
            // Each field tries the PascalCase key first and falls back to camelCase. For example,
            // {"versionCode":12} has no VersionCode, so the fallback optLong gives 12. With
            // neither key present, strings become empty, numbers 0 and mandatory false.
            info.appId = data.optLong("id");
            info.name = data.optString("Name", data.optString("name"));
            info.packageName = data.optString("PackageName", data.optString("packageName"));
            info.appKey = data.optString("AppKey", data.optString("appKey"));
            info.versionName = data.optString("VersionName", data.optString("versionName"));
            info.versionCode = data.optLong("VersionCode", data.optLong("versionCode"));
            info.changeLog = data.optString("ChangeLog", data.optString("changeLog"));
            info.mandatory = data.optBoolean("IsMandatory", data.optBoolean("isMandatory"));
            info.releaseDate = data.optString("ReleaseDate", data.optString("releaseDate"));
            info.fileSize = data.optLong("FileSize", data.optLong("fileSize"));
            info.fileMd5 = data.optString("FileMd5", data.optString("fileMd5"));
            info.fileSha256 = data.optString("FileSha256", data.optString("fileSha256"));
            info.minSupportedAndroid = data.optString("MinSupportedAndroid", data.optString("minSupportedAndroid"));
            info.channel = data.optString("Channel", data.optString("channel"));
            info.publishStatus = data.optString("PublishStatus", data.optString("publishStatus"));
            info.downloadUrl = data.optString("DownloadUrl", data.optString("downloadUrl"));
            info.storeUrl = data.optString("StoreUrl", data.optString("storeUrl"));
            info.installGuide = data.optString("InstallGuide", data.optString("installGuide"));
            info.notice = data.optString("Notice", data.optString("notice"));
        }
        return info;
    }

    private Response open(String method, String url, Map<String, String> headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setInstanceFollowRedirects(true);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.connect();
        // getResponseCode sends the request, and redirects are followed, so finalUrl holds the URL
        // the connection reports after them.
        int responseCode = connection.getResponseCode();
        String finalUrl = connection.getURL().toString();
        return new Response(connection, responseCode, finalUrl);
    }

    private String readBody(HttpURLConnection connection) throws Exception {
        InputStream inputStream;
        try {
            // HttpURLConnection throws here for error statuses, so the error stream is read
            // instead. If that stream is also null, the body is empty.
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            inputStream = connection.getErrorStream();
        }
        if (inputStream == null) {
            return "";
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line terminators, so lines are joined without separators.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Null becomes empty. For example, a 1000-character body with maxLength 800 yields its first
     * 800 characters plus "...", 803 in all.
     */
    private String shorten(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() > maxLength) {
            return value.substring(0, maxLength) + "...";
        }
        return value;
    }

    /**
     * Bundles an open connection with its status and post-redirect URL; the caller owns the
     * connection and must disconnect it.
     */
    private static class Response {
        final HttpURLConnection connection;
        final int responseCode;
        final String finalUrl;

        Response(HttpURLConnection connection, int responseCode, String finalUrl) {
            this.connection = connection;
            this.responseCode = responseCode;
            this.finalUrl = finalUrl;
        }
    }
}
