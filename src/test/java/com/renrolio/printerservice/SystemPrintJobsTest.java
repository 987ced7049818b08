/*
 * Runs the app's Android print service under Robolectric the way the system print spooler would,
 * through a proxied spooler client that records job states and printer updates and supplies the
 * PDF bytes. Each test starts from a prepared device, a freshly bonded fake Bluetooth printer and
 * a new service. Printing runs on the service's print executor, so tests wait on that executor and
 * then idle the main looper before they check anything. The printer output is read back as raw
 * bytes and searched for ESC/POS raster headers, TSPL text or the unlicensed warning image. Other
 * tests cover the PDF broadcast, the accessibility auto-clicker and the advanced options screen.
 */
package com.renrolio.printerservice;

import static com.renrolio.printerservice.TestPrinter.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.renrolio.printerservice.ui.AdvancedPrintOptionsActivity;
import com.xuexiang.xutil.data.ACache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class SystemPrintJobsTest {

    /** After the pages, an unlicensed device prints the warning image (192 x 96) and blank lines. */
    private static final byte[] WARNING = {0x1D, 'v', '0', 0, 24, 0, 96, 0};
    /**
     * Raster header for an image 48 bytes wide, which is 48 × 8 = 384 dots per row; the height
     * bytes are left out so that pages of any height match.
     */
    private static final byte[] PAGE_384 = {0x1D, 'v', '0', 0, 48, 0};

    private final Application app = RuntimeEnvironment.getApplication();
    private TestPrinter printer;
    private MyPrintService service;

    @Before
    public void setUp() throws IOException {
        // prepare and bond run before the service is created, so the service starts with storage,
        // an ANDROID_ID and one bonded printer already in place.
        TestDevice.prepare();
        // bond also clears the PrintManager singleton, so no connection from an earlier test
        // carries over.
        printer = TestPrinter.bond();
        service = Robolectric.setupService(MyPrintService.class);
    }

    /** The print spooler: hands over the document, records each job state and each printer update. */
    private static IPrintServiceClient spooler(File pdf, List<Object> record) {
        // A dynamic proxy implements the spooler's binder interface, so only the calls the service
        // actually makes need an answer.
        return (IPrintServiceClient) Proxy.newProxyInstance(
                IPrintServiceClient.class.getClassLoader(), new Class<?>[]{IPrintServiceClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setPrintJobState":
                        case "onPrintersAdded":
                            // setPrintJobState takes the job id, the state and an error text, so
                            // with three arguments the state is the second one; onPrintersAdded
                            // takes one argument, the printer list. Each is recorded in call
                            // order.
                            record.add(args[args.length == 3 ? 1 : 0]);
                            return true;
                        case "writePrintJobData":
                            // Closing the descriptor after the write tells the reading side that
                            // the document is complete.
                            try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream((ParcelFileDescriptor) args[0])) {
                                out.write(Files.readAllBytes(pdf.toPath()));
                            }
                            return null;
                        default:
                            // Any other method that returns boolean answers false, and the rest
                            // answer null.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /**
     * Builds a queued job through PrintJob's hidden constructor, with the service as its context
     * and the recording spooler as its client; pdf is read only when the service asks for the
     * job's data.
     */
    private PrintJob queuedJob(File pdf, List<Object> states) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setDocumentInfo(new PrintDocumentInfo.Builder("doc.pdf").build());
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(android.content.Context.class, service),
                ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(IPrintServiceClient.class, spooler(pdf, states)));
    }

    /** Waits until the service's print thread is idle, then runs what it handed to the main thread. */
    private void awaitPrinting() throws Exception {
        ((ExecutorService) ReflectionHelpers.getField(service, "printExecutor")).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] jobCopies() {
        // The tests expect job_ files in the files folder to be gone once a job ends, whether it
        // completed or failed.
        return app.getFilesDir().list((dir, name) -> name.startsWith("job_"));
    }

    private void broadcastPdf(String path) throws Exception {
        // Idling first lets the receiver run on the main thread and hand the file to the print
        // executor; awaitPrinting then waits for that print to finish.
        app.sendBroadcast(new Intent(MyPrintService.ACTION_PRINT_PDF).putExtra(MyPrintService.EXTRA_PDF_PATH, path));
        shadowOf(Looper.getMainLooper()).idle();
        awaitPrinting();
    }

    @Test
    public void discoveryAddsThermalPrinterWithPaperFromSettings() {
        // the print spooler's part: observe the session, start discovery, then track the printer
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        // Receives one entry per onPrintersAdded call, each holding the list of printers that was
        // sent.
        List<Object> added = new ArrayList<>();
        ReflectionHelpers.callInstanceMethod(session, "setObserver",
                ClassParameter.from(IPrintServiceClient.class, spooler(null, added)));
        ReflectionHelpers.callInstanceMethod(session, "startPrinterDiscovery",
                ClassParameter.from(List.class, Collections.emptyList()));
        PrinterInfo printer = session.getPrinters().get(0);
        assertEquals("热敏打印", printer.getName());
        assertEquals(1, added.size());

        // The paper setting is written before tracking starts so that the capabilities built then
        // use it. 80 mm is 80 / 25.4 ≈ 3.1496 in, which gives the 3150 mil media width.
        ACache.get().put("paper", "80");
        ReflectionHelpers.callInstanceMethod(session, "startPrinterStateTracking",
                ClassParameter.from(android.print.PrinterId.class, printer.getId()));
        PrinterCapabilitiesInfo caps = session.getPrinters().get(0).getCapabilities();
        assertEquals(3150, caps.getMediaSizes().get(0).getWidthMils());
        // Two resolutions are offered: 203 dpi first and 300 dpi second.
        assertEquals(203, caps.getResolutions().get(0).getHorizontalDpi());
        assertEquals(300, caps.getResolutions().get(1).getHorizontalDpi());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caps.getColorModes());

        // With a pixel width set, the media width follows the pixels rather than the paper: 2283
        // mils is 58 mm (58 / 25.4 ≈ 2.283 in), even though the paper setting is still 80.
        ACache.get().put("printWidthPx", "384");
        session.onStartPrinterStateTracking(printer.getId());
        // One update comes from discovery and one from each of the two tracking starts.
        assertEquals(3, added.size());
        assertEquals(2283, session.getPrinters().get(0).getCapabilities().getMediaSizes().get(0).getWidthMils());
    }

    @Test
    public void queuedPdfJobIsPrintedPageByPageAndCompleted() throws Exception {
        List<Object> states = new ArrayList<>();
        // TestPdf writes a two-page document to the cache folder, and the job receives its bytes
        // through the spooler proxy.
        service.onPrintJobQueued(queuedJob(TestPdf.write(new File(app.getCacheDir(), "two.pdf"), 2), states));
        // Only STARTED is set synchronously; the pages are rendered and sent on the print
        // executor.
        assertEquals("the main thread does not wait for the pages", List.of(PrintJobInfo.STATE_STARTED), states);

        awaitPrinting();
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_COMPLETED), states);
        assertEquals("the job's PDF copy is deleted", 0, jobCopies().length);
        byte[] out = printer.bytes();
        // The second page header is searched for in the bytes after the first header's first byte,
        // so the first header cannot match again; second is an offset into that tail and is above
        // zero only when another header exists.
        int second = indexOf(java.util.Arrays.copyOfRange(out, indexOf(out, PAGE_384) + 1, out.length), PAGE_384);
        assertTrue("two pages", second > 0);
        int warning = indexOf(out, WARNING);
        assertTrue("unlicensed warning after the pages", warning > second);
        // After the warning image the job ends with a carriage return and a run of line feeds.
        assertTrue(indexOf(out, "\r\n\n\n\n\n\n\n\n\n\n\n".getBytes(StandardCharsets.US_ASCII)) > warning);
    }

    @Test
    public void jobFailsWithoutPrinterAndCancelRequestCancels() throws Exception {
        // With no bonded device the job still starts, then fails when no printer can be reached.
        TestPrinter.unbond();
        List<Object> states = new ArrayList<>();
        service.onPrintJobQueued(queuedJob(TestPdf.write(new File(app.getCacheDir(), "one.pdf"), 1), states));
        awaitPrinting();
        assertEquals(List.of(PrintJobInfo.STATE_STARTED, PrintJobInfo.STATE_FAILED), states);
        // The job's PDF copy is removed after a failure as well.
        assertEquals(0, jobCopies().length);

        states.clear();
        // Cancelling a job that never started reports only CANCELED.
        service.onRequestCancelPrintJob(queuedJob(new File(app.getCacheDir(), "one.pdf"), states));
        assertEquals(List.of(PrintJobInfo.STATE_CANCELED), states);
    }

    @Test
    public void pdfBroadcastPrintsSharedFilesAndRefusesPrivateOrMissingOnes() throws Exception {
        service.onConnected();
        // App-specific external storage counts as shared here, while the files folder used below
        // counts as private.
        File shared = TestPdf.write(new File(app.getExternalFilesDir(null), "shared.pdf"), 1);
        broadcastPdf(shared.getPath());
        // Until PERMISSION_PRINT_PDF is granted, the broadcast prints nothing.
        assertEquals("a sender without the permission is refused", 0, printer.bytes().length);

        shadowOf(app).grantPermissions(MyPrintService.PERMISSION_PRINT_PDF);
        broadcastPdf(TestPdf.write(new File(app.getFilesDir(), "private.pdf"), 1).getPath());
        broadcastPdf(new File(app.getExternalFilesDir(null), "missing.pdf").getPath());
        // bytes() removes what it reads, so this read sees only the output of the private-file and
        // missing-file broadcasts, and there is none.
        assertEquals(0, printer.bytes().length);

        // The same shared file now prints because the permission is held.
        broadcastPdf(shared.getPath());
        byte[] out = printer.bytes();
        assertTrue(indexOf(out, PAGE_384) >= 0);
        assertTrue(indexOf(out, WARNING) > 0);
    }

    @Test
    public void labelModeSendsTsplAtThePaperWidth() throws Exception {
        service.onConnected();
        shadowOf(app).grantPermissions(MyPrintService.PERMISSION_PRINT_PDF);
        File pdf = TestPdf.write(new File(app.getExternalFilesDir(null), "label.pdf"), 1);
        // isLabel switches the output from ESC/POS raster to TSPL text commands.
        ACache.get().put("isLabel", "true");
        // At 576 dots wide the SIZE line reads 80 mm, and BITMAP's width field counts bytes: 576 /
        // 8 = 72.
        ACache.get().put("printWidthPx", "576");
        broadcastPdf(pdf.getPath());
        String out = new String(printer.bytes(), StandardCharsets.ISO_8859_1);
        assertTrue(out, out.startsWith("SIZE 80 mm,"));
        assertTrue(out.contains("BITMAP 0,0,72,"));

        // With an empty pixel width the paper setting decides: 58 mm gives 48 bytes, which is 384
        // dots.
        ACache.get().put("printWidthPx", "");
        ACache.get().put("paper", "58");
        broadcastPdf(pdf.getPath());
        // Only the second job's bytes are read, because the first read drained them.
        out = new String(printer.bytes(), StandardCharsets.ISO_8859_1);
        assertTrue(out, out.startsWith("SIZE 58 mm,"));
        assertTrue(out.contains("BITMAP 0,0,48,"));
    }

    /** A print dialog window: AccessibilityNodeInfo's own search needs a live window, so this one searches its nodes. */
    static class DialogRoot extends AccessibilityNodeInfo {
        /**
         * Holds every node added, including children of other nodes, so a text search covers the
         * whole tree.
         */
        final List<AccessibilityNodeInfo> nodes = new ArrayList<>();

        AccessibilityNodeInfo add(AccessibilityNodeInfo parent, String text, boolean clickable) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(text);
            node.setClickable(clickable);
            // Robolectric's shadow links the node under parent; the root passes itself as the
            // parent for its top-level nodes.
            shadowOf(parent).addChild(node);
            nodes.add(node);
            return node;
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (AccessibilityNodeInfo node : nodes) {
                // Case-insensitive substring match that skips nodes without text; 打印 is also a
                // substring of the label 热敏打印, so a search for it returns both the button and that
                // label.
                if (node.getText() != null && node.getText().toString().toLowerCase().contains(text.toLowerCase())) {
                    found.add(node);
                }
            }
            return found;
        }
    }

    @Test
    public void autoPrintSelectsThePrinterAndClicksPrintInThePrintDialogOnly() {
        AutoPrintAccessibilityService a11y = Robolectric.setupService(AutoPrintAccessibilityService.class);
        // the spooler's dialog in Chinese: its 打印 button comes before the printer list
        DialogRoot root = new DialogRoot();
        // The printer label node is not clickable, and its clickable parent row is the node
        // expected to be clicked.
        AccessibilityNodeInfo printButton = root.add(root, "打印", true);
        AccessibilityNodeInfo printerRow = root.add(root, null, true);
        root.add(printerRow, "热敏打印", false);
        shadowOf(a11y).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);

        event.setPackageName("com.example.other");
        // Events from any package other than the print spooler leave the dialog untouched.
        a11y.onAccessibilityEvent(event);
        assertTrue(shadowOf(printButton).getPerformedActions().isEmpty());

        event.setPackageName("com.android.printspooler");
        a11y.onAccessibilityEvent(event);
        // The printer row and the print button are each clicked exactly once.
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(printerRow).getPerformedActions());
        assertEquals(List.of(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(printButton).getPerformedActions());

        // the accessibility settings keep the service's full component name
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, AutoPrintAccessibilityService.class).flattenToString());
        assertTrue(AutoPrintAccessibilityService.isEnabled(app));
    }

    @Test
    public void advancedPrintOptionsShowsItsLayout() {
        AdvancedPrintOptionsActivity activity = Robolectric.buildActivity(AdvancedPrintOptionsActivity.class).setup().get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        // The activity's content root holds a LinearLayout as its first child, the top of its
        // layout.
        assertEquals(android.widget.LinearLayout.class, content.getChildAt(0).getClass());
    }
}
