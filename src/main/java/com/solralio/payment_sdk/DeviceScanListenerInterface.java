/*
 * Callback contract for a network device scan: scanStarted, then any number of deviceFound and
 * deviceLost calls keyed by identifier, then one scanEnded.
 */
package com.solralio.payment_sdk;

/*
 * Told of the progress of a network device scan.
 */
public abstract class DeviceScanListenerInterface {
    public abstract void scanStarted();

    public abstract void deviceFound(String identifier, PsdkDeviceInformation device);

    public abstract void deviceLost(String identifier);

    /* status 0 is success, any other value an error described by error. */
    public abstract void scanEnded(int status, String error);
}
