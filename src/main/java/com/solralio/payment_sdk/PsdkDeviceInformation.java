/*
 * Holds the address of one device reported by a network scan.
 */
package com.solralio.payment_sdk;

public class PsdkDeviceInformation {
    private final String mAddress;

    public PsdkDeviceInformation(String address) {
        mAddress = address;
    }

    public String getAddress() {
        return mAddress;
    }
}
