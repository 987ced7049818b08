package com.renrolio.printerservice.ui;

import static com.renrolio.printerservice.TestPrinter.GBK;
import static com.renrolio.printerservice.TestPrinter.indexOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renrolio.printerservice.R;
import com.renrolio.printerservice.TestDevice;
import com.renrolio.printerservice.TestPrinter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DirectPrintJobsTest {

    private static final byte[] TEST_MODE = "当前为测试模式\n".getBytes(GBK);
    /**
     * The start of any GS v 0 raster header, whatever the image size; count uses it to count
     * images.
     */
    private static final byte[] RASTER = {0x1D, 'v', '0', 0};

    private final Application app = RuntimeEnvironment.getApplication();
    private TestPrinter printer;
    private DirectPrintService service;

    @Before
    public void setUp() throws IOException {
        TestDevice.prepare();
        printer = TestPrinter.bond();
    }

    /** Runs the service as Android does after DirectPrintActivity started it. */
    private byte[] print(String url) throws IOException {
        // A new service is built for each call, so no state from an earlier print carries over;
        // onHandleIntent is called directly, so printing has finished when it returns.
        service = Robolectric.buildService(DirectPrintService.class).create().get();
        service.onHandleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // Runs the toasts and any other work the handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns only the bytes sent since the previous read, because bytes() drains the pipe.
        return printer.bytes();
    }

    private static byte[] raster(int bytesPerRow, int height) {
        // GS v 0 with mode 0, then the width in bytes and the height in dots, each little-endian:
        // raster(48, 384) gives 1D 76 30 00 30 00 80 01.
        return new byte[]{0x1D, 'v', '0', 0, (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)};
    }

    private static int count(byte[] data, byte[] part) {
        int n = 0;
        for (int from = 0; ; n++) {
            // Each search covers only the tail after the previous match, so matches never overlap;
            // the loop returns how many it found.
            int i = indexOf(java.util.Arrays.copyOfRange(data, from, data.length), part);
            if (i < 0) return n;
            from += i + part.length;
        }
    }

    @Test
    public void activityHandsUrlAndExtrasToServiceAndCloses() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("printer://print?text=hi")).putExtra("from", "browser");
        // Creating the activity is enough: it starts the service with the same URL and extras,
        // then finishes.
        DirectPrintActivity activity = Robolectric.buildActivity(DirectPrintActivity.class, view).create().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DirectPrintService.class.getName(), started.getComponent().getClassName());
        assertEquals("printer://print?text=hi", started.getDataString());
        assertEquals("browser", started.getStringExtra("from"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void textPrintsInGbkWithTestModeLineAndLabelFeed() throws IOException {
        byte[] out = print("printer://print?text=你好打印机");
        // Each text job begins with ESC @, the printer reset.
        assertArrayEquals(new byte[]{0x1B, 0x40}, java.util.Arrays.copyOf(out, 2));
        assertTrue(indexOf(out, "你好打印机".getBytes(GBK)) > 0);
        assertTrue(indexOf(out, TEST_MODE) > 0);
        assertEquals("打印成功", ShadowToast.getTextOfLatestToast());
        assertEquals("打印服务", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // Label mode follows the text with GS FF, the feed to the next label.
        out = print("printer://print?text=LABEL&labelMode=true");
        assertTrue(indexOf(out, new byte[]{'L', 'A', 'B', 'E', 'L', 0x1D, 0x0C}) > 0);

        out = print("rawbtprint://print?text=RAWBT");
        assertTrue(indexOf(out, "RAWBT".getBytes(GBK)) > 0);
    }

    @Test
    public void qrcodeAndBarcodePrintAsRasterImages() throws IOException {
        // 48 bytes per row is 384 dots, so the QR code is a 384 × 384 image; the barcode below is
        // 384 dots wide and 80 tall.
        assertTrue(indexOf(print("printer://print?qrcode=https://example.com"), raster(48, 384)) > 0);
        assertEquals("二维码打印成功", ShadowToast.getTextOfLatestToast());
        assertTrue(indexOf(print("printer://print?barcode=6901234567892"), raster(48, 80)) > 0);
        assertEquals("条形码打印成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void base64ImagePrintsWithOrWithoutDataUrlPrefix() throws IOException {
        Bitmap image = Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Base64 text contains +, / and =, which change meaning in a query string, so it is
        // URL-encoded.
        String base64 = Uri.encode(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));

        byte[] out = print("printer://print?base64=" + base64);
        // A 16 × 8 image takes 16 / 8 = 2 bytes per row over 8 rows.
        int at = indexOf(out, raster(2, 8));
        assertTrue(at >= 0);
        // The first data byte after the 8-byte header is 0xFF, meaning all eight pixels in it are
        // black.
        assertEquals((byte) 0xFF, out[at + 8]);
        assertTrue(indexOf(out, TEST_MODE) > at);

        // With the data URL prefix the same raster appears, so the prefix is removed before
        // decoding.
        assertTrue(indexOf(print("printer://print?base64=data:image/png;base64," + base64), raster(2, 8)) >= 0);
        assertEquals("图片打印成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rawHexIsSentUnchanged() throws IOException {
        // The whole output equals the decoded hex, upper and lower case alike, with no reset or
        // test-mode line added.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x0A, (byte) 0xFF}, print("printer://print?raw=1b400aFF"));
        assertEquals("指令发送成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jsonSimpleAndItemsForms() throws IOException {
        // The simple JSON form: text, then a QR code, then two feed lines.
        byte[] out = print("printer://print?json=" + Uri.encode("{\"text\":\"TITLE\",\"qrcode\":\"Q\",\"feed\":2}"));
        int text = indexOf(out, "TITLE\n".getBytes(GBK));
        assertTrue(text > 0 && indexOf(out, RASTER) > text);
        assertTrue(indexOf(out, TEST_MODE) > 0);
        // The feed of 2 comes out as two line feeds after the test-mode line.
        assertTrue(indexOf(out, "\n\n".getBytes(GBK)) > indexOf(out, TEST_MODE));
        assertEquals("打印完成", ShadowToast.getTextOfLatestToast());

        // The items form, with two copies and a label feed; each item carries its own alignment,
        // size and style.
        String items = "{\"copies\":2,\"labelEnable\":true,\"items\":["
                + "{\"text\":\"BIG\",\"align\":\"center\",\"size\":\"large\",\"bold\":true},"
                + "{\"text\":\"tall\",\"size\":\"double_height\"},"
                + "{\"barcode\":\"12345\",\"height\":40},"
                + "{\"type\":\"table\",\"rows\":[{\"cells\":[{\"text\":\"A\"},{\"text\":\"B\"}]}]}]}";
        out = print("printer://print?json=" + Uri.encode(items));
        // ESC a 1, ESC E 1, ESC M 0, GS ! 0x11 (double width and height) before the text
        assertTrue(indexOf(out, new byte[]{0x1B, 'a', 1, 0x1B, 'E', 1, 0x1B, 'M', 0, 0x1D, '!', 0x11, 'B', 'I', 'G'}) > 0);
        // GS ! 0x01 sets double height only, which matches the double_height size.
        assertTrue(indexOf(out, new byte[]{0x1D, '!', 0x01, 't', 'a', 'l', 'l'}) > 0);
        // The barcode's height of 40 becomes the raster height, at the full 48-byte width.
        assertTrue(indexOf(out, raster(48, 40)) > 0);
        // the table is printed once per copy, the job ends with the label feed
        assertEquals(3, count(out, RASTER));
        // labelEnable ends the whole job with GS FF, after both copies.
        assertArrayEquals(new byte[]{0x1D, 0x0C}, java.util.Arrays.copyOfRange(out, out.length - 2, out.length));
    }

    @Test
    public void labelTicketPriceTicketAndTable() throws IOException {
        // The Chinese title is URL-encoded, and copies=2 repeats the label.
        byte[] out = print("printer://print/label?title=" + Uri.encode("标签") + "&barcode=123&qrcode=Q&copies=2");
        assertEquals(2, count(out, "标签\n".getBytes(GBK)));
        // Four images are expected across the two copies.
        assertEquals(4, count(out, RASTER));
        assertEquals("标签打印完成", ShadowToast.getTextOfLatestToast());

        out = print("printer://print/ticket?content=" + Uri.encode("小票内容") + "&copies=2");
        assertEquals(2, count(out, "小票内容".getBytes(GBK)));
        assertEquals("小票打印完成", ShadowToast.getTextOfLatestToast());

        out = print("printer://print/price_ticket?goodsName=Tea&price=9.90&barcode=6901234567892");
        // The price is printed in double height, right after GS ! 0x01.
        assertTrue(indexOf(out, new byte[]{0x1D, '!', 0x01, '9', '.', '9', '0'}) > 0);
        // The price ticket's barcode is 30 dots tall.
        assertTrue(indexOf(out, raster(48, 30)) > 0);
        assertEquals("价格小票打印完成", ShadowToast.getTextOfLatestToast());

        // Two column widths and one row whose second cell is a QR code; that cell is the only
        // image in the job.
        String table = "{\"columns\":[20,30],\"rows\":[{\"height\":8,\"cells\":[{\"text\":\"名称\"},{\"qrcode\":\"Q\",\"type\":\"qrcode\"}]}]}";
        out = print("printer://print/table?json=" + Uri.encode(table));
        assertEquals(1, count(out, RASTER));
        assertEquals("表格打印完成", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorPathsToastAndPrintNothing() throws IOException {
        // Each path form with a required field missing, paired with the toast it should give.
        String[][] cases = {
                {"printer://print/ticket?copies=1", "小票内容为空"},
                {"printer://print/price_ticket?price=1", "条码内容为空"},
                {"printer://print/table", "表格数据为空"},
        };
        for (String[] c : cases) {
            // Rejected input sends nothing to the printer.
            assertEquals(0, print(c[0]).length);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // Malformed JSON prints nothing, and the toast shows the parser's message after a fixed
        // prefix.
        assertEquals(0, print("printer://print?json=" + Uri.encode("{bad")).length);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("JSON解析错误: "));

        TestPrinter.unbond();
        // With no bonded printer the job fails at connection, and the toast names the reason.
        print("printer://print?text=x");
        assertEquals("打印失败: 没有已配对的蓝牙打印机", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyGuideExamplePrints() throws IOException {
        // The example URLs are read from the add-printers guide layout, so every example shown to
        // users must print.
        View guide = LayoutInflater.from(app).inflate(R.layout.activity_add_printers, null);
        int[] examples = {R.id.tv_text_example, R.id.tv_qrcode_example, R.id.tv_barcode_example,
                R.id.tv_json_example, R.id.tv_full_example};
        for (int id : examples) {
            String url = ((TextView) guide.findViewById(id)).getText().toString();
            // More than 20 bytes means real content was sent, and the toast must report success or
            // completion.
            assertTrue(url, print(url).length > 20);
            assertTrue(url, ShadowToast.getTextOfLatestToast().contains("成功") || ShadowToast.getTextOfLatestToast().contains("完成"));
        }
    }
}
