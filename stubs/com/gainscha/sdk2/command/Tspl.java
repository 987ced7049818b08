package com.gainscha.sdk2.command;

import android.graphics.Bitmap;

import com.renrolio.printerlibrary.util.PrinterUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Gainscha's TSPL command builder (the SDK is not served by a registry): collects
 * TSPL label commands, each ended by CR LF, and hands them out as bytes.
 */
public class Tspl {

    public enum BITMAP_MODE {
        OVERWRITE, OR, XOR
    }

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private void add(String command) {
        byte[] bytes = (command + "\r\n").getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    /** Label width and height in mm. */
    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm");
    }

    public void addGap(int gapMm) {
        add("GAP " + gapMm + " mm,0 mm");
    }

    public void addSpeed(int speed) {
        add("SPEED " + speed);
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y);
    }

    public void addDirection(boolean reverse, boolean mirror) {
        add("DIRECTION " + (reverse ? 1 : 0) + "," + (mirror ? 1 : 0));
    }

    public void addTear(boolean on) {
        add("SET TEAR " + (on ? "ON" : "OFF"));
    }

    public void addPeel(boolean on) {
        add("SET PEEL " + (on ? "ON" : "OFF"));
    }

    public void addCls() {
        add("CLS");
    }

    /**
     * BITMAP at (x, y) with the bitmap scaled to width dots; invert prints the white dots
     * instead of the black ones.
     */
    public void addBitmap(int x, int y, Bitmap bitmap, int width, BITMAP_MODE mode, boolean invert) {
        Bitmap image = bitmap.getWidth() == width ? bitmap
                : Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        byte[] rows = PrinterUtil.bitmapToTSC(image);
        if (invert) {
            for (int i = 0; i < rows.length; i++) rows[i] = (byte) ~rows[i];
        }
        byte[] head = ("BITMAP " + x + "," + y + "," + (width + 7) / 8 + "," + image.getHeight() + ","
                + mode.ordinal() + ",").getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        out.write(rows, 0, rows.length);
        out.write('\r');
        out.write('\n');
    }

    public void addPrint(int copies) {
        add("PRINT " + copies);
    }

    public byte[] getBytes() {
        return out.toByteArray();
    }
}
