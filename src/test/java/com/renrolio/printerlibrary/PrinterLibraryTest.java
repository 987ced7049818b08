package com.renrolio.printerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.qs.wiget.BitmapDeleteNoUseSpaceUtil;
import com.renrolio.printerlibrary.print.bluetooth.BluetoothHelper;
import com.renrolio.printerlibrary.print.tspl.TsplCommandHelper;
import com.renrolio.printerlibrary.util.BarCodeUtil;
import com.renrolio.printerlibrary.util.MessageEvent;
import com.renrolio.printerservice.utils.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterLibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MessageEvent> events = new ArrayList<>();

    @Subscribe
    public void onMessage(MessageEvent event) {
        events.add(event);
    }

    private static Bitmap white(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    @Test
    public void bluetoothScanPostsFoundUnbondedDevicesAndListsBondedOnes() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01");
        BluetoothDevice bonded = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:02");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        BluetoothHelper helper = new BluetoothHelper(app);
        EventBus.getDefault().register(this);
        try {
            assertTrue(helper.scanDevice());
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bonded));
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, events.size());
        assertEquals(19, events.get(0).getEventType());
        assertEquals(found, events.get(0).getEventObj());
        assertFalse(helper.isScanning());
        assertEquals(Collections.singleton(bonded), helper.getBondedDevice());

        helper.open();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(false);
        assertFalse(helper.scanDevice());
        assertTrue(helper.getBondedDevice().isEmpty());
    }

    @Test
    public void tsplCommandsCarryTheBitmapRowsWithBlackAsZeroBits() {
        Bitmap bitmap = white(8, 2);
        for (int x = 0; x < 8; x++) bitmap.setPixel(x, 0, Color.BLACK);
        bitmap.setPixel(0, 1, Color.BLACK);
        assertEquals("BITMAP 0,0,1,2,0,\u0000\u007F", TsplCommandHelper.generateBitmapCommand(bitmap));
        assertEquals("white dots are set bits, kept byte for byte", "BITMAP 0,0,1,1,0,\u00FF",
                TsplCommandHelper.generateBitmapCommand(white(8, 1)));

        String label = new String(TsplCommandHelper.createTsplCommand(bitmap, 58, 1, 0, 0, 0, 16), StandardCharsets.ISO_8859_1);
        assertTrue(label, label.startsWith("SIZE 58 mm,1 mm\r\nGAP 2 mm,0 mm\r\nSPEED 4\r\nREFERENCE 0,0\r\n"
                + "DIRECTION 0,0\r\nSET TEAR ON\r\nSET PEEL OFF\r\nCLS\r\nBITMAP 0,0,1,2,0,\u0000\u007F\r\n"));
        assertTrue(label.endsWith("PRINT 1\r\n"));
        String two = new String(TsplCommandHelper.createTsplCommand(bitmap, 58, 1, 0, 0, 2, 8), StandardCharsets.ISO_8859_1);
        assertTrue(two.contains("BITMAP 0,0,") && two.contains("BITMAP 16,0,"));
    }

    @Test
    public void deleteNoUseWhiteSpaceCropsToTheDarkPixels() {
        Bitmap bitmap = white(10, 10);
        for (int x = 3; x <= 4; x++) {
            for (int y = 4; y <= 6; y++) bitmap.setPixel(x, y, Color.BLACK);
        }
        Bitmap cropped = BitmapDeleteNoUseSpaceUtil.deleteNoUseWhiteSpace(bitmap);
        assertEquals(2, cropped.getWidth());
        assertEquals(3, cropped.getHeight());
        assertEquals(Color.BLACK, cropped.getPixel(0, 0));

        Bitmap blank = white(10, 10);
        assertEquals("an all-white label has nothing to crop", 10, BitmapDeleteNoUseSpaceUtil.deleteNoUseWhiteSpace(blank).getWidth());
    }

    @Test
    public void zoomKeepsAspectAndDitheringGivesBlackAndWhite() {
        Bitmap zoomed = BitmapUtil.zoomImage(white(100, 50), 384);
        assertEquals(384, zoomed.getWidth());
        assertEquals(192, zoomed.getHeight());

        Bitmap gray = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        gray.eraseColor(Color.rgb(128, 128, 128));
        Bitmap dithered = BitmapUtil.applyFloydSteinbergDithering(gray);
        int black = 0;
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                int c = dithered.getPixel(x, y);
                assertTrue(c == Color.BLACK || c == Color.WHITE);
                if (c == Color.BLACK) black++;
            }
        }
        assertTrue("about half black: " + black, black > 160 && black < 240);

        Bitmap clear = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        assertEquals("transparent is paper", Color.WHITE, BitmapUtil.applyFloydSteinbergDithering(clear).getPixel(2, 2));
    }

    @Test
    public void codesThatCannotBeEncodedGiveNull() {
        assertNull(BarCodeUtil.createBarCode("条码", 384, 80));
        assertNull(BarCodeUtil.createQrCode("", 384));
        Bitmap qr = BarCodeUtil.createQrCode("hello", 200);
        assertEquals(200, qr.getWidth());
        assertEquals(Color.WHITE, qr.getPixel(0, 0));
        assertEquals("finder pattern", Color.BLACK, qr.getPixel(20, 20));
    }
}
