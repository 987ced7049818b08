/*
 * Android print service that hands PDFs to PdfPrintHelper for printing after initialising the
 * library's PrintManager. Two paths feed one single-thread executor: system print jobs, which
 * onPrintJobQueued first copies to a job_<id>.pdf file in the app's files directory, and
 * ACTION_PRINT_PDF broadcasts from holders of PERMISSION_PRINT_PDF, which name a PDF path
 * directly. Printing runs off the main thread, and job state changes are posted back to it through
 * mainHandler. onConnected sets up the receiver; onDestroy unregisters it and shuts down the
 * executor.
 */
package com.renrolio.printerservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;

import com.renrolio.printerlibrary.print.PrintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyPrintService extends PrintService {

    private static final String TAG = "MyPrintService";

    private BroadcastReceiver printPdfReceiver;
    /** PDFs are rendered and printed here, one at a time, so the main thread never waits for a page. */
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final String ACTION_PRINT_PDF = "com.renrolio.printerservice.action.PRINT_PDF";
    public static final String EXTRA_PDF_PATH   = "pdf_path";
    /** Only apps that the user has granted this permission may send ACTION_PRINT_PDF. */
    public static final String PERMISSION_PRINT_PDF = "com.renrolio.printerservice.permission.PRINT_PDF";

    @Override
    public void onConnected() {
        super.onConnected();
        try {
            PrintManager.get().init();
            Log.d(TAG, "onConnected(): PrintManager.init OK");
        } catch (Throwable t) {
            Log.e(TAG, "onConnected(): PrintManager.init FAILED", t);
            // 别 throw，避免服务启动时直接崩
        }
        // The null check keeps a repeated onConnected from registering a second receiver.
        if (printPdfReceiver == null) {
            printPdfReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String path = intent.getStringExtra(EXTRA_PDF_PATH);
                    Log.d(TAG, "Received PRINT_PDF broadcast, path=" + path);
                    if (path == null || path.isEmpty()) return;
                    File pdf = new File(path);
                    // The path is compared in canonical form, so a path reaching the app's own
                    // data directory through ".." or a link is refused as well as a direct one.
                    if (isInPrivateDataDir(pdf)) {
                        Log.e(TAG, "PDF path not allowed: " + path);
                        return;
                    }
                    if (!pdf.exists()) {
                        Log.e(TAG, "PDF file not found: " + path);
                        return;
                    }
                    // The broadcast file is printed in place and never deleted, unlike the job
                    // copies below.
                    printExecutor.execute(() -> {
                        boolean ok = PdfPrintHelper.printPdf(pdf, getResources(), R.drawable.printtest);
                        Log.d(TAG, "Broadcast printPdf result=" + ok);
                    });
                }
            };
            IntentFilter filter = new IntentFilter(ACTION_PRINT_PDF);
            // Passing the permission makes the system deliver only broadcasts whose sender holds
            // PERMISSION_PRINT_PDF.
            registerReceiver(printPdfReceiver, filter, PERMISSION_PRINT_PDF, null);
            Log.d(TAG, "printPdfReceiver registered");
        }
    }

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        Log.d(TAG, "onCreatePrinterDiscoverySession()");
        // Init runs again here with any error ignored, so the discovery session is created either
        // way.
        try {
            // 再兜底初始化一次
            PrintManager.get().init();
        } catch (Throwable ignored) {}
        return new MyPrintDiscoverySession(this);
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob printJob) {
        Log.d(TAG, "onRequestCancelPrintJob(): " + safeJobId(printJob));
        try {
            printJob.cancel();
        } catch (Throwable t) {
            Log.e(TAG, "cancel job error", t);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (printPdfReceiver != null) {
            try { unregisterReceiver(printPdfReceiver); } catch (Throwable ignored) {}
            printPdfReceiver = null;
        }
        // shutdown refuses new tasks but lets prints already queued run to the end.
        printExecutor.shutdown();
    }

    @Override
    protected void onPrintJobQueued(PrintJob printJob) {
        final String jobId = safeJobId(printJob);
        Log.d(TAG, "onPrintJobQueued(): " + jobId);

        try {
            // 1) 排队中的任务先 start
            if (printJob.isQueued()) {
                // A job has to be started before it can be completed or failed.
                printJob.start();
            }

            // 2) 已取消则直接 cancel 并返回
            if (printJob.isCancelled()) {
                printJob.cancel();
                return;
            }

            PrintDocument doc = printJob.getDocument();
            if (doc == null || doc.getData() == null) {
                printJob.fail("PrintDocument is null");
                return;
            }

            // The name comes from the job id, so a leftover file with the same id is removed
            // before copying.
            File outPdf = new File(getFilesDir(), "job_" + jobId + ".pdf");
            if (outPdf.exists()) outPdf.delete();

            saveJobPdfToFile(doc, outPdf);

            // A missing or empty copy means no document data came through; the job fails without
            // printing.
            if (!outPdf.exists() || outPdf.length() <= 0) {
                outPdf.delete();
                printJob.fail("PDF file invalid");
                return;
            }

            // Checked again because copying takes time and the job can be cancelled meanwhile.
            if (printJob.isCancelled()) {
                outPdf.delete();
                printJob.cancel();
                return;
            }

            // The job's PDF copy is deleted once printed; PrintJob itself is only used on the main thread.
            printExecutor.execute(() -> {
                // Runs after any print queued earlier from either path, since the executor has one
                // thread; the copy is deleted whatever the result.
                boolean ok = PdfPrintHelper.printPdf(outPdf, getResources(), R.drawable.printtest);
                outPdf.delete();
                mainHandler.post(() -> {
                    // A cancel during printing wins over the result: the job is cancelled even if
                    // printing succeeded.
                    if (printJob.isCancelled()) {
                        printJob.cancel();
                        return;
                    }

                    if (ok) printJob.complete();
                    else printJob.fail("Print failed");
                });
            });

        } catch (Throwable t) {
            Log.e(TAG, "onPrintJobQueued fatal: " + jobId, t);
            try {
                // A null exception message becomes the text "null" here.
                printJob.fail("" + t.getMessage());
            } catch (Throwable ignored) {}
        }
    }

    /** 将打印文档数据复制到文件 */
    private void saveJobPdfToFile(PrintDocument printDocument, File file) throws IOException {
        // The input stream owns the document's file descriptor and closes it along with the output
        // file; bytes are copied in 8 KB chunks until read reports the end of the stream.
        try (FileInputStream input = new ParcelFileDescriptor.AutoCloseInputStream(printDocument.getData());
             FileOutputStream output = new FileOutputStream(file, false)) {

            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) > 0) {
                output.write(buffer, 0, len);
            }
            output.flush();
        }
    }

    /** 判断文件是否位于本应用的私有数据目录内 */
    private boolean isInPrivateDataDir(File file) {
        try {
            String target = file.getCanonicalPath();
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            // The separator suffix keeps a sibling directory from matching; with a base of
            // /data/x, /data/x2/a.pdf counts as outside while /data/x/a.pdf counts as inside.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as private, so the receiver refuses it.
            return true;
        }
    }

    private static String safeJobId(PrintJob job) {
        try {
            // Used for log text and the job file name; gives "null" for a missing job or id and
            // "unknown" if reading the id throws.
            if (job == null || job.getId() == null) return "null";
            // PrintJobId 实现了 toString
            return job.getId().toString();
        } catch (Throwable t) {
            return "unknown";
        }
    }

}
