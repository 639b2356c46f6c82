package com.solralio.utilities;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

/**
 * Logs scan mode changes and nothing else.
 */
class BTUtility$3 extends BroadcastReceiver {
    final BTUtility btUtility;

    BTUtility$3(BTUtility btUtility) {
        super();
        this.btUtility = btUtility;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null && action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {

            // A missing extra defaults to ERROR, which matches no case, so nothing is logged.
            // Other unmatched values are ignored the same way.
            final int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.ERROR);

            switch (mode){
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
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
