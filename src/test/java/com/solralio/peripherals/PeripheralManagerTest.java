/*
 * Tests PeripheralManager against a PeripheralService holding two scanners, using Example's
 * helpers to install the service, send status broadcasts and idle the looper. The cases cover
 * binding, rebinding after a disconnect, refusing to bind when zero or two services match, listing
 * peripherals by type and parcel round trips. They also cover status listeners per type. mEvents
 * records connection callbacks and listener calls in order, so each assertion also checks their
 * sequence. setUp clears the manager's static instance first, so every test starts with a fresh
 * manager.
 */
package com.solralio.peripherals;

import static com.solralio.Example.idle;
import static com.solralio.Example.installPeripheralService;
import static com.solralio.Example.sendPeripheralStatus;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import com.solralio.peripherals.service.PeripheralService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PeripheralManagerTest {
    private static final String SERVICE_CLASS = "com.solralio.peripherals.service.PeripheralService";
    /**
     * Calls are recorded in order, so each assertEquals checks both the events that happened and
     * their order.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final ServiceConnection mCallback = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mEvents.add("connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mEvents.add("disconnected");
        }
    };
    private Activity mActivity;
    private PeripheralService mService;

    @Before
    public void setUp() throws Exception {
        // getManager keeps one instance in the static sInstance, so it is cleared through
        // reflection or a test would reuse the previous test's manager.
        resetManager();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mService = new PeripheralService();
        mService.attach("SCANNER", new Scanner(1));
        mService.attach("SCANNER", new Scanner(2));
    }

    private static void resetManager() throws Exception {
        Field instance = PeripheralManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Idling after getManager lets the bind complete and the connected callback run before the
     * test goes on.
     */
    private PeripheralManager bind() {
        PeripheralManager manager = PeripheralManager.getManager(mActivity, mCallback);
        idle();
        return manager;
    }

    @Test
    public void bindsInitializesAndRebindsAfterDisconnect() throws Exception {
        installPeripheralService(mActivity, SERVICE_CLASS, mService);
        PeripheralManager manager = bind();
        assertEquals(List.of("connected"), mEvents);
        // One connection calls initializeCashDrawer on the service once.
        assertEquals(1, mService.getInitializeCashDrawerCalls());

        ComponentName component = new ComponentName("com.solralio.peripherals.service", SERVICE_CLASS);
        // A disconnect is produced by calling the first recorded connection directly with the
        // service's component.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(component);
        assertEquals(List.of("connected", "disconnected"), mEvents);
        // The rebind completes only after idling, which brings a second connected event and a
        // second initializeCashDrawer call.
        idle();
        assertEquals(List.of("connected", "disconnected", "connected"), mEvents);
        assertEquals(2, mService.getInitializeCashDrawerCalls());
        assertTrue(manager.mServiceBound);
    }

    @Test
    public void bindsOnlyToExactlyOneMatchingService() throws Exception {
        // The first bind runs with no service installed, so nothing matches and nothing is bound.
        bind();
        installPeripheralService(mActivity, SERVICE_CLASS, mService);
        installPeripheralService(mActivity, SERVICE_CLASS + "2", mService);
        // With two services answering the action the manager is rebuilt and must still bind to
        // neither, leaving no events and no bound connection.
        resetManager();
        bind();
        assertEquals(List.of(), mEvents);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void listsPeripheralsByType() throws Exception {
        installPeripheralService(mActivity, SERVICE_CLASS, mService);
        PeripheralManager manager = PeripheralManager.getManager(mActivity, mCallback);
        // Before idling the connection has not run, so the list is empty.
        assertEquals(0, manager.getListOfPeripheralsByType("SCANNER").size());
        idle();
        List<Peripheral> scanners = manager.getListOfPeripheralsByType("SCANNER");
        assertEquals(mService.getListOfPeripheralsByType("SCANNER"), scanners);
        // The listed scanners are expected to carry the manager and the application context, not
        // the activity.
        assertSame(manager, ((Scanner) scanners.get(1)).mPeripheralManager);
        assertSame(mActivity.getApplicationContext(), ((Scanner) scanners.get(1)).mContext);

        List<Peripheral> drawers = manager.getListOfPeripheralsByType("CASH_DRAWER");
        assertEquals(1, drawers.size());
        assertSame(manager, ((CashDrawer) drawers.get(0)).mPeripheralManager);
        // A second call for CASH_DRAWER returns the very same list object.
        assertSame(drawers, manager.getListOfPeripheralsByType("CASH_DRAWER"));
        assertTrue(manager.getListOfPeripheralsByType("PRINTER").isEmpty());
    }

    @Test
    public void deprecatedListingGivesOneScannerWithoutService() {
        // getPeripheralsByType is expected to return one Scanner even when no service is
        // installed.
        List<Peripheral> scanners = bind().getPeripheralsByType("SCANNER");
        assertEquals(1, scanners.size());
        assertEquals(Scanner.class, scanners.get(0).getClass());
    }

    @Test
    public void peripheralsSurviveAParcel() {
        for (Peripheral peripheral : new Peripheral[] {new Scanner(7), new CashDrawer(3)}) {
            Parcel parcel = Parcel.obtain();
            peripheral.writeToParcel(parcel, 0);
            // The parcel is marshalled once before reading and again after the copy is written, so
            // any change in field order or type would show up as differing bytes.
            byte[] written = parcel.marshall();
            parcel.setDataPosition(0);
            Peripheral copy = Peripheral.CREATOR.createFromParcel(parcel);
            assertEquals(peripheral.getClass(), copy.getClass());
            Parcel again = Parcel.obtain();
            copy.writeToParcel(again, 0);
            assertArrayEquals(written, again.marshall());
        }
    }

    @Test
    public void statusBroadcastReachesListenersOfItsType() {
        PeripheralManager manager = bind();
        PeripheralStatusListener scannerListener = (type, id, status) -> mEvents.add(type + " " + id + " " + status);
        manager.addListener(scannerListener, "SCANNER");
        manager.addListener((type, id, status) -> mEvents.add("cash drawer told"), "CASH_DRAWER");
        sendPeripheralStatus(mActivity, "SCANNER", 2, "READY");
        // The CASH_DRAWER listener is not told of a SCANNER status.
        assertEquals(List.of("SCANNER 2 READY"), mEvents);

        manager.removeListener(scannerListener, "SCANNER");
        // After removeListener the scanner listener misses "GONE", and the list stays as it was.
        sendPeripheralStatus(mActivity, "SCANNER", 2, "GONE");
        assertEquals(List.of("SCANNER 2 READY"), mEvents);
    }
}
