/*
 * Tests BTUtility on Robolectric with Example's broadcast helpers. The pairing cases send found
 * and bond-state broadcasts and check the dialog rows, the click that bonds, the stored MAC and
 * whether the dialog stays open. The network scan cases set NetworkDeviceSearch's devices
 * property, which tearDown clears, and check the returned addresses and that an error end still
 * releases the waiting latch.
 */
package com.solralio.utilities;

import static com.solralio.Example.idle;
import static com.solralio.Example.rowText;
import static com.solralio.Example.sendBondState;
import static com.solralio.Example.sendDeviceFound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.solralio.payment_sdk.NetworkDeviceSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class BTUtilityTest {
    private final Map<String, String> mDeviceData = new HashMap<>();
    private Activity mActivity;
    private BTUtility mBtUtility;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mBtUtility = new BTUtility(mActivity, mDeviceData);
    }

    @After
    public void tearDown() {
        // The property is system-wide, so it is cleared after each test to keep one scan's devices
        // out of the next test.
        System.clearProperty(NetworkDeviceSearch.DEVICES_PROPERTY);
    }

    @Test
    public void pairsTheClickedDevice() {
        mBtUtility.pairBluetoothDevice();
        BluetoothDevice first = sendDeviceFound(mActivity, "Terminal A", "00:11:22:33:44:01");
        BluetoothDevice second = sendDeviceFound(mActivity, "Terminal B", "00:11:22:33:44:02");
        // The repeated report of Terminal A must not add a third row.
        sendDeviceFound(mActivity, "Terminal A", "00:11:22:33:44:01");
        assertEquals(2, mBtUtility.getListView().getCount());
        assertEquals("Terminal A 00:11:22:33:44:01", rowText(mBtUtility.getListView(), 0));
        assertEquals("Terminal B 00:11:22:33:44:02", rowText(mBtUtility.getListView(), 1));

        // Position 1 is Terminal B, so only that device ends up bonded while Terminal A stays
        // BOND_NONE.
        mBtUtility.getListView().performItemClick(null, 1, 1);
        assertEquals(BluetoothDevice.BOND_BONDED, second.getBondState());
        assertEquals(BluetoothDevice.BOND_NONE, first.getBondState());

        // BOND_BONDING leaves the dialog open and stores nothing.
        sendBondState(mActivity, second, BluetoothDevice.BOND_BONDING);
        assertTrue(mBtUtility.getDialog().isShowing());
        sendBondState(mActivity, second, BluetoothDevice.BOND_BONDED);
        assertEquals(Map.of("DEVICE_MAC_ADDRESS_KEY", "00:11:22:33:44:02"), mDeviceData);
        assertFalse(mBtUtility.getDialog().isShowing());
    }

    @Test
    public void bondNoneClosesTheDialogWithoutStoring() {
        mBtUtility.pairBluetoothDevice();
        BluetoothDevice device = sendDeviceFound(mActivity, "Terminal A", "00:11:22:33:44:01");
        sendBondState(mActivity, device, BluetoothDevice.BOND_NONE);
        assertTrue(mDeviceData.isEmpty());
        assertFalse(mBtUtility.getDialog().isShowing());
    }

    @Test
    public void logsScanModeChanges() {
        mBtUtility.pairBluetoothDevice();
        // Without EXTRA_SCAN_MODE nothing is logged under the Solralio tag.
        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        idle();
        assertTrue(ShadowLog.getLogsForTag("Solralio").isEmpty());
        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        idle();
        // The first Solralio log entry is the discoverability message for
        // SCAN_MODE_CONNECTABLE_DISCOVERABLE.
        assertEquals("BTUtility - discoverability: enabled", ShadowLog.getLogsForTag("Solralio").get(0).msg);
    }

    @Test
    public void scanNetworkDevicesReturnsTheAddressesFound() {
        // With no property set the scan reports nothing and returns an empty list.
        assertEquals(List.of(), mBtUtility.scanNetworkDevices());
        // terminal-a.local is listed twice in the property but appears once in the result, because
        // deviceFound skips addresses already present.
        System.setProperty(NetworkDeviceSearch.DEVICES_PROPERTY, "terminal-a.local,terminal-b.local,terminal-a.local");
        assertEquals(List.of("terminal-a.local", "terminal-b.local"), mBtUtility.scanNetworkDevices());
    }

    @Test
    public void scanEndedWithAnErrorReleasesTheWaiter() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        Field scanLatch = BTUtility.class.getDeclaredField("mScanLatch");
        scanLatch.setAccessible(true);
        // The latch is injected through reflection so scanEnded can be called directly without
        // starting a scan.
        scanLatch.set(mBtUtility, latch);
        // A non-zero status of -1 must still count the latch down to 0.
        new BTUtility.NetworkListener(mBtUtility).scanEnded(-1, "timeout");
        assertEquals(0, latch.getCount());
    }
}
