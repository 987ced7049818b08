/*
 * Shows the device serial number and licence state, and while unlicensed also a QR code of that
 * serial for scanning. A receiver for two scanner broadcast actions is registered in onCreate and
 * unregistered in onDestroy. Any non-empty scan re-runs licence verification and refreshes the
 * status two seconds later. Every resume refreshes the status, and the first resume also asks for
 * storage access. Five example texts copy themselves to the clipboard when tapped.
 */
package com.renrolio.printerservice.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.renrolio.library.util.LicenseUtils;
import com.renrolio.printerlibrary.util.BarCodeUtil;
import com.renrolio.printerservice.R;

public class AddPrintersActivity extends AppCompatActivity {

    /**
     * Both actions go to the same receiver, which accepts either a "data" string extra or a
     * byte-array payload.
     */
    private static final String SCAN_ACTION_QS = "com.qs.scancode";//scancode
    private static final String SCAN_ACTION_LC = "scan.rcv.message";//lc
    private final static int REQUEST_CODE = 0x105;
    private ScanBroadcastReceiver scanBroadcastReceiver;
    private TextView tvSn;
    private TextView tvAuthHint;
    private TextView tvAppVersion;

    private ImageView ivSnQrCode;
    /**
     * This is a plain instance field that is not saved in the bundle, so a recreated activity asks
     * for storage access again.
     */
    private boolean storagePermissionAsked;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_printers);

        tvSn = findViewById(R.id.textView);
        tvAuthHint = findViewById(R.id.tv_auth_hint);
        tvAppVersion = findViewById(R.id.tv_app_version);
        ivSnQrCode = findViewById(R.id.imageView);

        if (tvAppVersion != null) {
            tvAppVersion.setText("V" + getAppVersionName());
        }

        scanBroadcastReceiver = new ScanBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION_QS);
        filter.addAction(SCAN_ACTION_LC);
        // The receiver stays registered from onCreate to onDestroy, not only while resumed, so
        // scans that arrive while the screen is paused still trigger verification.
        this.registerReceiver(scanBroadcastReceiver, filter);

        setupCopyOnClick();
    }

    /**
     * One listener serves all five views and copies the text of whichever view was tapped, so each
     * example copies exactly what it displays; "print_url" is only the clip's label.
     */
    private void setupCopyOnClick() {
        final ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        View.OnClickListener listener = v -> {
            String text = ((TextView) v).getText().toString();
            cm.setPrimaryClip(ClipData.newPlainText("print_url", text));
            Toast.makeText(this, R.string.print_guide_copied, Toast.LENGTH_SHORT).show();
        };
        findViewById(R.id.tv_text_example).setOnClickListener(listener);
        findViewById(R.id.tv_qrcode_example).setOnClickListener(listener);
        findViewById(R.id.tv_barcode_example).setOnClickListener(listener);
        findViewById(R.id.tv_json_example).setOnClickListener(listener);
        findViewById(R.id.tv_full_example).setOnClickListener(listener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scanBroadcastReceiver != null) {
            unregisterReceiver(scanBroadcastReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAuthStatus();
        // The auth state is refreshed on every resume. Storage access is asked for once per screen,
        // so a refusal, or a platform that never grants it, does not bring the request back on
        // every resume.
        if (!storagePermissionAsked) {
            // The flag is set before the check because the settings screen it may open resumes
            // this activity again on return, and setting it first keeps that resume from asking a
            // second time.
            storagePermissionAsked = true;
            checkStorageManagerPermission(this);
        }
    }

    /** 根据认证状态更新页面 */
    private void updateAuthStatus() {
        // The serial is read again on each call, so the text and QR code follow any change made by
        // verification.
        String sn = LicenseUtils.getSN();
        tvSn.setText(sn);

        boolean isAuth = LicenseUtils.get().isLicenseOK();
        if (isAuth) {
            tvAuthHint.setText(R.string.print_guide_auth_success);
            tvAuthHint.setTextColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
            ivSnQrCode.setVisibility(View.GONE);
        } else {
            tvAuthHint.setText(R.string.print_guide_scan_to_auth);
            tvAuthHint.setTextColor(ContextCompat.getColor(this, android.R.color.darker_gray));
            // The QR bitmap, with size argument 200, is rebuilt on every call while unlicensed,
            // which includes every resume.
            Bitmap qrcodeBitmap = BarCodeUtil.createQrCode(sn, 200);
            ivSnQrCode.setImageBitmap(qrcodeBitmap);
            ivSnQrCode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The class is inner rather than static so that it can reach tvSn and updateAuthStatus on the
     * enclosing activity.
     */
    class ScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // getExtras can be null, and then the byte-array fallback below is tried.
            String barcodeStr = bundle != null ? bundle.getString("data") : null;
            if (barcodeStr == null || barcodeStr.isEmpty()) {
                // The fallback reads bytes under "barocode" and a count under "length"; for
                // example, 12 bytes with length 8 decode only the first 8. A missing length
                // defaults to 0, which gives an empty string and the scan is ignored. A length
                // larger than the array makes the String constructor throw.
                byte[] barcodeArr = intent.getByteArrayExtra("barocode");
                int barcodelen = intent.getIntExtra("length", 0);
                if (barcodeArr != null) {
                    barcodeStr = new String(barcodeArr, 0, barcodelen);
                }
            }
            // The scanned text is not used further; only its presence triggers re-verification.
            if (barcodeStr != null && barcodeStr.length() > 0) {
                LicenseUtils.get().verifyLicense();
                // Posting through tvSn runs the refresh on the UI thread, and it re-reads the
                // licence state 2000 ms after verifyLicense is called rather than straight away.
                tvSn.postDelayed(AddPrintersActivity.this::updateAuthStatus, 2000);
            }
        }


    }


    /**
     * 检查是否有存储管理权限
     */
    public void checkStorageManagerPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 1001; the dialog shows only while the legacy write permission is
            // missing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
        }
        // On API 30 and above, all-files access is granted only from a system settings page, so
        // this opens that page for this package. It can open in the same call that requested the
        // legacy permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    private String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }
}
