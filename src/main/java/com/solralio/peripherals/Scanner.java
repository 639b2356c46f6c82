/*
 * A Peripheral of type SCANNER that can carry its PeripheralManager and a Context; both stay null
 * until setPeripheralManager runs.
 */
package com.solralio.peripherals;

import android.content.Context;

public class Scanner extends Peripheral {
    PeripheralManager mPeripheralManager;
    Context mContext;

    public Scanner(int id) {
        super("SCANNER", id);
    }

    public void setPeripheralManager(PeripheralManager peripheralManager, Context context) {
        mPeripheralManager = peripheralManager;
        mContext = context;
    }
}
