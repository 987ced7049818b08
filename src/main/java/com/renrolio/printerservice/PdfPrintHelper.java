/*
 * Prints a PDF file by rendering each page to a bitmap and pushing it to the print manager as an
 * image. Each page is trimmed of white margins, scaled to the printer's dot width and dithered,
 * with a fixed pause after every page. Label mode and target width are read from the cache once,
 * before rendering starts. After the pages, a failed license check adds a warning image and blank
 * feed lines. The renderer and file descriptor are closed in a finally block whatever happens, and
 * each intermediate bitmap is recycled only when the next step returned a different object.
 */
package com.renrolio.printerservice;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.renrolio.library.util.LicenseUtils;
import com.renrolio.printerlibrary.print.PrintInfo;
import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerservice.utils.BitmapUtil;
import com.xuexiang.xutil.data.ACache;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfPrintHelper {
    private static final String TAG = "PdfPrintHelper";
    private static final float PDF_RENDER_SCALE = 2.5f;
    private static final long PAGE_DELAY_MS = 600;

    /**
     * Returns true once every page has been sent and false if any error escapes the page loop; a
     * failure while printing the license warning is only logged and still yields true.
     */
    public static boolean printPdf(File pdfFile, Resources resources, int warningDrawableId) {
        ParcelFileDescriptor fd = null;
        PdfRenderer renderer = null;
        // Label mode is on only when the cached string is exactly "true"; an absent or any other
        // value gives false.
        boolean isLabel = "true".equals(ACache.get().getString("isLabel"));
        int targetWidthPx = getTargetWidthPx();
        try {
            fd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(fd);
            int pageCount = renderer.getPageCount();
            Log.d(TAG, "printPdf(): pages=" + pageCount + ", targetWidth=" + targetWidthPx);

            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                // Renders at 2.5 times the page size for a sharper source before downscaling, e.g.
                // a 200x300 page becomes a 500x750 bitmap; Math.max keeps each side at least 1 px.
                int w = Math.max(1, (int) (page.getWidth() * PDF_RENDER_SCALE));
                int h = Math.max(1, (int) (page.getHeight() * PDF_RENDER_SCALE));
                Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                // The new bitmap starts fully transparent, which trimWhite would read as black
                // because it ignores alpha, so the white fill makes unpainted areas count as
                // margin.
                c.drawColor(Color.WHITE);
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // PdfRenderer allows only one open page at a time, so the page is closed before
                // the next openPage.
                page.close();

                // Auto-trim top/bottom/left/right whitespace
                Bitmap trimmed = trimWhite(bmp, 250, 2);
                // trimWhite hands back the same object when nothing is cropped, so the source is
                // recycled only when a new cropped bitmap came back.
                if (trimmed != bmp) {
                    safeRecycle(bmp);
                }

                // Scale to printer width
                Bitmap scaled = BitmapUtil.zoomImage(trimmed, targetWidthPx);
                if (scaled != trimmed) {
                    safeRecycle(trimmed);
                }

                // Dither only the final scaled bitmap
                Bitmap dithered = BitmapUtil.applyFloydSteinbergDithering(scaled);
                if (dithered != scaled) {
                    safeRecycle(scaled);
                }

                // The bitmap is recycled on the next line, so this relies on printImage being done
                // with it when it returns.
                PrintManager.get().printImage(dithered, isLabel, 0);

                safeRecycle(dithered);

                // The 600 ms pause also follows the last page, before the license step.
                SystemClock.sleep(PAGE_DELAY_MS);
            }

            // Unlicensed: print a warning image followed by blank lines
            try {
                if (!LicenseUtils.get().isLicenseOK()) {
                    List<PrintInfo> printInfoList = new ArrayList<>();
                    Bitmap bitmap = BitmapFactory.decodeResource(resources, warningDrawableId);
                    printInfoList.add(new PrintInfo().image().build(bitmap));
                    // The carriage return and newlines feed blank paper after the warning image.
                    printInfoList.add(new PrintInfo().text().size(0).align(0).build("\r\n\n\n\n\n\n\n\n\n\n\n"));
                    PrintManager.get().print(printInfoList);
                }
            } catch (Throwable ignored) {
                Log.e(TAG, "license print warn failed", ignored);
            }

            return true;
        } catch (Throwable e) {
            Log.e(TAG, "printPdf error", e);
            return false;
        } finally {
            try {
                // Each close has its own try so a failing renderer close cannot skip closing the
                // descriptor.
                if (renderer != null) renderer.close();
            } catch (Throwable ignored) {
            }
            try {
                if (fd != null) fd.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * A cached "printWidthPx" of "576" or "384" wins; otherwise paper "80" gives 576 and "58"
     * gives 384, e.g. no width and paper "80" yields 576. Anything else falls back to 384.
     */
    private static int getTargetWidthPx() {
        String printWidth = ACache.get().getString("printWidthPx");
        if ("576".equals(printWidth)) return 576;
        if ("384".equals(printWidth)) return 384;
        String paper = ACache.get().getString("paper");
        if ("80".equals(paper)) return 576;
        if ("58".equals(paper)) return 384;
        return 384;
    }

    /**
     * Trim whitespace from top, bottom, left, and right of bitmap.
     * A pixel is "content" if any of its RGB channels is below whiteThreshold.
     * darkPixelLimit: how many content pixels a row/column can contain and still be "whitespace"
     *   - 0 = strict: any dark pixel means content
     *   - 2 = lenient: tolerates a few stray dark pixels
     */
    private static Bitmap trimWhite(Bitmap bmp, int whiteThreshold, int darkPixelLimit) {
        if (bmp == null) return null;
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // One row-sized buffer is reused for every row read.
        int[] pixels = new int[w];

        // Find top
        int top = 0;
        // Top is the first row, scanning down, with more than darkPixelLimit content pixels.
        for (int y = 0; y < h; y++) {
            bmp.getPixels(pixels, 0, w, 0, y, w, 1);
            if (!isRowWhite(pixels, whiteThreshold, darkPixelLimit)) {
                top = y;
                break;
            }
            // A bitmap with no content row is returned unchanged, so the caller recycles nothing.
            if (y == h - 1) return bmp; // entire image is white
        }

        // Find bottom
        int bottom = h - 1;
        // The scan stops at top, which is known to hold content, so bottom never ends above top.
        for (int y = h - 1; y >= top; y--) {
            bmp.getPixels(pixels, 0, w, 0, y, w, 1);
            if (!isRowWhite(pixels, whiteThreshold, darkPixelLimit)) {
                bottom = y;
                break;
            }
        }

        // Sample step for column scanning (avoid scanning every row for tall images)
        int colRange = bottom - top;
        // Column scans sample every step-th row to bound the work, e.g. rows 100 to 900 give step
        // 10; ranges under 160 rows use step 1.
        int step = Math.max(1, colRange / 80);

        // Find left
        int left = findLeft(bmp, top, bottom, whiteThreshold, darkPixelLimit, step);

        // Find right
        int right = findRight(bmp, top, bottom, whiteThreshold, darkPixelLimit, step);

        // Add padding (2px each side)
        int pad = 2;
        // The 2 px padding is clamped to the bitmap bounds.
        int finalTop = Math.max(0, top - pad);
        int finalBottom = Math.min(h - 1, bottom + pad);
        int finalLeft = Math.max(0, left - pad);
        int finalRight = Math.min(w - 1, right + pad);

        int newW = finalRight - finalLeft + 1;
        int newH = finalBottom - finalTop + 1;
        if (newW <= 0 || newH <= 0) return bmp;
        // Returning the same object when the crop covers the whole bitmap is what the caller's
        // identity check depends on.
        if (newW == w && newH == h) return bmp; // no cropping needed

        return Bitmap.createBitmap(bmp, finalLeft, finalTop, newW, newH);
    }

    /**
     * Alpha is ignored; with threshold 250 a pixel of (255, 249, 255) counts as content. The loop
     * exits as soon as the count passes darkLimit.
     */
    private static boolean isRowWhite(int[] pixels, int threshold, int darkLimit) {
        int darkCount = 0;
        for (int color : pixels) {
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            if (r < threshold || g < threshold || b < threshold) {
                darkCount++;
                if (darkCount > darkLimit) return false;
            }
        }
        return true;
    }

    /**
     * Returns the first column from the left whose sampled rows hold more than darkLimit content
     * pixels, or 0 when none do, which means no left crop.
     */
    private static int findLeft(Bitmap bmp, int top, int bottom, int threshold, int darkLimit, int step) {
        int w = bmp.getWidth();
        int[] col = new int[1];
        for (int x = 0; x < w; x++) {
            int darkCount = 0;
            for (int y = top; y <= bottom; y += step) {
                bmp.getPixels(col, 0, 1, x, y, 1, 1);
                int r = (col[0] >> 16) & 0xFF;
                int g = (col[0] >> 8) & 0xFF;
                int b = col[0] & 0xFF;
                if (r < threshold || g < threshold || b < threshold) {
                    darkCount++;
                    if (darkCount > darkLimit) return x;
                }
            }
        }
        return 0;
    }

    /**
     * Mirrors findLeft from the right edge, returning w - 1 when no column qualifies.
     */
    private static int findRight(Bitmap bmp, int top, int bottom, int threshold, int darkLimit, int step) {
        int w = bmp.getWidth();
        int[] col = new int[1];
        for (int x = w - 1; x >= 0; x--) {
            int darkCount = 0;
            for (int y = top; y <= bottom; y += step) {
                bmp.getPixels(col, 0, 1, x, y, 1, 1);
                int r = (col[0] >> 16) & 0xFF;
                int g = (col[0] >> 8) & 0xFF;
                int b = col[0] & 0xFF;
                if (r < threshold || g < threshold || b < threshold) {
                    darkCount++;
                    if (darkCount > darkLimit) return x;
                }
            }
        }
        return w - 1;
    }

    /**
     * Skips null or already recycled bitmaps and swallows any error from recycle.
     */
    private static void safeRecycle(Bitmap bmp) {
        try {
            if (bmp != null && !bmp.isRecycled()) bmp.recycle();
        } catch (Throwable ignored) {
        }
    }
}
