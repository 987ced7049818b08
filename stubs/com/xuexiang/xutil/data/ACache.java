package com.xuexiang.xutil.data;

import com.xuexiang.xutil.XUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for XUtil's ACache (the library is not served by a registry): a string cache kept as
 * one file a key in the app's cache folder.
 */
public class ACache {

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get() {
        return new ACache(new File(XUtil.getContext().getCacheDir(), "ACache"));
    }

    public void put(String key, String value) {
        try {
            dir.mkdirs();
            Files.write(new File(dir, key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null for a key that was never put. */
    public String getString(String key) {
        File file = new File(dir, key);
        if (!file.exists()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
