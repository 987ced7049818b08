package com.renrolio.printerservice.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtil {

    /** Scales to the given width, keeping the aspect ratio. */
    public static Bitmap zoomImage(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A black and white copy by Floyd–Steinberg error diffusion: each pixel's gray (over white
     * paper) is rounded to black or white and the error is spread 7/16 right, 3/16 below left,
     * 5/16 below and 1/16 below right.
     */
    public static Bitmap applyFloydSteinbergDithering(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float[] gray = new float[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            float lum = 0.299f * Color.red(c) + 0.587f * Color.green(c) + 0.114f * Color.blue(c);
            gray[i] = 255 - Color.alpha(c) * (255 - lum) / 255f;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                float value = gray[i] < 128 ? 0 : 255;
                float error = gray[i] - value;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                if (x + 1 < w) gray[i + 1] += error * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) gray[i + w - 1] += error * 3 / 16;
                    gray[i + w] += error * 5 / 16;
                    if (x + 1 < w) gray[i + w + 1] += error / 16;
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
