/*
 * Wraps the default Bluetooth adapter for classic device discovery and for listing bonded devices.
 * scanDevice registers mReceiver and starts discovery; each unbonded device the receiver hears
 * about is posted on the EventBus default bus as a MessageEvent carrying the device, and the
 * discovery-finished broadcast calls stopScan. The isScan flag ties the two together: it is set
 * just before discovery starts and lets stopScan unregister the receiver and cancel discovery only
 * while a scan started here is running.
 */
package com.renrolio.printerlibrary.print.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.blankj.utilcode.util.LogUtils;
import com.renrolio.printerlibrary.util.MessageEvent;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class BluetoothHelper {

    private static final int scanDuration = 60000;
    private final Context mContext;
    private boolean isScan = false;
    public BluetoothAdapter mBluetoothAdapter;

    public BluetoothHelper(Context mContext) {
        // A null adapter means the hardware has no Bluetooth; scanDevice and the query methods
        // test for it, and stopScan only touches the adapter after a scan, which cannot start
        // without one.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        LogUtils.i(mBluetoothAdapter);
        this.mContext = mContext;
    }

    public boolean isEnable() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    public void open() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // mContext need not be an Activity, and starting an activity from a non-Activity context
        // requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 扫描
     */
    public boolean scanDevice() {
        LogUtils.d("准备开始扫描设备...");
        if (mBluetoothAdapter == null) {
            LogUtils.i("设备不支持蓝牙");
            return false;
        } else if (!mBluetoothAdapter.isEnabled()) {
            LogUtils.i("蓝牙未开启");
            return false;
        }
        if (mBluetoothAdapter.isDiscovering()) {
            LogUtils.d("正在发现中，取消当前发现");
            // Any running discovery is cancelled first so the startDiscovery below begins a fresh
            // one.
            mBluetoothAdapter.cancelDiscovery();
        }

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before discovery starts so no found or finished broadcast is missed; stopScan
        // performs the matching unregister.
        mContext.registerReceiver(mReceiver, filter);

        LogUtils.d("开始设备发现...");
        // Set before startDiscovery so stopScan still unregisters the receiver even when
        // startDiscovery returns false.
        isScan = true;
        boolean discoveryStartState = mBluetoothAdapter.startDiscovery();
        LogUtils.d("设备发现状态: " + discoveryStartState);

        return discoveryStartState;
    }

    final BluetoothAdapter.LeScanCallback callback = (device, rssi, scanRecord) -> {
        MessageEvent messageEvent = new MessageEvent(19);
        messageEvent.setEventObj(device);
        EventBus.getDefault().post(messageEvent);
    };

    public void stopScan() {
        if (isScan) {
            mContext.unregisterReceiver(mReceiver);
        }
        if (isScan) {
            mBluetoothAdapter.cancelDiscovery();
            isScan = false;
        }

    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogUtils.d("蓝牙广播", action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //发现设备
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are not posted here; callers get those from getBondedDevice.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    MessageEvent messageEvent = new MessageEvent(19);
                    messageEvent.setEventObj(device);
                    EventBus.getDefault().post(messageEvent);
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                stopScan();
            }

        }
    };

    public Set<BluetoothDevice> getBondedDevice() {
        if (supportBluetooth() && isEnable()) {
            return mBluetoothAdapter.getBondedDevices();
        } else {
            // An empty set rather than null when there is no adapter or it is off, so callers can
            // iterate without a check.
            return new HashSet<>();
        }

    }

    public boolean isScanning() {
        return isScan;
    }

    public boolean supportBluetooth() {
        return mBluetoothAdapter != null;
    }

}
