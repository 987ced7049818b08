/*
 * Renders ZXing's BitMatrix into an ARGB bitmap of black and white pixels; both public methods go
 * through encode(), which fixes the character set and margin and turns any encoding failure into
 * null.
 */
package com.renrolio.printerlibrary.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

public class BarCodeUtil {

    /** A size x size black-on-white QR code, or null when the content cannot be encoded. */
    public static Bitmap createQrCode(String content, int size) {
        return encode(content, BarcodeFormat.QR_CODE, size, size);
    }

    /** A CODE_128 barcode, or null when the content cannot be encoded. */
    public static Bitmap createBarCode(String content, int width, int height) {
        return encode(content, BarcodeFormat.CODE_128, width, height);
    }

    private static Bitmap encode(String content, BarcodeFormat format, int width, int height) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // UTF-8 lets QR content carry non-ASCII text.
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Keeps the quiet zone to one module.
            hints.put(EncodeHintType.MARGIN, 1);
            // The matrix size can differ from the one requested, so the loops below take their
            // dimensions from the matrix.
            BitMatrix matrix = new MultiFormatWriter().encode(content, format, width, height, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            return null;
        }
    }
}
