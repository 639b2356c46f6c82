/*
 * A Peripheral of type CASH_DRAWER that can carry its PeripheralManager; the field stays null
 * until setPeripheralManager runs.
 */
package com.solralio.peripherals;

public class CashDrawer extends Peripheral {
    PeripheralManager mPeripheralManager;

    public CashDrawer(int id) {
        super("CASH_DRAWER", id);
    }

    public void setPeripheralManager(PeripheralManager peripheralManager) {
        mPeripheralManager = peripheralManager;
    }
}
