/*
 * Callback that receives the type, id and status of one peripheral whenever a status change for
 * that type is reported.
 */
package com.solralio.peripherals;

/*
 * Told of the status changes of one peripheral type, see PeripheralManager.addListener().
 */
public interface PeripheralStatusListener {
    void onStatusChanged(String peripheralType, int peripheralId, String status);
}
