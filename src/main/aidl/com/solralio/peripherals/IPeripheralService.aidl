package com.solralio.peripherals;

import com.solralio.peripherals.Peripheral;

interface IPeripheralService {
    void initializeCashDrawer();
    List<Peripheral> getListOfPeripheralsByType(String peripheralType);
}
