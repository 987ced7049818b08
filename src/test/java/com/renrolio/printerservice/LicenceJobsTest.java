/*
 * Runs the splash and guide screens under Robolectric and checks what they show and do: the
 * splash's delay before it moves on, the SN, hint, QR code and version on the guide, its storage
 * prompts, copying the example URLs, and how scan broadcasts refresh the screen. Each test first
 * calls TestDevice.prepare(), whose ANDROID_ID the guide test compares with LicenseUtils.getSN().
 */
package com.renrolio.printerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.renrolio.library.util.LicenseUtils;
import com.renrolio.printerservice.ui.AddPrintersActivity;
import com.renrolio.printerservice.ui.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    @Test
    public void launchShowsVersionAndOpensGuideWhenLicenceIsRefused() {
        // setup() drives the activity through create, start and resume, so its layout and timers
        // are in place.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("V1.0.0", ((TextView) splash.findViewById(R.id.tv_version)).getText().toString());

        // Together these two waits show that the splash moves on after more than one second and
        // within four.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("the splash waits for the licence check", shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AddPrintersActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The splash went to the guide, and the licence still reads as not confirmed.
        assertFalse(LicenseUtils.get().isLicenseOK());
    }

    @Test
    public void guideShowsSnScanHintQrCodeAndVersionAndAsksForStorage() {
        // The controller is kept so that the activity can be paused and resumed later in the test.
        ActivityController<AddPrintersActivity> controller = Robolectric.buildActivity(AddPrintersActivity.class).setup();
        AddPrintersActivity guide = controller.get();

        String sn = LicenseUtils.getSN();
        assertEquals(TestDevice.ANDROID_ID, sn);
        assertNotNull(sn);
        // The guide shows the device's ANDROID_ID as its SN.
        assertEquals(sn, ((TextView) guide.findViewById(R.id.textView)).getText().toString());
        TextView hint = guide.findViewById(R.id.tv_auth_hint);
        assertEquals(app.getString(R.string.print_guide_scan_to_auth), hint.getText().toString());
        assertEquals(ContextCompat.getColor(app, android.R.color.darker_gray), hint.getCurrentTextColor());
        ImageView qr = guide.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, qr.getVisibility());
        // The QR code the guide shows is 200 pixels wide.
        assertEquals(200, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        assertEquals("V1.0.0", ((TextView) guide.findViewById(R.id.tv_app_version)).getText().toString());

        // Kept so that assertSame below can show that no new permission request was made after
        // resuming.
        Object request = shadowOf(guide).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(guide).getLastRequestedPermission().requestedPermissions[0]);
        List<String> started = new ArrayList<>();
        // Drains every started activity, since the all-files settings screen need not be the first
        // one started.
        for (Intent i; (i = shadowOf(guide).getNextStartedActivity()) != null; ) {
            started.add(i.getAction());
        }
        assertTrue(started.contains(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION));

        // the user refuses both and comes back: the screen does not ask again
        controller.pause().resume();
        // Same request object and no further started activity: resuming does not prompt a second
        // time.
        assertSame(request, shadowOf(guide).getLastRequestedPermission());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }

    @Test
    public void tappingAnExampleCopiesItsText() {
        AddPrintersActivity guide = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        int[] examples = {R.id.tv_text_example, R.id.tv_qrcode_example, R.id.tv_barcode_example,
                R.id.tv_json_example, R.id.tv_full_example};
        for (int id : examples) {
            TextView example = guide.findViewById(id);
            example.performClick();
            assertEquals(example.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertTrue(example.getText().toString().startsWith("printer://print?"));
            assertEquals(app.getString(R.string.print_guide_copied), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void scanStartsLicenceCheckAndRefreshesTwoSecondsLater() {
        AddPrintersActivity guide = Robolectric.buildActivity(AddPrintersActivity.class).setup().get();
        TextView sn = guide.findViewById(R.id.textView);

        // Clearing the SN view first makes any later refresh visible as the SN reappearing.
        sn.setText("");
        app.sendBroadcast(new Intent("com.qs.scancode").putExtra("data", ""));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds is past the two-second refresh, so an empty scan must have started
        // nothing.
        assertEquals("an empty scan does nothing", "", sn.getText().toString());

        app.sendBroadcast(new Intent("com.qs.scancode").putExtra("data", "AUTH-CODE"));
        // 1.9 s without the SN and 2.1 s with it place the refresh two seconds after the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals("", sn.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LicenseUtils.getSN(), sn.getText().toString());

        sn.setText("");
        byte[] code = "AUTH-CODE".getBytes();
        // The second scanner broadcast carries the code as bytes plus a length, and it must
        // refresh the screen in the same way.
        app.sendBroadcast(new Intent("scan.rcv.message").putExtra("barocode", code).putExtra("length", code.length));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LicenseUtils.getSN(), sn.getText().toString());
        // Without a confirmed licence, the hint still asks the user to scan.
        assertEquals(app.getString(R.string.print_guide_scan_to_auth),
                ((TextView) guide.findViewById(R.id.tv_auth_hint)).getText().toString());
    }
}
