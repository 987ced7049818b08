package com.renrolio.printerlibrary.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PrinterUtil {

    /** A pixel darker than this (or opaque enough) prints as a black dot. */
    private static final int GRAY_THRESHOLD = 128;

    /**
     * The bitmap's rows packed 8 dots a byte, most significant bit first, as TSPL's BITMAP command
     * takes them: a 0 bit prints a black dot, a 1 bit leaves the dot white.
     */
    public static byte[] bitmapToTSC(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        java.util.Arrays.fill(data, (byte) 0xFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (isBlack(row[x])) {
                    data[y * bytesPerRow + x / 8] &= (byte) ~(0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /** Transparent pixels count as white paper. */
    private static boolean isBlack(int color) {
        if (Color.alpha(color) < GRAY_THRESHOLD) return false;
        int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return gray < GRAY_THRESHOLD;
    }
}
