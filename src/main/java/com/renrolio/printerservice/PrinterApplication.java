/*
 * Application subclass that stores itself in a static field on creation and initialises XUtil, so
 * getInstance returns null before onCreate runs.
 */
package com.renrolio.printerservice;

import android.app.Application;

import com.xuexiang.xutil.XUtil;

/**
 * @desc Application容器类
 */
public class PrinterApplication extends Application{

    private static PrinterApplication instance;


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        XUtil.init(this);
    }



    public static PrinterApplication getInstance() {
        return instance;
    }
}
