package com.solralio.utilities;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

/**
 * Handles bond state changes. BOND_BONDED stores the MAC under "DEVICE_MAC_ADDRESS_KEY" and closes
 * the dialog. BOND_NONE closes the dialog without storing anything, and BOND_BONDING leaves it
 * open.
 */
class BTUtility$1 extends BroadcastReceiver {
    final BTUtility btUtility;

    BTUtility$1(BTUtility btUtility) {
        super();
        this.btUtility = btUtility;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (action != null && action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {

            // Assumes the broadcast carries EXTRA_DEVICE.
            BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            //3 cases:
            //case1: bonded already
            if (mDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.log(LogLevel.LOG_DEBUG, "BTUtility - pairing: BOND_BONDED " + mDevice.getAddress());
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
