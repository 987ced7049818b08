package com.renrolio.printerservice.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app-update server, which cannot be reached from here: a small HTTP server on
 * 127.0.0.1 that holds one release, answers GET {base}/api/app/check-update with the JSON that
 * AppUpdateClient reads, and serves the release's file at {base}/download/{versionCode}.apk.
 * A release without a file has no DownloadUrl, only its store page.
 */
public class UpdateServer implements AutoCloseable {

    private final HttpServer server;
    private final String packageName;
    private final long versionCode;
    private final String versionName;
    private final String changeLog;
    private final boolean mandatory;
    private final byte[] file;
    private final String storeUrl;

    public UpdateServer(String packageName, long versionCode, String versionName, String changeLog,
                        boolean mandatory, byte[] file, String storeUrl) throws IOException {
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.changeLog = changeLog;
        this.mandatory = mandatory;
        this.file = file;
        this.storeUrl = storeUrl;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/app/check-update", this::check);
        server.createContext("/download/", this::download);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        try {
            long callerVersion = Long.parseLong(query.getOrDefault("versionCode", "0"));
            boolean hasUpdate = packageName.equals(query.get("packageName")) && versionCode > callerVersion;
            JSONObject data = new JSONObject()
                    .put("PackageName", packageName)
                    .put("VersionCode", versionCode)
                    .put("VersionName", versionName)
                    .put("ChangeLog", changeLog)
                    .put("IsMandatory", mandatory)
                    .put("StoreUrl", storeUrl == null ? "" : storeUrl);
            if (file != null) {
                data.put("FileSize", file.length)
                        .put("FileMd5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(file))))
                        .put("DownloadUrl", baseUrl() + "/download/" + versionCode + ".apk");
            }
            JSONObject reply = new JSONObject()
                    .put("code", 0)
                    .put("msg", hasUpdate ? "发现新版本" : "当前已是最新版本")
                    .put("hasUpdate", hasUpdate);
            if (hasUpdate) reply.put("data", data);
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        boolean known = file != null && exchange.getRequestURI().getPath().equals("/download/" + versionCode + ".apk");
        send(exchange, known ? 200 : 404, known ? file : new byte[0]);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
