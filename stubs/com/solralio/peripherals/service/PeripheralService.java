/*
 * STAND-IN for the peripheral service app, which is another app on the device. It serves
 * IPeripheralService from the peripherals attached to it by whoever sets it up; none are built in.
 */
package com.solralio.peripherals.service;

import com.solralio.peripherals.IPeripheralService;
import com.solralio.peripherals.Peripheral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PeripheralService extends IPeripheralService.Stub {
    private final Map<String, List<Peripheral>> mPeripherals = new HashMap<>();
    private int mInitializeCashDrawerCalls;

    public void attach(String peripheralType, Peripheral peripheral) {
        mPeripherals.computeIfAbsent(peripheralType, type -> new ArrayList<>()).add(peripheral);
    }

    public int getInitializeCashDrawerCalls() {
        return mInitializeCashDrawerCalls;
    }

    @Override
    public void initializeCashDrawer() {
        mInitializeCashDrawerCalls++;
    }

    @Override
    public List<Peripheral> getListOfPeripheralsByType(String peripheralType) {
        return new ArrayList<>(mPeripherals.getOrDefault(peripheralType, List.of()));
    }
}
