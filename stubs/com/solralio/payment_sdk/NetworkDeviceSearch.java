/*
 * STAND-IN for the SDK core's network device search. The payment terminals that a real search
 * finds on the network are devices that can't be had here, so this one "finds" the addresses listed
 * in the system property solralio.network.devices (comma-separated; unset or empty: none).
 */
package com.solralio.payment_sdk;

public final class NetworkDeviceSearch {
    public static final String DEVICES_PROPERTY = "solralio.network.devices";

    private NetworkDeviceSearch() {
    }

    /* Runs a scan on a thread of its own and tells the listener of its progress. */
    public static void start(DeviceScanListenerInterface listener) {
        new Thread(() -> {
            listener.scanStarted();
            String devices = System.getProperty(DEVICES_PROPERTY, "");
            for (String address : devices.split(",")) {
                if (!address.isEmpty()) {
                    listener.deviceFound(address, new PsdkDeviceInformation(address));
                }
            }
            listener.scanEnded(0, "");
        }, "network-device-search").start();
    }
}
