package com.solralio.utilities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.ListView;

import com.solralio.payment_sdk.NetworkDeviceSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Picks a device: pairs a Bluetooth device chosen in a dialog, or scans the network for devices.
 * The receivers are BTUtility$1 (bond state), BTUtility$2 (found devices) and BTUtility$3 (scan
 * mode); NetworkListener collects a network scan.
 */
public class BTUtility {
    private final Context mContext;
    private final Map<String, String> mDeviceData;
    private final List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private ListView mListView;
    private AlertDialog mDialog;
    private List<String> mAddressList;
    private CountDownLatch mScanLatch;

    public BTUtility(Context context, Map<String, String> deviceData) {
        mContext = context;
        mDeviceData = deviceData;
    }

    /*
     * Lists the Bluetooth devices found in a dialog; a click bonds with one, and a bonded device's
     * MAC is stored in the device data under "DEVICE_MAC_ADDRESS_KEY".
     */
    public void pairBluetoothDevice() {
        mDeviceList.clear();
        mListView = new ListView(mContext);
        mDialog = new AlertDialog.Builder(mContext).setView(mListView).create();
        BroadcastReceiver bondReceiver = new BTUtility$1(this);
        BroadcastReceiver foundReceiver = new BTUtility$2(this);
        BroadcastReceiver scanModeReceiver = new BTUtility$3(this);
        mContext.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        mContext.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mContext.registerReceiver(scanModeReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mDialog.setOnDismissListener(dialog -> {
            bluetoothAdapter.cancelDiscovery();
            mContext.unregisterReceiver(bondReceiver);
            mContext.unregisterReceiver(foundReceiver);
            mContext.unregisterReceiver(scanModeReceiver);
        });
        mDialog.show();
        bluetoothAdapter.startDiscovery();
    }

    /*
     * Scans the network for devices and returns their addresses once the scan has ended.
     */
    public List<String> scanNetworkDevices() {
        mScanLatch = new CountDownLatch(1);
        mAddressList = new ArrayList<>();
        NetworkDeviceSearch.start(new NetworkListener(this));
        try {
            mScanLatch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mAddressList;
    }

    Context getContext() {
        return mContext;
    }

    Map<String, String> getDeviceData() {
        return mDeviceData;
    }

    List<BluetoothDevice> getDeviceList() {
        return mDeviceList;
    }

    ListView getListView() {
        return mListView;
    }

    AlertDialog getDialog() {
        return mDialog;
    }

    List<String> getAddressList() {
        return mAddressList;
    }

    CountDownLatch getScanLatch() {
        return mScanLatch;
    }
}
