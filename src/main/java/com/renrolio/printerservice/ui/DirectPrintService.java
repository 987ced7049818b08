package com.renrolio.printerservice.ui;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.renrolio.library.util.LicenseUtils;
import com.renrolio.printerlibrary.print.PrintInfo;
import com.renrolio.printerlibrary.print.PrintManager;
import com.renrolio.printerlibrary.util.BarCodeUtil;
import com.renrolio.printerservice.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IntentService queues intents and calls onHandleIntent for them one at a time on a single worker
 * thread. That is why the blocking download, the bitmap rendering and the PrintManager calls below
 * can run directly in the handlers without their own threads.
 */
public class DirectPrintService extends IntentService {
    private static final String TAG = "DirectPrintService";
    /**
     * The channel id is registered on Android O and later before the foreground notification that
     * uses it is built; the notification id is the fixed one passed to startForeground.
     */
    private static final String CHANNEL_ID = "print_service_channel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Centred text line appended after the printed content whenever isAuthenticated returns false,
     * so unlicensed prints still come out but carry this marker.
     */
    private static final String TEST_MODE_TEXT = "\u5f53\u524d\u4e3a\u6d4b\u8bd5\u6a21\u5f0f\n";
    /**
     * Millimetres removed from the label height before table rows are fitted vertically. Only
     * labels taller than this lose the margin; see printableHeightMm in renderTableFromJson.
     */
    private static final float TABLE_BOTTOM_SAFE_MM = 3.0f;

    public DirectPrintService() {
        super("DirectPrintService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is moved to the foreground as soon as it is created, before any intent is
        // handled, so the foreground notification already exists when onHandleIntent starts
        // printing.
        startForegroundNotification();
    }

    private void startForegroundNotification() {
        // Notification channels exist only from API 26; on older versions the builder's channel id
        // is ignored and the notification is posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "\u6253\u5370\u670d\u52a1",
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("\u540e\u53f0\u6253\u5370\u670d\u52a1");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("\u6253\u5370\u670d\u52a1")
            .setContentText("\u6b63\u5728\u5904\u7406\u6253\u5370\u4efb\u52a1...")
            .setSmallIcon(R.drawable.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();
        // The same notification id is reused on every creation, so a restarted service replaces
        // its old notification instead of adding a second one.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Any exception thrown by the license check is treated as unlicensed. The callers still print;
     * they only add TEST_MODE_TEXT, so a failed check never blocks a job.
     */
    private boolean isAuthenticated() {
        try {
            return LicenseUtils.get().isLicenseOK();
        } catch (Exception e) {
            Log.e(TAG, "check auth error", e);
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can deliver a null intent, for example after a restart, and there is
        // nothing to print then.
        if (intent == null) return;
        Uri uri = intent.getData();
        Log.d(TAG, "onHandleIntent data=" + uri);
        // PrintManager is initialised on every intent, before any handler runs, because every
        // print path below goes through PrintManager.get().
        PrintManager.get().init();

        try {
            // Only the printer and rawbtprint schemes are handled; any other scheme, or a URI with
            // no data, is logged and dropped without a toast. Exceptions that escape a handler end
            // here and are reported as a print failure.
            if (uri != null && "printer".equals(uri.getScheme())) {
                handlePrinterScheme(uri);
            } else if (uri != null && "rawbtprint".equals(uri.getScheme())) {
                handleRawBtPrint(uri);
            }
        } catch (Exception e) {
            Log.e(TAG, "Print error", e);
            showToast("\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    private void handlePrinterScheme(Uri uri) {
        Log.d(TAG, "handlePrinterScheme: " + uri);

        String host = uri.getHost();
        if (!"print".equals(host)) {
            Log.w(TAG, "Unknown host: " + host);
            return;
        }

        String path = uri.getPath();
        Log.d(TAG, "handlePrinterScheme path: " + path);

        if ("/label".equals(path)) {
            handleLabelPrint(uri);
            return;
        }
        if ("/ticket".equals(path)) {
            handleTicketPrint(uri);
            return;
        }
        if ("/price_ticket".equals(path)) {
            handlePriceTicketPrint(uri);
            return;
        }
        if ("/table".equals(path)) {
            handleTablePrint(uri);
            return;
        }

        // The json parameter wins over every other query parameter, so a URI that carries both
        // json and text prints only the JSON layout.
        String json = uri.getQueryParameter("json");
        if (json != null && !json.isEmpty()) {
            Log.d(TAG, "JSON parameter: " + json);
            handleJsonPrint(json);
            return;
        }

        // labelMode is read here and used only by the text branch; the QR, barcode, base64 and raw
        // branches ignore it.
        boolean labelMode = parseBooleanParam(uri, "labelMode", false);
        String text = uri.getQueryParameter("text");
        if (text != null && !text.isEmpty()) {
            printText(text, labelMode);
            return;
        }

        String qrcode = uri.getQueryParameter("qrcode");
        if (qrcode != null && !qrcode.isEmpty()) {
            printQRCode(qrcode);
            return;
        }

        String barcode = uri.getQueryParameter("barcode");
        if (barcode != null && !barcode.isEmpty()) {
            printBarcode(barcode);
            return;
        }

        String base64 = uri.getQueryParameter("base64");
        if (base64 != null && !base64.isEmpty()) {
            printBase64Image(base64);
            return;
        }

        // Raw data is the last fallback. If no recognised parameter is present at all, nothing is
        // printed and no toast is shown.
        String raw = uri.getQueryParameter("raw");
        if (raw != null && !raw.isEmpty()) {
            printRaw(raw);
        }
    }

    /**
     * Only the text query parameter is read for this scheme, and it is always printed with label
     * mode off.
     */
    private void handleRawBtPrint(Uri uri) {
        String text = uri.getQueryParameter("text");
        if (text != null && !text.isEmpty()) {
            printText(text, false);
        }
    }

    /**
     * Builds one job list from a JSON object and prints it in a single PrintManager call. With an
     * items array each entry becomes one or more print items; without it the top-level text,
     * qrcode, barcode and base64 fields are used directly. Any parse error stops the whole job
     * before print is called, so a bad item means nothing is printed.
     */
    private void handleJsonPrint(String jsonStr) {
        Log.d(TAG, "handleJsonPrint: " + jsonStr);
        try {
            JSONObject obj = new JSONObject(jsonStr);
            List<PrintInfo> printList = new ArrayList<>();
            boolean labelEnable = obj.optBoolean("labelEnable", false);
            // copies is applied only to table items, which repeat their rendered bitmap; items
            // handled by addPrintItem and the top-level fields are added once.
            int copies = obj.optInt("copies", 1);
            // Number of blank lines fed after the content, default three. Zero or a negative value
            // adds no feed.
            int feed = obj.optInt("feed", 3);
            float labelWidthMm = (float) obj.optDouble("labelWidthMm", 0);
            float labelHeightMm = (float) obj.optDouble("labelHeightMm", 0);

            boolean authed = isAuthenticated();

            if (obj.has("items")) {
                JSONArray items = obj.optJSONArray("items");
                if (items != null) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if ("table".equals(item.optString("type", ""))) {
                            // A table item inherits the top-level label size only when it has no
                            // size of its own and the top-level value is positive. The table
                            // renderer then uses that size to compute its millimetre-to-pixel
                            // scale.
                            if (!item.has("labelWidthMm") && labelWidthMm > 0) {
                                item.put("labelWidthMm", labelWidthMm);
                            }
                            if (!item.has("labelHeightMm") && labelHeightMm > 0) {
                                item.put("labelHeightMm", labelHeightMm);
                            }
                            // Table items are rendered from a string copy of the item, which now
                            // includes any inherited label size. A null bitmap means the render
                            // failed, and that table is skipped silently.
                            android.graphics.Bitmap bmp = renderTableFromJson(item.toString());
                            if (bmp != null) {
                                for (int c = 0; c < copies; c++) {
                                    printList.add(new PrintInfo().image().build(bmp));
                                }
                            }
                        } else {
                            // A non-table entry may carry several content keys at once;
                            // addPrintItem appends one PrintInfo per key it finds.
                            addPrintItem(printList, item);
                        }
                    }
                }
            } else {
                // Without items, each top-level field adds at most one entry, in the order text,
                // QR code, barcode, image. QR codes are generated at 384 pixels and barcodes at
                // 384 by 80.
                if (obj.has("text")) {
                    printList.add(new PrintInfo().text().build(obj.getString("text") + "\n"));
                }
                if (obj.has("qrcode")) {
                    android.graphics.Bitmap qr = BarCodeUtil.createQrCode(obj.getString("qrcode"), 384);
                    if (qr != null) printList.add(new PrintInfo().image().build(qr));
                }
                if (obj.has("barcode")) {
                    android.graphics.Bitmap bc = BarCodeUtil.createBarCode(obj.getString("barcode"), 384, 80);
                    if (bc != null) printList.add(new PrintInfo().image().build(bc));
                }
                if (obj.has("base64")) {
                    android.graphics.Bitmap bmp = decodeBase64Image(obj.getString("base64"));
                    if (bmp != null) printList.add(new PrintInfo().image().build(bmp));
                }
            }

            // The test-mode line goes after all content but before the feed, so it is printed with
            // the job rather than after the paper advance.
            if (!authed) printList.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
            if (feed > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < feed; i++) sb.append("\n");
                printList.add(new PrintInfo().text().build(sb.toString()));
            }

            // A final empty text entry carries the labelEnable flag for the job; the content
            // entries above are built without it.
            printList.add(new PrintInfo().text().labelEnable(labelEnable).build(""));
            PrintManager.get().print(printList);
            showToast("\u6253\u5370\u5b8c\u6210");

        } catch (Exception e) {
            Log.e(TAG, "JSON print error", e);
            showToast("JSON\u89e3\u6790\u9519\u8bef: " + e.getMessage());
        }
    }

    /**
     * Appends entries for one item in the fixed order text, qrcode, barcode, base64, url, path.
     * Each key present adds its own entry, and images that fail to load or generate are skipped
     * without error. JSON access errors propagate to handleJsonPrint, which then abandons the
     * whole job.
     */
    private void addPrintItem(List<PrintInfo> list, JSONObject item) throws Exception {
        Log.d(TAG, "addPrintItem: " + item.toString());
        // align and size are read as strings and mapped by name. A numeric size such as 2 is read
        // back by org.json as the string "2", which matches no name and gives the default 3.
        int align = item.has("align") ? getAlignValue(item.getString("align")) : 0;
        int size = item.has("size") ? getSizeValue(item.getString("size")) : 3;
        // bold must be present and true; a missing key or a non-boolean value leaves the text
        // regular.
        boolean bold = item.has("bold") && item.optBoolean("bold", false);

        if (item.has("text")) {
            String text = item.getString("text");
            list.add(new PrintInfo().text().align(align).size(size).bold(bold).build(text));
        }
        if (item.has("qrcode")) {
            // The QR size comes from size, then height, then 384, read as integers. A size given
            // as a name such as "large" is not numeric, so height or 384 is used instead. Any
            // value below 64 is replaced by 384. For example, size 50 becomes 384.
            int qrSize = item.optInt("size", item.optInt("height", 384));
            if (qrSize < 64) qrSize = 384;
            android.graphics.Bitmap qr = BarCodeUtil.createQrCode(item.getString("qrcode"), qrSize);
            if (qr != null) list.add(new PrintInfo().image().build(qr));
        }
        if (item.has("barcode")) {
            // Barcode height defaults to 80 and is raised to at least 30; the width is always 384.
            int bcHeight = item.optInt("height", 80);
            if (bcHeight < 30) bcHeight = 30;
            android.graphics.Bitmap bc = BarCodeUtil.createBarCode(item.getString("barcode"), 384, bcHeight);
            if (bc != null) list.add(new PrintInfo().image().build(bc));
        }
        if (item.has("base64")) {
            android.graphics.Bitmap bmp = decodeBase64Image(item.getString("base64"));
            if (bmp != null) list.add(new PrintInfo().image().build(bmp));
        }
        // The download blocks the worker thread for up to the timeouts set in downloadImage.
        if (item.has("url")) {
            android.graphics.Bitmap bmp = downloadImage(item.getString("url"));
            if (bmp != null) list.add(new PrintInfo().image().build(bmp));
        }
        if (item.has("path")) {
            android.graphics.Bitmap bmp = loadLocalImage(item.getString("path"));
            if (bmp != null) list.add(new PrintInfo().image().build(bmp));
        }
    }

    /**
     * Maps an alignment name, case-insensitively, to the alignment code used by PrintInfo: center
     * is 1, right is 2, and anything else, including left or an unknown name, is 0.
     */
    private int getAlignValue(String align) {
        switch (align.toLowerCase()) {
            case "center": return 1;
            case "right": return 2;
            default: return 0;
        }
    }

    /**
     * Maps a size name, case-insensitively, to the size code passed to PrintInfo.size. Some names
     * share a code: large and double both give 5, xmiddle and double_width give 4, super and
     * double_both give 7. Unknown names give 3, the same value addPrintItem uses when size is
     * absent.
     */
    private int getSizeValue(String size) {
        switch (size.toLowerCase()) {
            case "small": return 1;
            case "xsmall": return 2;
            case "large": return 5;
            case "xlarge": return 6;
            case "xmiddle": return 4;
            case "xsuper": return 8;
            case "double": return 5;
            case "double_width": return 4;
            case "double_height": return 80;
            case "double_both": return 7;
            case "super": return 7;
            default: return 3;
        }
    }

    /**
     * Returns null on any failure: invalid Base64 makes Base64.decode throw, which is caught here,
     * and bytes that are not an image make decodeByteArray return null.
     */
    private android.graphics.Bitmap decodeBase64Image(String base64Str) {
        try {
            byte[] data;
            // Everything up to and including the first comma is dropped, so a data URI such as
            // data:image/png;base64,AAAA decodes only AAAA. A plain Base64 string has no comma and
            // is used whole.
            String imageData = base64Str.contains(",") ? base64Str.substring(base64Str.indexOf(",") + 1) : base64Str;
            data = Base64.decode(imageData, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            Log.e(TAG, "decodeBase64Image error", e);
            return null;
        }
    }

    /**
     * The labelMode flag is set on the text entry itself, and the test-mode line follows it when
     * unlicensed. Failures are caught here, so the outer handler's toast is not shown for them.
     */
    private void printText(String text, boolean labelMode) {
        try {
            boolean authed = isAuthenticated();
            List<PrintInfo> list = new ArrayList<>();
            list.add(new PrintInfo().text().labelEnable(labelMode).build(text));
            if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
            PrintManager.get().print(list);
            showToast("\u6253\u5370\u6210\u529f");
        } catch (Exception e) {
            Log.e(TAG, "printText error", e);
            showToast("\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * The QR code is generated at 384 pixels. If generation returns null, nothing is printed and
     * no toast appears.
     */
    private void printQRCode(String content) {
        try {
            boolean authed = isAuthenticated();
            android.graphics.Bitmap qr = BarCodeUtil.createQrCode(content, 384);
            if (qr != null) {
                List<PrintInfo> list = new ArrayList<>();
                list.add(new PrintInfo().image().build(qr));
                if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
                PrintManager.get().print(list);
                showToast("\u4e8c\u7ef4\u7801\u6253\u5370\u6210\u529f");
            }
        } catch (Exception e) {
            Log.e(TAG, "printQRCode error", e);
            showToast("\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * The barcode is generated at 384 by 80 pixels. A null result from generation prints nothing
     * and shows no toast.
     */
    private void printBarcode(String content) {
        try {
            boolean authed = isAuthenticated();
            android.graphics.Bitmap bc = BarCodeUtil.createBarCode(content, 384, 80);
            if (bc != null) {
                List<PrintInfo> list = new ArrayList<>();
                list.add(new PrintInfo().image().build(bc));
                if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
                PrintManager.get().print(list);
                showToast("\u6761\u5f62\u7801\u6253\u5370\u6210\u529f");
            }
        } catch (Exception e) {
            Log.e(TAG, "printBarcode error", e);
            showToast("\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Unlike the other handlers, this one calls PrintManager twice, printImage and then printText,
     * instead of passing one list. An image that fails to decode prints nothing and shows no
     * toast.
     */
    private void printBase64Image(String base64) {
        try {
            android.graphics.Bitmap bmp = decodeBase64Image(base64);
            if (bmp != null) {
                boolean authed = isAuthenticated();
                PrintManager.get().printImage(bmp, false, 0);
                if (!authed) PrintManager.get().printText(TEST_MODE_TEXT);
                showToast("\u56fe\u7247\u6253\u5370\u6210\u529f");
            }
        } catch (Exception e) {
            Log.e(TAG, "printBase64Image error", e);
            showToast("\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Turns a hex string into bytes and sends them unchanged with printByte. No test-mode line is
     * added, and nothing is sent for odd-length or non-hex input.
     */
    private void printRaw(String hexData) {
        try {
            // Whitespace is removed and letters upper-cased before validation, so "0a ff" and
            // "0AFF" both become 0AFF and are sent as the two bytes 0x0A and 0xFF.
            String clean = hexData.replaceAll("\\s", "").toUpperCase();
            int len = clean.length();
            // Invalid input returns silently with no toast. A value made only of whitespace
            // becomes an empty string, which passes both checks and sends an empty byte array.
            if (len % 2 != 0 || !clean.matches("[0-9A-F]*")) return;
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Each pair of hex digits forms one byte: the first digit is the high nibble and
                // the second the low nibble. The check above guarantees that Character.digit
                // returns 0 to 15 here.
                data[i / 2] = (byte) ((Character.digit(clean.charAt(i), 16) << 4)
                        + Character.digit(clean.charAt(i + 1), 16));
            }
            PrintManager.get().printByte(data);
            showToast("\u6307\u4ee4\u53d1\u9001\u6210\u529f");
        } catch (Exception e) {
            Log.e(TAG, "printRaw error", e);
            showToast("\u53d1\u9001\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Handlers run on the IntentService worker thread, which has no Looper, so the toast is posted
     * to the main looper to be created and shown there.
     */
    private void showToast(String msg) {
        new Handler(Looper.getMainLooper()).post(() ->
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

    // ========== 标签打印 ==========

    private void handleLabelPrint(Uri uri) {
        // For each copy it adds a centred bold size-5 title, a 384-by-80 barcode, a 200-pixel QR
        // code and three blank lines, each part only when its parameter is non-empty. A copies
        // value of zero or less adds no content, but the test-mode line and the final newline are
        // still printed.
        Log.d(TAG, "handleLabelPrint: " + uri);
        try {
            String title = uri.getQueryParameter("title");
            String barcode = uri.getQueryParameter("barcode");
            String qrcode = uri.getQueryParameter("qrcode");
            int copies = parseIntParam(uri, "copies", 1);

            boolean authed = isAuthenticated();
            List<PrintInfo> list = new ArrayList<>();

            for (int i = 0; i < copies; i++) {
                if (title != null && !title.isEmpty()) {
                    list.add(new PrintInfo().text().align(1).size(5).bold(true).build(title + "\n"));
                }
                if (barcode != null && !barcode.isEmpty()) {
                    android.graphics.Bitmap bc = BarCodeUtil.createBarCode(barcode, 384, 80);
                    if (bc != null) list.add(new PrintInfo().image().build(bc));
                }
                if (qrcode != null && !qrcode.isEmpty()) {
                    android.graphics.Bitmap qr = BarCodeUtil.createQrCode(qrcode, 200);
                    if (qr != null) list.add(new PrintInfo().image().build(qr));
                }
                list.add(new PrintInfo().text().build("\n\n\n"));
            }

            if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
            list.add(new PrintInfo().text().build("\n"));

            PrintManager.get().print(list);
            showToast("\u6807\u7b7e\u6253\u5370\u5b8c\u6210");
        } catch (Exception e) {
            Log.e(TAG, "handleLabelPrint error", e);
            showToast("\u6807\u7b7e\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * content is printed as given, with no newline appended, followed by two centred blank lines
     * for each copy. labelMode defaults to true here and only adds one extra newline at the end.
     */
    private void handleTicketPrint(Uri uri) {
        Log.d(TAG, "handleTicketPrint: " + uri);
        try {
            String content = uri.getQueryParameter("content");
            int copies = parseIntParam(uri, "copies", 1);
            boolean labelMode = parseBooleanParam(uri, "labelMode", true);

            // An empty ticket is rejected with a toast before the license check and before
            // anything is sent to the printer.
            if (content == null || content.isEmpty()) {
                showToast("\u5c0f\u7968\u5185\u5bb9\u4e3a\u7a7a");
                return;
            }

            boolean authed = isAuthenticated();
            List<PrintInfo> list = new ArrayList<>();

            for (int i = 0; i < copies; i++) {
                list.add(new PrintInfo().text().build(content));
                list.add(new PrintInfo().text().align(1).build("\n\n"));
            }

            if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
            if (labelMode) list.add(new PrintInfo().text().build("\n"));

            PrintManager.get().print(list);
            showToast("\u5c0f\u7968\u6253\u5370\u5b8c\u6210");
        } catch (Exception e) {
            Log.e(TAG, "handleTicketPrint error", e);
            showToast("\u5c0f\u7968\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Prints price labels around a required barcode. For each copy it adds the optional top text
     * (size 2), goods name (size 3) and bold price (size 80), all centred, then the barcode image,
     * its digits as text and eight blank lines. The tail after all copies is one newline in label
     * mode and three otherwise.
     */
    private void handlePriceTicketPrint(Uri uri) {
        Log.d(TAG, "handlePriceTicketPrint: " + uri);
        try {
            String topText = uri.getQueryParameter("topText");
            String goodsName = uri.getQueryParameter("goodsName");
            String price = uri.getQueryParameter("price");
            String barcode = uri.getQueryParameter("barcode");
            int copies = parseIntParam(uri, "copies", 1);
            // The barcode height defaults to 30 and is never below 30; a requested height of 20 is
            // printed at 30.
            int barcodeHeight = parseIntParam(uri, "barcodeHeight", 30);
            if (barcodeHeight < 30) barcodeHeight = 30;
            boolean labelMode = parseBooleanParam(uri, "labelMode", true);

            if (barcode == null || barcode.isEmpty()) {
                showToast("\u6761\u7801\u5185\u5bb9\u4e3a\u7a7a");
                return;
            }

            boolean authed = isAuthenticated();
            List<PrintInfo> list = new ArrayList<>();

            for (int i = 0; i < copies; i++) {
                if (topText != null && !topText.isEmpty()) {
                    list.add(new PrintInfo().text().align(1).size(2).build(topText + "\n"));
                }
                if (goodsName != null && !goodsName.isEmpty()) {
                    list.add(new PrintInfo().text().align(1).size(3).build(goodsName + "\n"));
                }
                if (price != null && !price.isEmpty()) {
                    list.add(new PrintInfo().text().align(1).size(80).bold(true).build(price + "\n"));
                }
                // The barcode image is regenerated for every copy, even though its content and
                // size are the same each time.
                android.graphics.Bitmap bc = BarCodeUtil.createBarCode(barcode, 384, barcodeHeight);
                if (bc != null) list.add(new PrintInfo().image().build(bc));
                list.add(new PrintInfo().text().align(1).size(3).build(barcode + "\n"));
                list.add(new PrintInfo().text().build("\n\n\n\n\n\n\n\n"));
            }

            if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
            if (labelMode) {
                list.add(new PrintInfo().text().build("\n"));
            } else {
                list.add(new PrintInfo().text().build("\n\n\n"));
            }

            PrintManager.get().print(list);
            showToast("\u4ef7\u683c\u5c0f\u7968\u6253\u5370\u5b8c\u6210");
        } catch (Exception e) {
            Log.e(TAG, "handlePriceTicketPrint error", e);
            showToast("\u4ef7\u683c\u5c0f\u7968\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Returns the default when the parameter is absent, empty or not an integer. No range is
     * enforced, so negative or zero copies reach the callers' loops.
     */
    private int parseIntParam(Uri uri, String name, int defaultValue) {
        String val = uri.getQueryParameter(name);
        if (val != null && !val.isEmpty()) {
            try {
                return Integer.parseInt(val);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * The default applies only when the parameter is absent or empty. Once a value is present,
     * only "true" in any case or "1" gives true; any other value, such as yes or 2, gives false
     * rather than the default.
     */
    private boolean parseBooleanParam(Uri uri, String name, boolean defaultValue) {
        String val = uri.getQueryParameter(name);
        if (val != null && !val.isEmpty()) {
            return "true".equalsIgnoreCase(val) || "1".equals(val);
        }
        return defaultValue;
    }

    // ========== 表格打印 ==========

    private void handleTablePrint(Uri uri) {
        // Renders the table JSON once and adds the same bitmap once for each copy. labelEnable
        // defaults to true here, while the JSON print path defaults it to false. A null render is
        // reported with a toast and nothing is printed.
        Log.d(TAG, "handleTablePrint: " + uri);
        try {
            String jsonStr = uri.getQueryParameter("json");
            if (jsonStr == null || jsonStr.isEmpty()) {
                showToast("\u8868\u683c\u6570\u636e\u4e3a\u7a7a");
                return;
            }

            JSONObject tableJson = new JSONObject(jsonStr);
            int copies = tableJson.optInt("copies", 1);
            boolean labelEnable = tableJson.optBoolean("labelEnable", true);

            boolean authed = isAuthenticated();

            android.graphics.Bitmap bitmap = renderTableFromJson(jsonStr);
            if (bitmap == null) {
                showToast("\u8868\u683c\u6e32\u67d3\u5931\u8d25");
                return;
            }

            List<PrintInfo> list = new ArrayList<>();
            for (int i = 0; i < copies; i++) {
                list.add(new PrintInfo().image().build(bitmap));
            }
            if (!authed) list.add(new PrintInfo().text().align(1).build(TEST_MODE_TEXT));
            // The closing empty entry carries the labelEnable flag, in the same way as the JSON
            // print path.
            list.add(new PrintInfo().text().labelEnable(labelEnable).build(""));

            PrintManager.get().print(list);
            showToast("\u8868\u683c\u6253\u5370\u5b8c\u6210");
        } catch (Exception e) {
            Log.e(TAG, "handleTablePrint error", e);
            showToast("\u8868\u683c\u6253\u5370\u5931\u8d25: " + e.getMessage());
        }
    }

    /**
     * Draws a table described in millimetres into a bitmap 384 pixels wide. Column widths are
     * proportions of the full width, row heights are millimetres times scale, and the result is
     * trimmed vertically when borders or coloured backgrounds are present. Returns null if there
     * are no rows or if any exception occurs during layout or drawing.
     */
    private android.graphics.Bitmap renderTableFromJson(String json) {
        final int PRINT_WIDTH = 384;
        try {
            JSONObject tableJson = new JSONObject(json);

            boolean defaultBorder = tableJson.optBoolean("border", true);
            float defaultBorderWidth = (float) tableJson.optDouble("borderWidth", 0.25);
            JSONArray rows = tableJson.optJSONArray("rows");
            if (rows == null || rows.length() == 0) return null;

            // The label width is read from labelWidthMm, then widthMm, then labelWidth, with 58 as
            // the last fallback and as the replacement for any value of zero or less; the label
            // height uses the same key chain with 0 as its fallback.
            float labelWidth = (float) tableJson.optDouble("labelWidthMm",
                tableJson.optDouble("widthMm", tableJson.optDouble("labelWidth", 58)));
            if (labelWidth <= 0) labelWidth = 58;
            float labelHeight = (float) tableJson.optDouble("labelHeightMm",
                tableJson.optDouble("heightMm", tableJson.optDouble("labelHeight", 0)));
            JSONArray columns = tableJson.optJSONArray("columns");

            // widthScale is pixels per millimetre across the label. A 58 mm label gives about 6.62
            // px/mm and a 40 mm label gives 9.6 px/mm.
            float widthScale = PRINT_WIDTH / labelWidth;
            // printableHeightMm keeps a bottom margin of TABLE_BOTTOM_SAFE_MM. For example, a 30
            // mm label leaves 27 mm, while a label of 3 mm or less keeps its full height.
            float printableHeightMm = labelHeight > TABLE_BOTTOM_SAFE_MM ? labelHeight - TABLE_BOTTOM_SAFE_MM : labelHeight;
            float heightScale = 1.0f;
            float designHeightMm = calculateTableDesignHeightMm(rows);
            // The rows are fitted to the printable height only when both the label height and the
            // design height are known. The factor can be above 1, stretching short designs. For
            // example, 30 mm of rows on a 30 mm label gives 27/30 = 0.9.
            if (labelHeight > 0 && designHeightMm > 0) {
                heightScale = printableHeightMm / designHeightMm;
            }
            // scale is the vertical pixels-per-millimetre used for row heights, overlay y
            // positions and font sizes. With a 40 mm width and a 0.9 height fit, it is 9.6 × 0.9 =
            // 8.64. Horizontal sizes use column proportions and widthScale instead.
            float scale = widthScale * heightScale;

            int colCount = columns != null ? columns.length() : 0;
            float[] colWidthMm = new float[colCount];
            float colWidthTotal = 0;
            for (int i = 0; i < colCount; i++) {
                colWidthMm[i] = (float) columns.optDouble(i, 0);
                colWidthTotal += colWidthMm[i];
            }
            // Declared columns define the total width. Without them, the widest row's explicit
            // cell widths are used, or the label width when no row states widths. Every cell width
            // later becomes a fraction of this total times 384 pixels.
            float tableWidthMm = colWidthTotal > 0 ? colWidthTotal : calculateTableWidthMm(rows, labelWidth);
            if (tableWidthMm <= 0) tableWidthMm = labelWidth > 0 ? labelWidth : 50;
            // Without usable column widths, the table width itself becomes the denominator for
            // cell proportions. This keeps the divisions below from using zero.
            if (colWidthTotal <= 0) colWidthTotal = tableWidthMm;

            // The bitmap height uses the same per-row rounding as the drawing loop, so the y
            // positions added up below end exactly at the bitmap's normal-row height.
            int totalHeightPx = calculateTableHeightPx(rows, scale);

            // RGB_565 has no alpha channel, which is enough for black-and-white printing and uses
            // half the memory of ARGB_8888.
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(PRINT_WIDTH, totalHeightPx, android.graphics.Bitmap.Config.RGB_565);
            android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
            // The new bitmap is cleared to white so that undrawn areas print blank and count as
            // white when the vertical trim scans for content.
            canvas.drawColor(android.graphics.Color.WHITE);

            android.graphics.Paint borderPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            borderPaint.setStyle(android.graphics.Paint.Style.STROKE);
            borderPaint.setColor(android.graphics.Color.BLACK);

            android.graphics.Paint bgPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            bgPaint.setStyle(android.graphics.Paint.Style.FILL);

            android.graphics.Paint textPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

            // Border thickness is converted with the horizontal scale and kept to at least one
            // pixel. The default 0.25 mm on a 58 mm label is 0.25 × 6.62 ≈ 1.65, which truncates
            // to 1.
            int borderPxWidth = Math.max((int)(defaultBorderWidth * widthScale), 1);
            float y = 0;
            // The occupancy grid below uses at least three columns and at least as many as the
            // longest row or the declared columns. The extra row and column give rowSpan and
            // colSpan marks some room past the last row and column.
            int maxCols = Math.max(calculateMaxCells(rows), Math.max(colCount, 3));
            // 记录被跨行/跨列单元格占用的格子
            boolean[][] merged = new boolean[rows.length() + 1][maxCols + 1];

            // First pass: normal cells are laid out left to right in each row, with y advancing by
            // the rounded row height. Null rows are skipped without advancing y, matching
            // calculateTableHeightPx, which also skips them.
            for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.optJSONObject(r);
                if (row == null) continue;
                // Rows default to 5 mm. Each row is at least one pixel high, so a very small
                // height still takes a line.
                float rowHeightMm = (float) row.optDouble("height", 5);
                int rowHeight = Math.max(Math.round(rowHeightMm * scale), 1);
                boolean rowShowBorder = row.optBoolean("showBorder", defaultBorder);
                JSONArray cells = row.optJSONArray("cells");
                if (cells == null) {
                    y += rowHeight;
                    continue;
                }

                float x = 0;
                int colIndex = 0;
                for (int c = 0; c < cells.length(); c++) {
                    JSONObject cell = cells.optJSONObject(c);
                    // A null cell entry takes up a grid slot but does not move x, so the next cell
                    // is drawn where the null one would have started.
                    if (cell == null) { colIndex++; continue; }
                    // Slots already claimed by a rowSpan or colSpan cell from an earlier row are
                    // skipped. x moves past them only when they lie within the declared columns,
                    // so without columns the skipped slots take no width.
                    while (colIndex < maxCols && merged[r][colIndex]) {
                        if (colIndex < colCount) {
                            x += (colWidthMm[colIndex] / colWidthTotal) * PRINT_WIDTH;
                        }
                        colIndex++;
                    }

                    int colSpan = cell.optInt("colSpan", 1);
                    int rowSpan = cell.optInt("rowSpan", 1);
                    boolean isOverlay = cell.optBoolean("overlay", false);

                    // The cell width is chosen in this order: the sum of the spanned declared
                    // columns, then the cell's own widthMm or width, then its declared column,
                    // then an equal share of the row when no columns exist, and finally the label
                    // width. For example, columns [20, 30] give 20/50 × 384 = 153 pixels and 30/50
                    // × 384 = 230 pixels after truncation.
                    int cellWidth;
                    float cellWidthMm = (float) cell.optDouble("widthMm", 0);
                    if (cellWidthMm <= 0) {
                        cellWidthMm = (float) cell.optDouble("width", 0);
                    }
                    // A span is summed only over declared columns and stops at the last one. A
                    // colSpan without declared columns falls through to the single-cell cases.
                    if (colSpan > 1 && colCount > 0) {
                        float spanWidthMm = 0;
                        for (int s = 0; s < colSpan && colIndex + s < colCount; s++) {
                            spanWidthMm += colWidthMm[colIndex + s];
                        }
                        cellWidth = (int)((spanWidthMm / colWidthTotal) * PRINT_WIDTH);
                    } else if (cellWidthMm > 0) {
                        cellWidth = (int)((cellWidthMm / colWidthTotal) * PRINT_WIDTH);
                    } else if (colIndex < colCount) {
                        float widthMm = colWidthMm[colIndex];
                        cellWidth = (int)((widthMm / colWidthTotal) * PRINT_WIDTH);
                    } else if (colCount <= 0 && cells.length() > 1) {
                        cellWidth = Math.max(Math.round((float) PRINT_WIDTH / cells.length()), 1);
                    } else {
                        // Here a single cell with no width fills label width over table width.
                        // When no row gives explicit widths, these are equal and the cell spans
                        // the full 384 pixels.
                        cellWidth = Math.max((int)((labelWidth / colWidthTotal) * PRINT_WIDTH), 1);
                    }

                    // A rowSpan cell's height comes from the summed millimetres of the rows it
                    // covers, rounded once. It can therefore differ by a pixel from the sum of
                    // those rows' separately rounded heights.
                    int cellHeight = rowHeight;
                    if (rowSpan > 1) {
                        float totalHeightMmRow = rowHeightMm;
                        for (int s = 1; s < rowSpan && r + s < rows.length(); s++) {
                            totalHeightMmRow += (float) rows.optJSONObject(r + s).optDouble("height", 5);
                        }
                        cellHeight = Math.max(Math.round(totalHeightMmRow * scale), 1);
                    }

                    // The marks include the cell's own row and are clipped to the grid. Later rows
                    // use them to skip covered slots through the loop at the top of the cell loop.
                    for (int r2 = 0; r2 < rowSpan; r2++) {
                        for (int c2 = 0; c2 < colSpan; c2++) {
                            if (r + r2 < merged.length && colIndex + c2 < maxCols) {
                                merged[r + r2][colIndex + c2] = true;
                            }
                        }
                    }

                    // Overlay cells are not drawn in this pass but still claim grid slots and
                    // still advance x below, so they take up width in the normal flow.
                    if (!isOverlay) {
                        String bgColorStr = cell.optString("bgColor", "");
                        if (!bgColorStr.isEmpty()) {
                            bgPaint.setColor(parseColor(bgColorStr, android.graphics.Color.WHITE));
                            canvas.drawRect(x, y, x + cellWidth, y + cellHeight, bgPaint);
                        }

                        // A border is drawn when the row's showBorder, which defaults to the
                        // table's border setting, is true, or when the cell asks for one. The
                        // background is painted first so the border and content lie on top of it.
                        if (rowShowBorder || cell.optBoolean("border", false)) {
                            borderPaint.setStrokeWidth(borderPxWidth);
                            drawTableBorder(canvas, borderPaint, x, y, cellWidth, cellHeight, borderPxWidth);
                        }
                        drawCellContent(canvas, cell, x, y, cellWidth, cellHeight, scale, heightScale, textPaint);
                    }
                    // x moves by the cell's pixel width and colIndex by its span, so the next cell
                    // starts after every slot this one covers.
                    x += cellWidth;
                    colIndex += colSpan;
                }
                y += rowHeight;
            }

            // 覆盖层单元格在所有普通行绘制完成后按绝对坐标绘制
            for (int r = 0; r < rows.length(); r++) {
                // Second pass, run after every normal row is drawn so that overlays sit on top.
                // Overlay cells are placed by absolute xMm and yMm from the table's top-left
                // corner, ignoring their row's position.
                JSONObject row = rows.optJSONObject(r);
                if (row == null) continue;
                float rowHeightMm = (float) row.optDouble("height", 5);
                JSONArray cells = row.optJSONArray("cells");
                if (cells == null) continue;

                for (int c = 0; c < cells.length(); c++) {
                    JSONObject cell = cells.optJSONObject(c);
                    if (cell == null || !cell.optBoolean("overlay", false)) continue;

                    // x uses the horizontal pixels-per-millimetre and y uses the vertical scale,
                    // matching how column widths and row heights are converted in the first pass.
                    float overlayX = (float) cell.optDouble("xMm", 0) * widthScale;
                    float overlayY = (float) cell.optDouble("yMm", 0) * scale;
                    // An overlay without widthMm spans the whole label width. Without heightMm it
                    // takes its row's height.
                    int overlayWidth = (int)((float) cell.optDouble("widthMm", labelWidth) * widthScale);
                    float overlayHeightMm = (float) cell.optDouble("heightMm", 0);
                    int overlayHeight = overlayHeightMm > 0
                        ? Math.max(Math.round(overlayHeightMm * scale), 1)
                        : Math.max(Math.round(rowHeightMm * scale), 1);

                    String overlayBg = cell.optString("bgColor", "");
                    if (!overlayBg.isEmpty()) {
                        // Unlike normal cells, an unparsable overlay background falls back to
                        // transparent, so nothing visible is painted.
                        bgPaint.setColor(parseColor(overlayBg, android.graphics.Color.TRANSPARENT));
                        canvas.drawRect(overlayX, overlayY, overlayX + overlayWidth, overlayY + overlayHeight, bgPaint);
                    }

                    drawCellContent(canvas, cell, overlayX, overlayY, overlayWidth, overlayHeight, scale, heightScale, textPaint);
                }
            }

            // Blank space above and below the content is trimmed only when something visible marks
            // the table's edges. The margin kept is about one millimetre, ceil(scale) pixels; for
            // a scale of 8.64 that is 9 pixels.
            if (shouldTrimTableBitmap(rows, defaultBorder)) {
                return trimVerticalWhitePadding(bitmap, (int) Math.ceil(scale));
            }
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "renderTableFromJson error", e);
            return null;
        }
    }

    /**
     * Returns the widest row, where a row's width is the sum of its explicit widthMm or width
     * values, ignoring overlay cells. A row with no explicit width counts as fallbackWidthMm. For
     * example, one row with 20 + 30 and one row with none, on a 58 mm label, gives 58. Rows with
     * no cells are skipped, and no rows at all gives 0.
     */
    private float calculateTableWidthMm(JSONArray rows, float fallbackWidthMm) {
        float maxWidthMm = 0;
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.optJSONObject(r);
            if (row == null) continue;
            JSONArray cells = row.optJSONArray("cells");
            if (cells == null || cells.length() == 0) continue;

            float rowWidthMm = 0;
            boolean hasExplicitWidth = false;
            for (int c = 0; c < cells.length(); c++) {
                JSONObject cell = cells.optJSONObject(c);
                if (cell == null || cell.optBoolean("overlay", false)) continue;
                float widthMm = (float) cell.optDouble("widthMm", 0);
                if (widthMm <= 0) {
                    widthMm = (float) cell.optDouble("width", 0);
                }
                if (widthMm > 0) {
                    rowWidthMm += widthMm;
                    hasExplicitWidth = true;
                }
            }
            if (!hasExplicitWidth) {
                rowWidthMm = fallbackWidthMm;
            }
            if (rowWidthMm > maxWidthMm) {
                maxWidthMm = rowWidthMm;
            }
        }
        return maxWidthMm;
    }

    /**
     * The design height is the larger of the summed row heights, each defaulting to 5 mm, and the
     * lowest overlay bottom. For example, two 10 mm rows plus an overlay at yMm 15 with heightMm
     * 10 gives max(20, 25) = 25 mm. renderTableFromJson fits this value to the label.
     */
    private float calculateTableDesignHeightMm(JSONArray rows) {
        float normalHeightMm = 0;
        float overlayBottomMm = 0;
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.optJSONObject(r);
            if (row == null) continue;
            float rowHeightMm = (float) row.optDouble("height", 5);
            normalHeightMm += rowHeightMm;

            JSONArray cells = row.optJSONArray("cells");
            if (cells == null) continue;
            for (int c = 0; c < cells.length(); c++) {
                JSONObject cell = cells.optJSONObject(c);
                if (cell == null || !cell.optBoolean("overlay", false)) continue;

                float overlayY = (float) cell.optDouble("yMm", 0);
                // An overlay without heightMm is taken to be as tall as the row that lists it.
                float overlayHeightMm = (float) cell.optDouble("heightMm", rowHeightMm);
                float bottomMm = overlayY + overlayHeightMm;
                if (bottomMm > overlayBottomMm) {
                    overlayBottomMm = bottomMm;
                }
            }
        }
        return Math.max(normalHeightMm, overlayBottomMm);
    }

    /**
     * Gives the same measure as calculateTableDesignHeightMm, but in pixels. Each row is rounded
     * separately with a minimum of one pixel, and the result is at least 1 because
     * Bitmap.createBitmap rejects a zero height.
     */
    private int calculateTableHeightPx(JSONArray rows, float mmToPx) {
        int normalHeightPx = 0;
        int overlayBottomPx = 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            float rowHeightMm = (float) row.optDouble("height", 5);
            normalHeightPx += Math.max(Math.round(rowHeightMm * mmToPx), 1);

            JSONArray cells = row.optJSONArray("cells");
            if (cells == null) continue;
            for (int c = 0; c < cells.length(); c++) {
                JSONObject cell = cells.optJSONObject(c);
                if (cell == null || !cell.optBoolean("overlay", false)) continue;

                float overlayY = (float) cell.optDouble("yMm", 0);
                float overlayHeightMm = (float) cell.optDouble("heightMm", rowHeightMm);
                int bottomPx = Math.max(Math.round((overlayY + overlayHeightMm) * mmToPx), 1);
                if (bottomPx > overlayBottomPx) {
                    overlayBottomPx = bottomPx;
                }
            }
        }
        return Math.max(Math.max(normalHeightPx, overlayBottomPx), 1);
    }

    /**
     * Paint strokes are centred on the path, so the rectangle is inset by half the stroke to keep
     * the whole line inside the cell. Neighbouring cells each draw their own border, so a shared
     * edge shows two strokes side by side.
     */
    private void drawTableBorder(android.graphics.Canvas canvas, android.graphics.Paint paint, float x, float y, int cellWidth, int cellHeight, int borderPx) {
        float halfStroke = Math.max(borderPx, 1) / 2f;
        canvas.drawRect(
            x + halfStroke,
            y + halfStroke,
            x + cellWidth - halfStroke,
            y + cellHeight - halfStroke,
            paint
        );
    }

    /**
     * Counts the cell entries in the longest row, including null and overlay entries, with no
     * regard to colSpan.
     */
    private int calculateMaxCells(JSONArray rows) {
        int maxCols = 0;
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.optJSONObject(r);
            if (row == null) continue;
            JSONArray cells = row.optJSONArray("cells");
            if (cells != null && cells.length() > maxCols) maxCols = cells.length();
        }
        return maxCols;
    }

    /**
     * Trimming is requested when the table has a default border, any row shows a border, any cell
     * has a border, or any cell has an opaque background darker than near-white. A text-only table
     * with no borders keeps its full height.
     */
    private boolean shouldTrimTableBitmap(JSONArray rows, boolean defaultBorder) {
        if (defaultBorder) return true;
        for (int r = 0; r < rows.length(); r++) {
            JSONObject row = rows.optJSONObject(r);
            if (row == null) continue;
            if (row.optBoolean("showBorder", false)) return true;
            JSONArray cells = row.optJSONArray("cells");
            if (cells == null) continue;
            for (int c = 0; c < cells.length(); c++) {
                JSONObject cell = cells.optJSONObject(c);
                if (cell == null) continue;
                if (cell.optBoolean("border", false)) return true;
                String bgColor = cell.optString("bgColor", "");
                if (!bgColor.isEmpty()) {
                    int color = parseColor(bgColor, android.graphics.Color.WHITE);
                    // The 250 threshold matches isWhiteLike, so a background that the trim would
                    // treat as white does not by itself trigger trimming.
                    if (android.graphics.Color.alpha(color) > 0
                            && (android.graphics.Color.red(color) < 250
                            || android.graphics.Color.green(color) < 250
                            || android.graphics.Color.blue(color) < 250)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Crops only rows: the first and last rows containing a non-white pixel are found, then
     * widened by padding and clamped to the bitmap. For example, a height of 200 with content in
     * rows 20 to 150 and padding 9 keeps rows 11 to 159, which is 149 rows.
     */
    private android.graphics.Bitmap trimVerticalWhitePadding(android.graphics.Bitmap source, int padding) {
        int width = source.getWidth();
        int height = source.getHeight();
        int top = height;
        int bottom = -1;

        for (int y = 0; y < height; y++) {
            boolean rowHasContent = false;
            for (int x = 0; x < width; x++) {
                if (!isWhiteLike(source.getPixel(x, y))) {
                    rowHasContent = true;
                    break;
                }
            }
            if (rowHasContent) {
                if (y < top) top = y;
                if (y > bottom) bottom = y;
            }
        }

        // An all-white bitmap leaves bottom at -1, so it is returned unchanged instead of cropped
        // to nothing.
        if (bottom < top) return source;
        top = Math.max(top - padding, 0);
        bottom = Math.min(bottom + padding, height - 1);
        // When the padded range already covers the whole height, the source is returned as is
        // instead of a copy.
        if (top == 0 && bottom == height - 1) return source;
        return android.graphics.Bitmap.createBitmap(source, 0, top, width, bottom - top + 1);
    }

    /**
     * Crops to the bounding box of non-white pixels on both axes, with no margin. drawCellContent
     * uses it to remove the white border around a generated QR code, so the code itself fills the
     * target square.
     */
    private android.graphics.Bitmap trimWhitePadding(android.graphics.Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int left = width;
        int right = -1;
        int top = height;
        int bottom = -1;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!isWhiteLike(source.getPixel(x, y))) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }

        // No content found leaves right below left, and the source is returned uncropped.
        if (right < left || bottom < top) return source;
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) return source;
        return android.graphics.Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * Fully transparent pixels count as white, as do pixels with all three channels at 250 or
     * above, so anti-aliased near-white edges do not stop trimming.
     */
    private boolean isWhiteLike(int color) {
        if (android.graphics.Color.alpha(color) == 0) return true;
        return android.graphics.Color.red(color) >= 250
            && android.graphics.Color.green(color) >= 250
            && android.graphics.Color.blue(color) >= 250;
    }

    /**
     * Android's Color.parseColor accepts #RRGGBB, #AARRGGBB and a set of colour names, and throws
     * IllegalArgumentException for anything else. That exception, or a null or empty string, gives
     * the caller's default.
     */
    private int parseColor(String colorStr, int defaultColor) {
        try {
            if (colorStr == null || colorStr.isEmpty()) return defaultColor;
            return android.graphics.Color.parseColor(colorStr);
        } catch (Exception e) {
            return defaultColor;
        }
    }

    /**
     * Draws one cell's content inside the box at x, y of size cellW by cellH, where mmToPx is the
     * table's vertical scale. Any error is logged and swallowed, so one bad cell leaves the rest
     * of the table intact. textPaint is shared by all cells, so each text cell resets its size,
     * weight, colour and alignment before drawing.
     */
    private void drawCellContent(android.graphics.Canvas canvas, JSONObject cell, float x, float y, int cellW, int cellH, float mmToPx, float heightScale, android.graphics.Paint textPaint) {
        try {
            String type = cell.optString("type", "text");
            String content = cell.optString("text", "");
            if (content.isEmpty()) content = cell.optString("content", "");
            // paddingTop is given in millimetres and moves the content area down inside the cell;
            // it is truncated to whole pixels.
            int paddingTopPx = (int) ((float) cell.optDouble("paddingTop", 0) * mmToPx);

            // A fixed 4-pixel inner margin limits barcode and image sizes. Both limits are raised
            // to 10 so that very small cells still get a positive drawing area.
            int padding = 4;
            int maxWidth = cellW - padding * 2;
            int maxHeight = cellH - padding * 2 - paddingTopPx;
            if (maxWidth < 10) maxWidth = 10;
            if (maxHeight < 10) maxHeight = 10;

            String valign = cell.optString("valign", "middle");
            String align = cell.optString("align", "center");

            switch (type.toLowerCase()) {
                case "qrcode": {
                    String qrContent = cell.optString("qrcode", "");
                    if (qrContent.isEmpty()) qrContent = content;
                    if (!qrContent.isEmpty()) {
                        // The QR margin comes from qrPaddingMm and is capped at just under half of
                        // the smaller side. For example, a 120 × 100 content area with 4 pixels of
                        // padding leaves 112 × 92, so the code can be at most 92 pixels.
                        int qrPadding = Math.max(Math.round((float) cell.optDouble("qrPaddingMm", 0) * mmToPx), 0);
                        int contentH = cellH - paddingTopPx;
                        qrPadding = Math.min(qrPadding, Math.max((Math.min(cellW, contentH) - 1) / 2, 0));
                        int usableW = Math.max(cellW - qrPadding * 2, 1);
                        int usableH = Math.max(contentH - qrPadding * 2, 1);
                        int maxQrSize = Math.max(Math.min(usableW, usableH), 1);

                        int qrSize;
                        // The QR size is chosen in this order: qrSizeMm converted with mmToPx,
                        // then size in pixels scaled by heightScale, then the largest square that
                        // fits. The result is clamped to that largest square, so a size asked as
                        // too big simply fills the cell.
                        float qrSizeMm = (float) cell.optDouble("qrSizeMm", 0);
                        if (qrSizeMm > 0) {
                            qrSize = Math.round(qrSizeMm * mmToPx);
                        } else {
                            int configuredQrSize = cell.optInt("size", 0);
                            qrSize = configuredQrSize > 0 ? Math.max(Math.round(configuredQrSize * heightScale), 1) : maxQrSize;
                        }
                        qrSize = Math.max(Math.min(qrSize, maxQrSize), 1);

                        // The code is generated at no less than 64 pixels and then scaled down to
                        // qrSize, so small cells still get a QR bitmap with enough pixels to
                        // generate.
                        int qrTextureSize = Math.max(qrSize, 64);
                        android.graphics.Bitmap qr = BarCodeUtil.createQrCode(qrContent, qrTextureSize);
                        if (qr != null) {
                            // The generated image is cropped to its dark modules before drawing,
                            // so the white border does not shrink the code inside qrSize.
                            android.graphics.Bitmap croppedQr = trimWhitePadding(qr);
                            float qrX;
                            switch (align.toLowerCase()) {
                                case "left": qrX = x + qrPadding; break;
                                case "right": qrX = x + cellW - qrPadding - qrSize; break;
                                default: qrX = x + (cellW - qrSize) / 2f; break;
                            }
                            float qrY = y + paddingTopPx + qrPadding;
                            int contentHeightPx = contentH - qrPadding * 2;
                            switch (valign.toLowerCase()) {
                                case "top": break;
                                case "bottom": qrY = qrY + contentHeightPx - qrSize; break;
                                default: qrY = qrY + (contentHeightPx - qrSize) / 2f; break;
                            }
                            android.graphics.Rect src = new android.graphics.Rect(0, 0, croppedQr.getWidth(), croppedQr.getHeight());
                            android.graphics.RectF dst = new android.graphics.RectF(qrX, qrY, qrX + qrSize, qrY + qrSize);
                            android.graphics.Paint qrPaint = new android.graphics.Paint();
                            // Filtering and anti-aliasing are turned off so the scaled modules
                            // keep hard black-and-white edges instead of grey blends.
                            qrPaint.setFilterBitmap(false);
                            qrPaint.setAntiAlias(false);
                            canvas.drawBitmap(croppedQr, src, dst, qrPaint);
                        }
                    }
                    break;
                }
                case "barcode":
                    if (!content.isEmpty()) {
                        // Barcodes use only text or content, not a barcode key. The height is the
                        // inner cell height, at least 30, and the result is centred in the cell
                        // regardless of align and valign.
                        int barcodeHeight = maxHeight;
                        if (barcodeHeight < 30) barcodeHeight = 30;
                        // The requested width grows with the text, 8 pixels per character plus 40,
                        // with at least 100, and is capped at the cell's inner width. For example,
                        // "12345678" asks for 104 pixels.
                        android.graphics.Bitmap bc = BarCodeUtil.createBarCode(content, Math.min(Math.max(content.length() * 8 + 40, 100), maxWidth), barcodeHeight);
                        if (bc != null) {
                            float bcX = x + (cellW - bc.getWidth()) / 2f;
                            float bcY = y + paddingTopPx + (cellH - paddingTopPx - bc.getHeight()) / 2f;
                            canvas.drawBitmap(bc, bcX, bcY, null);
                        }
                    }
                    break;
                case "image":
                    // Image content is Base64 text, with an optional data URI prefix. The image is
                    // scaled by the smaller of the two fit ratios, keeping its aspect ratio, and
                    // may be enlarged to fill the cell.
                    if (!content.isEmpty()) {
                        android.graphics.Bitmap bmp = decodeBase64Image(content);
                        if (bmp != null) {
                            float scale = Math.min((float) maxWidth / bmp.getWidth(), (float) maxHeight / bmp.getHeight());
                            int scaledWidth = (int)(bmp.getWidth() * scale);
                            int scaledHeight = (int)(bmp.getHeight() * scale);
                            float imgX = x + (cellW - scaledWidth) / 2f;
                            float imgY = y + paddingTopPx + (cellH - paddingTopPx - scaledHeight) / 2f;
                            canvas.drawBitmap(bmp,
                                new android.graphics.Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                                new android.graphics.RectF(imgX, imgY, imgX + scaledWidth, imgY + scaledHeight), null);
                        }
                    }
                    break;
                case "text":
                default: {
                    if (!content.isEmpty()) {
                        // fontSize is in millimetres and is multiplied by the vertical scale; 3 mm
                        // at 8.64 px/mm gives about 25.9 pixels. Without it, size is read as
                        // pixels, default 20, and multiplied only by the height fit. Any result is
                        // raised to at least 4 pixels.
                        float fontSizeMm = (float) cell.optDouble("fontSize", 0);
                        float textSize;
                        if (fontSizeMm > 0) {
                            textSize = fontSizeMm * mmToPx;
                        } else {
                            float fontSizePx = (float) cell.optDouble("size", 20);
                            textSize = fontSizePx * heightScale;
                        }
                        if (textSize < 4) textSize = 4;
                        // These properties are set on every text cell because the paint is shared
                        // and would otherwise carry over the previous cell's settings.
                        textPaint.setTextSize(textSize);
                        boolean bold = cell.optBoolean("bold", false);
                        textPaint.setFakeBoldText(bold);
                        String colorStr = cell.optString("color", "#000000");
                        textPaint.setColor(parseColor(colorStr, android.graphics.Color.BLACK));

                        switch (align.toLowerCase()) {
                            case "center": textPaint.setTextAlign(android.graphics.Paint.Align.CENTER); break;
                            case "right": textPaint.setTextAlign(android.graphics.Paint.Align.RIGHT); break;
                            default: textPaint.setTextAlign(android.graphics.Paint.Align.LEFT); break;
                        }

                        // The box from fm.top to fm.bottom is the line's full glyph extent. The
                        // baselines below subtract fm.bottom so that this whole box lands at the
                        // chosen vertical position.
                        android.graphics.Paint.FontMetrics fm = textPaint.getFontMetrics();
                        float textHeight = fm.bottom - fm.top;
                        float textX;
                        switch (align.toLowerCase()) {
                            case "center": textX = x + cellW / 2f; break;
                            case "right": textX = x + cellW - padding; break;
                            default: textX = x + padding; break;
                        }
                        float textY;
                        switch (valign.toLowerCase()) {
                            // Top placement puts the box right under paddingTop with no inner
                            // margin. Bottom placement keeps the 4-pixel margin, and middle
                            // centres the box in the height left below paddingTop.
                            case "top": textY = y + paddingTopPx + textHeight - fm.bottom; break;
                            case "bottom": textY = y + cellH - padding - fm.bottom; break;
                            default: textY = y + paddingTopPx + (cellH - paddingTopPx + textHeight) / 2f - fm.bottom; break;
                        }
                        // The text is drawn as one line with no wrapping or clipping, so a string
                        // longer than the cell runs past its edge.
                        canvas.drawText(content, textX, textY, textPaint);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            // Swallowing the error here leaves whatever this cell had already drawn and lets the
            // table loop continue with the next cell.
            Log.e(TAG, "drawCellContent error", e);
        }
    }

    /**
     * Any failure, such as a bad URL, a timeout or an HTTP error, is logged and gives null, and
     * addPrintItem then skips the image. decodeStream also returns null for data that is not an
     * image.
     */
    private android.graphics.Bitmap downloadImage(String urlStr) {
        try {
            java.net.URL url = new java.net.URL(urlStr);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            // The connect timeout is 5 seconds and the read timeout 10 seconds. These limit how
            // long one item can hold up the single worker thread that handles all queued intents.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            try (java.io.InputStream is = conn.getInputStream()) {
                return BitmapFactory.decodeStream(is);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.e(TAG, "downloadImage error: " + urlStr, e);
            return null;
        }
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file instead of throwing,
     * and addPrintItem skips a null result.
     */
    private android.graphics.Bitmap loadLocalImage(String path) {
        try {
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            Log.e(TAG, "loadLocalImage error: " + path, e);
            return null;
        }
    }
}
