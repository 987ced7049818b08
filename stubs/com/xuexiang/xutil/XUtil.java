package com.xuexiang.xutil;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for XUtil's XUtil (the library is not served by a registry): keeps the application
 * context that PrinterApplication hands it.
 */
public final class XUtil {

    private static Context sContext;

    private XUtil() {
    }

    public static void init(Application application) {
        sContext = application.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
