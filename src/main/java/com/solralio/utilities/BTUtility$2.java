package com.solralio.utilities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solralio.payment_sdk.R;
import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

/**
 * Handles discovery results, one broadcast per found device.
 */
class BTUtility$2 extends BroadcastReceiver {
    final BTUtility btUtility;

    BTUtility$2(BTUtility btUtility) {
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
                this.btUtility.getDeviceList().add(device);
            }
            Log.d("BTUtility", "onReceive: " + device.getName() + ": " + device.getAddress());
            // The adapter and click listener are rebuilt on every found device so the view shows
            // the whole list.
            DeviceListAdapter mDeviceListAdapter = new DeviceListAdapter(this.btUtility.getContext(), R.layout.device_adapter_view, this.btUtility.getDeviceList());
            this.btUtility.getListView().setAdapter(mDeviceListAdapter);
            this.btUtility.getListView().setOnItemClickListener((adapterView, view, position, id) -> {
                Logger.log(LogLevel.LOG_DEBUG, "BTUtility - itemClick: You Clicked on a device.");
                // Bond with the device shown at the clicked position
                ((BluetoothDevice) adapterView.getItemAtPosition(position)).createBond();
            });
        }
    }
}
