/*
 * Runs two device searches that share one instance. pairBluetoothDevice builds a dialog around a
 * ListView, registers three receivers, shows the dialog and starts discovery. DeviceFoundReceiver
 * fills the device list and rebuilds the adapter, and clicking a row calls createBond.
 * BondStateReceiver then stores the MAC in the caller's map and dismisses the dialog, and the
 * dismiss listener cancels discovery and unregisters all three receivers. scanNetworkDevices
 * starts a NetworkDeviceSearch with a NetworkListener and blocks on a latch until scanEnded. The
 * receivers and the listener reach the shared state through package-private getters.
 */
package com.solralio.utilities;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.ListView;

import com.solralio.payment_sdk.DeviceScanListenerInterface;
import com.solralio.payment_sdk.NetworkDeviceSearch;
import com.solralio.payment_sdk.PsdkDeviceInformation;
import com.solralio.payment_sdk.R;
import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Picks a device: pairs a Bluetooth device chosen in a dialog, or scans the network for devices.
 * The receivers are BondStateReceiver, DeviceFoundReceiver and ScanModeReceiver; NetworkListener
 * collects a network scan.
 */
public class BTUtility {
    private final Context mContext;
    /**
     * This is the caller's own map and it is written in place, so the caller sees the stored MAC
     * once bonding completes.
     */
    private final Map<String, String> mDeviceData;
    private final List<BluetoothDevice> mDeviceList = new ArrayList<>();
    /**
     * mListView and mDialog are null until pairBluetoothDevice runs, which is why
     * BondStateReceiver checks the dialog for null.
     */
    private ListView mListView;
    private AlertDialog mDialog;
    /**
     * mAddressList and mScanLatch are replaced on every scanNetworkDevices call.
     */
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
        // The list is cleared so a second pairing run does not show the devices found by the
        // first.
        mDeviceList.clear();
        mListView = new ListView(mContext);
        mDialog = new AlertDialog.Builder(mContext).setView(mListView).create();
        // The receivers are kept in locals so the dismiss listener can unregister exactly these
        // instances.
        BroadcastReceiver bondReceiver = new BondStateReceiver(this);
        BroadcastReceiver foundReceiver = new DeviceFoundReceiver(this);
        BroadcastReceiver scanModeReceiver = new ScanModeReceiver(this);
        mContext.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        mContext.registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mContext.registerReceiver(scanModeReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Dismissing the dialog is the only point where the receivers are unregistered. This
        // happens on BOND_BONDED, on BOND_NONE, or when the user closes the dialog.
        mDialog.setOnDismissListener(dialog -> {
            bluetoothAdapter.cancelDiscovery();
            mContext.unregisterReceiver(bondReceiver);
            mContext.unregisterReceiver(foundReceiver);
            mContext.unregisterReceiver(scanModeReceiver);
        });
        mDialog.show();
        // Discovery starts only after the receivers are registered, so no ACTION_FOUND broadcast
        // is missed.
        bluetoothAdapter.startDiscovery();
    }

    /*
     * Scans the network for devices and returns their addresses once the scan has ended.
     */
    public List<String> scanNetworkDevices() {
        // The latch counts one and is counted down only by NetworkListener.scanEnded.
        mScanLatch = new CountDownLatch(1);
        mAddressList = new ArrayList<>();
        NetworkDeviceSearch.start(new NetworkListener(this));
        try {
            // If the search calls scanEnded before start returns, the count is already zero and
            // await returns at once; otherwise this blocks the calling thread until scanEnded
            // runs.
            mScanLatch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the addresses gathered so far are returned.
            Thread.currentThread().interrupt();
        }
        // The same list the listener filled is returned, not a copy; it is empty when the scan
        // reports no device.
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

    /**
     * Handles bond state changes. BOND_BONDED stores the MAC under "DEVICE_MAC_ADDRESS_KEY" and
     * closes the dialog. BOND_NONE closes the dialog without storing anything, and BOND_BONDING
     * leaves it open.
     */
    static class BondStateReceiver extends BroadcastReceiver {
        final BTUtility btUtility;

        BondStateReceiver(BTUtility btUtility) {
            super();
            this.btUtility = btUtility;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // A null action is ignored instead of failing on equals.
            if (action != null && action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

                // Assumes the broadcast carries EXTRA_DEVICE.
                BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //3 cases:
                //case1: bonded already
                if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_BONDED " + mDevice.getAddress());
                    // Map.put replaces any MAC stored by an earlier pairing under the same key.
                    this.btUtility.getDeviceData().put("DEVICE_MAC_ADDRESS_KEY",mDevice.getAddress());
                    if(this.btUtility.getDialog() != null) {
                        this.btUtility.getDialog().dismiss();
                    }
                }
                //case2: creating a bond
                else if (mDevice.getBondState() == BluetoothDevice.BOND_BONDING) {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_BONDING");
                }
                //case3: breaking a bond
                else if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_NONE");
                    if(this.btUtility.getDialog() != null) {
                        this.btUtility.getDialog().dismiss();
                    }
                }
            }
        }
    }

    /**
     * Handles discovery results, one broadcast per found device.
     */
    static class DeviceFoundReceiver extends BroadcastReceiver {
        final BTUtility btUtility;

        DeviceFoundReceiver(BTUtility btUtility) {
            super();
            this.btUtility = btUtility;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            Log.d("BTUtility", "onReceive: ACTION FOUND");
            if (action.equals(BluetoothDevice.ACTION_FOUND)){
                BluetoothDevice device = intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                // A device reported again during discovery is listed once.
                if (!this.btUtility.getDeviceList().contains(device)) {
                    // Membership uses BluetoothDevice.equals, which compares addresses; so in
                    // BTUtilityTest a second report of 00:11:22:33:44:01 leaves the count at 2.
                    this.btUtility.getDeviceList().add(device);
                }
                Log.d("BTUtility", "onReceive: " + device.getName() + ": " + device.getAddress());
                // The adapter and click listener are rebuilt on every found device so the view
                // shows the whole list.
                DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter(this.btUtility.getContext(), R.layout.device_adapter_view, this.btUtility.getDeviceList());
                this.btUtility.getListView().setAdapter(mDeviceListAdapter);
                // Each call replaces the earlier click listener, so only one is ever active.
                this.btUtility.getListView().setOnItemClickListener((adapterView, view, position, id) -> {
                    Logger.log(LogLevel.LOG_DEBUG, "BTUtility - itemClick: You Clicked on a device.");
                    // Bond with the device shown at the clicked position
                    ((BluetoothDevice) adapterView.getItemAtPosition(position)).createBond();
                });
            }
        }
    }

    /**
     * Logs scan mode changes and nothing else.
     */
    static class ScanModeReceiver extends BroadcastReceiver {
        final BTUtility btUtility;

        ScanModeReceiver(BTUtility btUtility) {
            super();
            this.btUtility = btUtility;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts of any other action are ignored.
            if (action != null && action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {

                // A missing extra defaults to ERROR, which matches no case, so nothing is logged.
                // Other unmatched values are ignored the same way.
                final int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

                switch (mode){
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                        // This is the only case that Example and BTUtilityTest read back, under
                        // the Solralio tag.
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: enabled");
                        break;
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: disabled, able to receive connection");
                        break;
                    case BluetoothAdapter.SCAN_MODE_NONE:
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: disabled, not able to receive connections");
                        break;
                    case BluetoothAdapter.STATE_CONNECTING:
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: connecting...");
                        break;
                    case BluetoothAdapter.STATE_CONNECTED:
                        Logger.log(LogLevel.LOG_DEBUG, "BTUtility - discoverability: connected");
                        break;
                }
            }
        }
    }

    /**
     * Collects network device addresses during a scan and releases the waiter on the scan latch
     * when the scan ends.
     */
    static class NetworkListener extends DeviceScanListenerInterface {
        final BTUtility btUtility;

        NetworkListener(BTUtility btUtility) {
            this.btUtility = btUtility;
        }

        @Override
        public void scanStarted() {
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device scan started.");
        }

        @Override
        public void deviceFound(String identifier, PsdkDeviceInformation device) {
            // Only the address is kept; the identifier is used only in the log line.
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device found. identifier: " + identifier + " device: " + device.getAddress());
            // Each address is added once, and deviceLost does not remove it.
            if (!this.btUtility.getAddressList().contains(device.getAddress())) {
                this.btUtility.getAddressList().add(device.getAddress());
            }
        }

        @Override
        public void deviceLost(String identifier) {
            // Logs only; the address list is left as it is.
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device lost.");
        }

        @Override
        public void scanEnded(int status, String error) {
            // The latch is counted down for every end status, so a waiter wakes on errors as well
            // as on success (status 0).
            this.btUtility.getScanLatch().countDown();
            // A failure logs both the status and the text, e.g. status -1 with "timeout" logs "...
            // -1: timeout".
            if (status != 0) {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Error performing network scan. " + status + ": " + error);
            } else {
                Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device scan complete.");
            }
        }
    }
}
