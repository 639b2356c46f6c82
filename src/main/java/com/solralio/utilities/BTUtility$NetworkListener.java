package com.solralio.utilities;

import com.solralio.payment_sdk.DeviceScanListenerInterface;
import com.solralio.payment_sdk.PsdkDeviceInformation;
import com.solralio.platform.LogLevel;
import com.solralio.platform.logger.Logger;

/**
 * Collects network device addresses during a scan and releases the waiter on the scan latch when
 * the scan ends.
 */
class NetworkListener extends DeviceScanListenerInterface {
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
        Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device found. identifier: " + identifier + " device: " + device.getAddress());
        // Each address is added once, and deviceLost does not remove it.
        if (!this.btUtility.getAddressList().contains(device.getAddress())) {
            this.btUtility.getAddressList().add(device.getAddress());
        }
    }

    @Override
    public void deviceLost(String identifier) {
        Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device lost.");
    }

    @Override
    public void scanEnded(int status, String error) {
        // The latch is counted down for every end status, so a waiter wakes on errors as well as
        // on success (status 0).
        this.btUtility.getScanLatch().countDown();
        if (status != 0) {
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Error performing network scan. " + status + ": " + error);
        } else {
            Logger.log(LogLevel.LOG_DEBUG,"BTUtility - Network device scan complete.");
        }
    }
}
