/*
 * Robolectric tests that bind PrinterService through its AIDL interface as a client app would and
 * run it against TestPrinter, which captures what is sent to the bonded printer. Each test bonds
 * or unbonds first, then checks the captured bytes and the ordered callback reports that Results
 * collects.
 */
package woyou.aidlservice.jiuiv5;

import static com.renrolio.printerservice.TestPrinter.indexOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.renrolio.printerservice.TestPdf;
import com.renrolio.printerservice.TestPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrinterServiceTest {

    /** Records what the service reports, as another app's callback would. */
    static class Results extends ICallback.Stub {
        /**
         * Kept in arrival order; tests read entries by position, so each call is expected to
         * report exactly once.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public void onRunResult(boolean isSuccess) {
            calls.add("result:" + isSuccess);
        }

        @Override
        public void onRaiseException(int code, String msg) {
            calls.add("error:" + code + ":" + msg);
        }
    }

    /** Binds the service as another app does, after the printer is (or is not) bonded. */
    static IWoyouService bind() {
        PrinterService service = Robolectric.buildService(PrinterService.class).create().get();
        return IWoyouService.Stub.asInterface(service.onBind(new Intent("woyou.aidlservice.jiuiv5.IWoyouService")));
    }

    @Test
    public void printCallsReachThePrinterAndReportSuccess() throws Exception {
        TestPrinter printer = TestPrinter.bond();
        IWoyouService woyou = bind();
        Results results = new Results();

        woyou.printText("AIDL文本", results);
        assertTrue(indexOf(printer.bytes(), "AIDL文本".getBytes(TestPrinter.GBK)) > 0);
        woyou.lineWrap(3, results);
        assertTrue(indexOf(printer.bytes(), "\n\n\n".getBytes()) > 0);
        woyou.sendRAWData(new byte[]{0x1B, 0x64, 0x02}, results);
        // An exact match means raw data is sent unchanged and bytes() holds only this call's
        // output, not the earlier jobs.
        assertArrayEquals(new byte[]{0x1B, 0x64, 0x02}, printer.bytes());
        Bitmap bitmap = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        woyou.printBitmap(bitmap, results);
        // GS v 0 header for the 8x4 black bitmap: mode 0, 1 byte (8 dots) wide, 4 rows high, then
        // 0xFF for the first eight black dots.
        assertTrue(indexOf(printer.bytes(), new byte[]{0x1D, 'v', '0', 0, 1, 0, 4, 0, (byte) 0xFF}) > 0);
        woyou.printQRCode("QR", 8, 1, results);
        // Width 48 bytes is 384 dots and height 0x80 + 1*256 = 384 rows, so the QR code is printed
        // as a 384x384 image.
        assertTrue(indexOf(printer.bytes(), new byte[]{0x1D, 'v', '0', 0, 48, 0, (byte) 0x80, 1}) > 0);
        woyou.printBarCode("12345", 8, 80, 2, 0, results);
        // The barcode raster is also 48 bytes (384 dots) wide, and 80 rows tall, matching the
        // height argument.
        assertTrue(indexOf(printer.bytes(), new byte[]{0x1D, 'v', '0', 0, 48, 0, 80, 0}) > 0);

        assertEquals(6, results.calls.size());
        for (String call : results.calls) {
            assertEquals("result:true", call);
        }
    }

    @Test
    public void failuresAreRaisedThroughTheCallback() throws Exception {
        TestPrinter.bond();
        Results results = new Results();
        // This content is expected to fail encoding; the failure arrives as error code 1 with the
        // content in the message, not as result:false.
        bind().printBarCode("条码", 8, 80, 2, 0, results);
        assertEquals("error:1:无法生成条码: 条码", results.calls.get(0));

        TestPrinter.unbond();
        bind().printText("x", results);
        assertEquals("error:1:没有已配对的蓝牙打印机", results.calls.get(1));
    }

    @Test
    public void printPdfPrintsTheFileOrRaisesForEmptyAndMissingPaths() throws Exception {
        TestPrinter printer = TestPrinter.bond();
        IWoyouService woyou = bind();
        Results results = new Results();
        File pdf = TestPdf.write(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "aidl.pdf"), 1);

        woyou.printPdf(pdf.getPath(), results);
        assertEquals("result:true", results.calls.get(0));
        assertTrue(indexOf(printer.bytes(), new byte[]{0x1D, 'v', '0', 0, 48, 0}) >= 0);

        woyou.printPdf("", results);
        woyou.printPdf(pdf.getPath() + ".missing", results);
        // Bad paths don't throw to the caller; each adds one error entry after the earlier
        // success, in call order.
        assertEquals(List.of("result:true", "error:1:PDF path is empty",
                "error:1:PDF file not found: " + pdf.getPath() + ".missing"), results.calls);
    }
}
