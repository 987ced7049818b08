/*
 * Runs the app as a device would under Robolectric and prints what each screen shows. start()
 * launches the LAUNCHER activity, waits out the splash, then builds and prints the activity it
 * started. With -Dprint.url set, printUrl opens that URL as a browser would, runs the service the
 * handler started until it stops itself, and decodes the bytes the test printer received.
 */
package com.renrolio.printerservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android would, with Robolectric as the device: `mvn -q test -Dtest=StartApp`
 * launches the LAUNCHER activity and prints the screen shown after the splash;
 * `-Dprint.url=printer://print?text=...` then opens that URL as a browser would and prints what
 * reached the bonded Bluetooth printer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        TestDevice.prepare();
        // Resolves to the activity the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = launch(launch);
        System.out.println("== " + splash.getClass().getSimpleName());
        printScreen(splash.getWindow().getDecorView(), "  ");

        // Four seconds covers the splash delay, so by now the splash has started the next
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Robolectric only records started intents, so each one is built and set up here to obtain
        // a live activity.
        Activity next = launch(shadowOf(splash).getNextStartedActivity());
        System.out.println("== " + next.getClass().getSimpleName());
        printScreen(next.getWindow().getDecorView(), "  ");

        String url = System.getProperty("print.url");
        if (url != null && !url.isEmpty()) {
            printUrl(url);
        }
    }

    private Activity launch(Intent intent) {
        Class<? extends Activity> type = activityFor(intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityFor(Intent intent) {
        try {
            // An explicit component names the class directly; otherwise the package manager
            // resolves the intent, as it does for the VIEW URL.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void printUrl(String url) throws Exception {
        TestPrinter printer = TestPrinter.bond();
        // The BROWSABLE category matches what a browser adds, so only activities open to browser
        // links can handle the URL.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        System.out.println("== VIEW " + url);
        Activity handler = launch(view);
        System.out.println("  " + handler.getClass().getSimpleName() + (handler.isFinishing() ? " finished" : " open"));

        // Takes the service intent the handler activity started, since Robolectric records it
        // without running it.
        Intent started = shadowOf(app).getNextStartedService();
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
        // Builds the service and delivers one start command with flags 0 and start id 1.
        Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        System.out.println("  started " + type.getSimpleName());
        // Polls every 10 ms for up to about 10 seconds until the service stops itself, because the
        // print work finishes off the test thread.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        // Runs whatever is posted to the main looper, such as the toast, before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        byte[] data = printer.bytes();
        System.out.println("== printer received " + data.length + " bytes:");
        System.out.println(describe(data));
    }

    /** GBK text as text, raster images as [image WxH], other control bytes in hex. */
    static String describe(byte[] data) {
        StringBuilder out = new StringBuilder();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xFF;
            // Bytes from 0x20 up and newlines stay in the text run; GBK's lead and trail bytes are
            // all at least 0x40, so a Chinese character is never split from its run.
            if (b >= 0x20 || b == '\n') {
                text.write(b);
                continue;
            }
            // Flushes the pending text run before a control byte is described.
            out.append(new String(text.toByteArray(), TestPrinter.GBK));
            text.reset();
            // Requires the full eight-byte GS v 0 header to be present before reading widths from
            // it.
            if (b == 0x1D && i + 7 < data.length && data[i + 1] == 'v' && data[i + 2] == '0') {
                int w = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
                int h = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
                // The header's width is in bytes, so it is multiplied by 8 to give dots: 48 bytes
                // shows as 384.
                out.append("[image ").append(w * 8).append('x').append(h).append(']');
                // Skips the rest of the header and the w * h raster bytes, with the loop's i++
                // moving onto the first byte after them: for 48 x 192 that is 7 + 9216 bytes.
                i += 7 + w * h;
            } else {
                // Any other control byte shows in hex, for example <1B>.
                out.append(String.format("<%02X>", b));
            }
        }
        // Appends the text left over after the last control byte.
        return out.append(new String(text.toByteArray(), TestPrinter.GBK)).toString();
    }

    private static void printScreen(View view, String indent) {
        // An invisible view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println(indent + "[image " + ((ImageView) view).getDrawable().getIntrinsicWidth()
                    + "x" + ((ImageView) view).getDrawable().getIntrinsicHeight() + "]");
        }
        // Children use the same indent, so the output lists the screen's texts and images flat, in
        // layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printScreen(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
