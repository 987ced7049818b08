/*
 * Printer discovery session offering a single printer named "热敏打印". Discovery adds it without
 * capabilities; when tracking starts, onStartPrinterStateTracking adds it again with capabilities
 * built from the paper width cached in ACache: 203 dpi by default or 300 dpi, monochrome only, no
 * margins, and a thermal media size made by reflection, or ISO_C8 if that fails. The other
 * callbacks only log.
 */
package com.renrolio.printerservice;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.xuexiang.xutil.data.ACache;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class MyPrintDiscoverySession extends PrinterDiscoverySession {

    private static final String TAG = "MyPrintDiscoverySession";
    private final MyPrintService myPrintService;

    public MyPrintDiscoverySession(MyPrintService myPrintService) {
        Log.d(TAG, "MyPrintDiscoverySession()");
        this.myPrintService = myPrintService;
    }

    @Override
    public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
        Log.d(TAG, "onStartPrinterDiscovery()");

        List<PrinterInfo> printers = getPrinters();
        // The id comes from the owning service for the local id "热敏打印", so every discovery yields
        // the same id and findPrinterInfo can match it later.
        printers.add(new PrinterInfo.Builder(
                myPrintService.generatePrinterId("热敏打印"),
                "热敏打印",
                PrinterInfo.STATUS_IDLE
        ).build());
        addPrinters(printers);
    }

    @Override
    public void onStopPrinterDiscovery() {
        Log.d(TAG, "onStopPrinterDiscovery()");
    }

    @Override
    public void onValidatePrinters(List<PrinterId> printerIds) {
        Log.d(TAG, "onValidatePrinters()");
    }

    @Override
    public void onStartPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, "onStartPrinterStateTracking()");

        PrinterInfo printer = findPrinterInfo(printerId);
        // Tracking a printer this session never added does nothing.
        if (printer == null) return;

        int paperMm = getPaperWidthMm(); // 58 / 80
        Log.d(TAG, "paperMm=" + paperMm);

        PrinterCapabilitiesInfo.Builder cap =new PrinterCapabilitiesInfo.Builder(printerId)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .addResolution(new PrintAttributes.Resolution("R203", "203dpi", 203, 203), true)
                        .addResolution(new PrintAttributes.Resolution("R300", "300dpi", 300, 300), false)
                        .setColorModes(
                                PrintAttributes.COLOR_MODE_MONOCHROME,
                                PrintAttributes.COLOR_MODE_MONOCHROME
                        );
                // 尝试把 MediaSize 设为对应热敏纸宽度（长度 300mm）
                PrintAttributes.MediaSize thermalMedia = tryCreateThermalMediaSize(paperMm, 300);
                if (thermalMedia != null) {
                    cap.addMediaSize(thermalMedia, true);
                } else {
                    // 兜底：至少有一个 MediaSize
                    cap.addMediaSize(PrintAttributes.MediaSize.ISO_C8, true);
                }

        PrinterCapabilitiesInfo capabilities = cap.build();

            PrinterInfo updated = new PrinterInfo.Builder(printer)
                    .setCapabilities(capabilities)
                    .setStatus(PrinterInfo.STATUS_IDLE)
                    .build();

        List<PrinterInfo> printers = new ArrayList<>();
        printers.add(updated);
        // Adding a printer whose id is already known replaces its earlier info, which is how the
        // capabilities get attached.
        addPrinters(printers);

    }

    @Override
    public void onStopPrinterStateTracking(PrinterId printerId) {
        Log.d(TAG, "onStopPrinterStateTracking()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }

    private PrinterInfo findPrinterInfo(PrinterId id) {
        List<PrinterInfo> printers = getPrinters();
        for (PrinterInfo p : printers) {
            if (p.getId().equals(id)) return p;
        }
        return null;
    }

    /** 58 / 80 */
    private int getPaperWidthMm() {
        // The cached pixel width takes priority: "576" gives 80 mm and "384" gives 58 mm;
        // otherwise the "paper" value decides, and anything but "80", including nothing cached,
        // gives 58.
        String px = ACache.get().getString("printWidthPx");
        if ("576".equals(px)) return 80;
        if ("384".equals(px)) return 58;

        String paper = ACache.get().getString("paper");
        if ("80".equals(paper)) return 80;
        return 58;
    }

    private PrintAttributes.MediaSize tryCreateThermalMediaSize(int widthMm, int heightMm) {
        try {
            // Sizes are in thousandths of an inch; 58 mm becomes 2283 and the 300 mm length
            // becomes 11811.
            int wMils = mmToMils(widthMm);
            int hMils = mmToMils(heightMm);
            // Only a width of exactly 80 gets the 80 mm id and label; every other width is named
            // as 58 mm.
            String id = (widthMm == 80) ? "THERMAL_80" : "THERMAL_58";
            String label = (widthMm == 80) ? "Thermal 80mm" : "Thermal 58mm";

            // The four-argument (id, label, width, height) constructor is reached by reflection;
            // any Throwable, such as a missing constructor, is caught and yields null, which the
            // caller replaces with ISO_C8.
            Constructor<PrintAttributes.MediaSize> ctor =
                    PrintAttributes.MediaSize.class.getDeclaredConstructor(String.class, String.class, int.class, int.class);

            ctor.setAccessible(true);
            return ctor.newInstance(id, label, wMils, hMils);
        } catch (Throwable t) {
            Log.w(TAG, "custom MediaSize not available, fallback", t);
            return null;
        }
    }

    private int mmToMils(int mm) {
        // 1 inch = 25.4 mm, 1 mil = 1/1000 inch
        return Math.round(mm * 1000f / 25.4f);
    }

}
