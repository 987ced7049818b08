/*
 * Builds each print job as one byte buffer and writes it over a Bluetooth RFCOMM socket held by a
 * lazily created singleton. print() turns text items into ESC/POS alignment, bold, font and size
 * commands followed by GBK bytes, and image items into GS v 0 rasters scaled down to the paper
 * width. printImage in label mode instead hands the scaled image to TsplCommandHelper as TSPL. The
 * paper width is read from ACache on each job, and send() connects on demand and drops the socket
 * after a failed write so that the next job reconnects.
 */
package com.renrolio.printerlibrary.print;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.printerlibrary.print.bluetooth.BluetoothHelper;
import com.renrolio.printerlibrary.print.tspl.TsplCommandHelper;
import com.renrolio.printerlibrary.util.BarCodeUtil;
import com.renrolio.printerlibrary.util.PrinterUtil;
import com.xuexiang.xutil.XUtil;
import com.xuexiang.xutil.data.ACache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Turns print items into printer commands (ESC/POS for receipts, TSPL for labels) and writes them
 * to the first bonded Bluetooth SPP printer.
 */
public class PrintManager {

    /**
     * The standard Serial Port Profile service UUID that the RFCOMM socket is opened against.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final Charset GBK = Charset.forName("GBK");
    /**
     * ESC @ resets the printer at the start of every job, so formatting left over from an earlier
     * job does not carry into this one.
     */
    private static final byte[] ESC_INIT = {0x1B, 0x40};
    /** 203 dpi */
    private static final int DOTS_PER_MM = 8;

    private static PrintManager instance;
    /**
     * Shared by connect() and send(), and only touched from synchronized methods; null or
     * disconnected means the next send() opens a new one.
     */
    private BluetoothSocket socket;

    public static synchronized PrintManager get() {
        if (instance == null) {
            instance = new PrintManager();
        }
        return instance;
    }

    /** Connects to the printer when it is not connected; without one the next print call fails. */
    public synchronized void init() {
        try {
            connect();
        } catch (IOException e) {
            LogUtils.w("PrintManager", e.getMessage());
        }
    }

    private void connect() throws IOException {
        if (socket != null && socket.isConnected()) return;
        // Takes whichever bonded device the set yields first, so with several paired devices the
        // choice follows the set's iteration order.
        Set<BluetoothDevice> devices = new BluetoothHelper(XUtil.getContext()).getBondedDevice();
        if (devices.isEmpty()) {
            throw new IOException("没有已配对的蓝牙打印机");
        }
        BluetoothSocket s = devices.iterator().next().createRfcommSocketToServiceRecord(SPP_UUID);
        s.connect();
        // Assigned only after connect() succeeds, so a failed connect leaves the field as it was
        // and the next call tries again.
        socket = s;
    }

    /**
     * Synchronized so that two jobs cannot interleave their bytes on the one socket.
     */
    private synchronized void send(byte[] data) throws IOException {
        connect();
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // the next call connects again
            socket.close();
            // Clearing the field makes the next connect() build a fresh socket instead of reusing
            // a broken one.
            socket = null;
            throw e;
        }
    }

    /**
     * Each text item sets its own alignment, bold, font and size, so no item inherits formatting
     * from the one before it; no line feed is added, so the text must end in "\n" itself.
     */
    public void print(List<PrintInfo> list) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC_INIT);
        int paperDots = paperWidthDots();
        for (PrintInfo info : list) {
            if (info.image) {
                out.write(raster(fitPaper(info.bitmap, paperDots)));
                continue;
            }
            // Sizes 1 and 2 select font B through ESC M 1; every other size uses font A.
            boolean smallFont = info.size == 1 || info.size == 2;
            out.write(new byte[]{0x1B, 'a', (byte) info.align, 0x1B, 'E', (byte) (info.bold ? 1 : 0),
                    0x1B, 'M', (byte) (smallFont ? 1 : 0), 0x1D, '!', (byte) charSize(info.size)});
            out.write(info.text.getBytes(GBK));
            if (info.labelEnable) {
                // GS FF: feed to the start of the next label
                out.write(new byte[]{0x1D, 0x0C});
            }
        }
        send(out.toByteArray());
    }

    /** GS ! value: width multiple in the high nibble, height multiple in the low one. */
    private static int charSize(int size) {
        // GS ! counts each nibble as its multiple minus one: 5 gives 0x11, twice the width and
        // height; 6 gives 0x22, three times; 80 gives 0x01, double height only.
        switch (size) {
            case 4: return 0x10;
            case 5: return 0x11;
            case 6: return 0x22;
            case 7: return 0x33;
            case 8: return 0x44;
            case 80: return 0x01;
            default: return 0x00;
        }
    }

    /** Label mode prints labelCount copies side by side in TSPL (at least one); otherwise an ESC/POS raster image. */
    public void printImage(Bitmap bitmap, boolean label, int labelCount) throws IOException {
        if (!label) {
            print(Collections.singletonList(new PrintInfo().image().build(bitmap)));
            return;
        }
        int paperDots = paperWidthDots();
        Bitmap image = fitPaper(bitmap, paperDots);
        int paperMm = paperDots == 576 ? 80 : 58;
        // Rounds the dot height up to whole millimetres: for example 100 dots gives (100 + 7) / 8
        // = 13 mm.
        int heightMm = (image.getHeight() + DOTS_PER_MM - 1) / DOTS_PER_MM;
        send(TsplCommandHelper.createTsplCommand(image, paperMm, heightMm, 0, 0, labelCount, 0));
    }

    public void printText(String text) throws IOException {
        print(Collections.singletonList(new PrintInfo().text().build(text)));
    }

    /**
     * The bytes go out as given, with no ESC @ in front.
     */
    public void printByte(byte[] data) throws IOException {
        send(data);
    }

    public void printQRCode(String data) throws IOException {
        // 384 dots fills 58 mm paper; on 80 mm paper the code keeps this size, because fitPaper
        // only ever scales down.
        printCode(BarCodeUtil.createQrCode(data, 384), data);
    }

    public void printBarCode(String data) throws IOException {
        printCode(BarCodeUtil.createBarCode(data, 384, 80), data);
    }

    private void printCode(Bitmap code, String data) throws IOException {
        // The code generators return null when encoding fails, so the failure surfaces here as an
        // IllegalArgumentException naming the content.
        if (code == null) {
            throw new IllegalArgumentException("无法生成条码: " + data);
        }
        printImage(code, false, 0);
    }

    /** printWidthPx 576 or 384 wins; otherwise paper "80" gives 576 and anything else 384. */
    private static int paperWidthDots() {
        String px = ACache.get().getString("printWidthPx");
        // Only the two exact strings pass this check, so parseInt always receives one of them.
        if ("576".equals(px) || "384".equals(px)) return Integer.parseInt(px);
        return "80".equals(ACache.get().getString("paper")) ? 576 : 384;
    }

    /** Scales an image wider than the paper down to the paper width. */
    private static Bitmap fitPaper(Bitmap bitmap, int width) {
        if (bitmap.getWidth() <= width) return bitmap;
        // Integer arithmetic: 1000x500 on 384-dot paper gives 500 * 384 / 1000 = 192; the max
        // keeps a very wide, thin image from reaching zero height.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** GS v 0: the same packed rows as TSPL's, with 1 bits printing black. */
    private static byte[] raster(Bitmap bitmap) {
        byte[] rows = PrinterUtil.bitmapToTSC(bitmap);
        int bytesPerRow = (bitmap.getWidth() + 7) / 8;
        int height = bitmap.getHeight();
        byte[] out = new byte[8 + rows.length];
        // m = 0 for normal density, then bytes per row and row count, each low byte first: 384
        // dots is 48 bytes, sent as 0x30, 0x00.
        byte[] head = {0x1D, 'v', '0', 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, out, 0, head.length);
        for (int i = 0; i < rows.length; i++) {
            // TSPL rows mark black with 0 bits and GS v 0 marks it with 1, so each byte is
            // inverted; padding bits at the end of a row go from 1 to 0 and stay white.
            out[8 + i] = (byte) ~rows[i];
        }
        return out;
    }
}
