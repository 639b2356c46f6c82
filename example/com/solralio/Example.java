/*
 * Drives the payment SDK end to end on Robolectric and prints what each step produces, and also
 * supplies the static helpers that PeripheralManagerTest and BTUtilityTest import. The run first
 * installs a PeripheralService holding two scanners and binds a PeripheralManager to it. It then
 * lists peripherals by type and sends a scanner status broadcast to a registered listener. Next it
 * pairs a Bluetooth device through BTUtility's dialog and finishes with a network scan driven by a
 * system property. Every helper that sends a broadcast idles the main looper before returning, so
 * results can be read straight away.
 */
package com.solralio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solralio.payment_sdk.NetworkDeviceSearch;
import com.solralio.payment_sdk.R;
import com.solralio.peripherals.Peripheral;
import com.solralio.peripherals.PeripheralManager;
import com.solralio.peripherals.Scanner;
import com.solralio.peripherals.service.PeripheralService;
import com.solralio.utilities.BTUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the host on Robolectric: the peripheral service app, the service app's status broadcast
 * and the Bluetooth stack. Run with: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Action of the intent filter installed for the service; PeripheralManagerTest expects the
     * manager to bind only when exactly one installed service answers it.
     */
    public static final String SERVICE_ACTION = "com.solralio.peripherals.service.IPeripheralService";

    /* Installs the stand-in service app as the only service that answers SERVICE_ACTION. */
    public static void installPeripheralService(Context context, String className, PeripheralService service)
            throws Exception {
        // The package is fixed and only the class name varies, so two installs with different
        // class names give two services that both answer SERVICE_ACTION.
        ComponentName component = new ComponentName("com.solralio.peripherals.service", className);
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForService(component, new IntentFilter(SERVICE_ACTION));
        // bindService on this component then hands the given service object to the connection as
        // its binder, which Robolectric's signature requires to be an IBinder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, service);
    }

    /* Sends the status broadcast as the service app does. */
    public static void sendPeripheralStatus(Context context, String type, int id, String status) {
        // statusBroadcastReachesListenersOfItsType relies on this action, category and these
        // extras reaching the manager's listeners, with type, id and status passed through
        // unchanged.
        context.sendBroadcast(new Intent(PeripheralManager.ACTION_PERIPHERAL_STATUS_CHANGED)
                .addCategory(PeripheralManager.CATEGORY_PERIPHERAL_EVENT)
                .putExtra(PeripheralManager.EXTRA_PERIPHERAL_TYPE, type)
                .putExtra(PeripheralManager.EXTRA_PERIPHERAL_ID, id)
                .putExtra(PeripheralManager.EXTRA_PERIPHERAL_STATUS, status));
        // Receivers run on the main looper, so idling it delivers the broadcast before this method
        // returns and callers can check the effects at once.
        idle();
    }

    /**
     * Builds a device with the given name and MAC, marks createBond() as succeeding and broadcasts
     * ACTION_FOUND for it. It returns the device so callers can later send bond-state changes for
     * the same object.
     */
    public static BluetoothDevice sendDeviceFound(Context context, String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setCreatedBond(true);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
        return device;
    }

    public static void sendBondState(Context context, BluetoothDevice device, int bondState) {
        // The state is set on the device before the broadcast because BondStateReceiver reads
        // getBondState() from the device and not from an intent extra.
        shadowOf(device).setBondState(bondState);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * Passes a null convertView so the adapter inflates a fresh row, then joins the name and
     * address with a space, e.g. "Terminal A 00:11:22:33:44:01".
     */
    public static String rowText(ListView listView, int position) {
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(R.id.tvDeviceName)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvDeviceAddress)).getText();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it can register
        // receivers and show dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PeripheralService service = new PeripheralService();
        service.attach("SCANNER", new Scanner(1));
        service.attach("SCANNER", new Scanner(2));
        // The service must be installed before getManager, or the bind finds no matching service.
        installPeripheralService(activity, "com.solralio.peripherals.service.PeripheralService", service);

        PeripheralManager manager = PeripheralManager.getManager(activity, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                System.out.println("callback: connected to " + name.getClassName());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                System.out.println("callback: disconnected from " + name.getClassName());
            }
        });
        // The connection callback runs only once the looper is idled; listsPeripheralsByType
        // expects an empty scanner list before this point.
        idle();
        System.out.println("initializeCashDrawer calls: " + service.getInitializeCashDrawerCalls());
        // PRINTER has no peripherals in the service, so it prints 0; PeripheralManagerTest expects
        // an empty list for it.
        for (String type : new String[] {"SCANNER", "CASH_DRAWER", "PRINTER"}) {
            List<Peripheral> peripherals = manager.getListOfPeripheralsByType(type);
            StringBuilder classes = new StringBuilder();
            peripherals.forEach(p -> classes.append(' ').append(p.getClass().getSimpleName()));
            System.out.println(type + ": " + peripherals.size() + " peripheral(s)" + classes);
        }

        // The listener is registered for SCANNER only, so only status broadcasts of that type
        // reach it.
        manager.addListener((type, id, status) ->
                System.out.println("listener: " + type + " " + id + " is " + status), "SCANNER");
        sendPeripheralStatus(activity, "SCANNER", 2, "CONNECTED");

        Map<String, String> deviceData = new HashMap<>();
        // pairBluetoothDevice registers the receivers and shows the dialog, so it must run before
        // sendDeviceFound or the found broadcasts have no receiver.
        new BTUtility(activity, deviceData).pairBluetoothDevice();
        sendDeviceFound(activity, "Terminal A", "00:11:22:33:44:01");
        BluetoothDevice second = sendDeviceFound(activity, "Terminal B", "00:11:22:33:44:02");
        // The latest dialog is the one BTUtility created, and its view is the ListView it passed
        // to setView.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView listView = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < listView.getCount(); i++) {
            System.out.println("dialog row " + i + ": " + rowText(listView, i));
        }
        // Log output is echoed to stdout only while the scan-mode broadcast is handled, then
        // switched off again by setting the stream back to null.
        ShadowLog.stream = System.out;
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        idle();
        ShadowLog.stream = null;
        // Position 1 is the second device found, so the click calls createBond on Terminal B.
        listView.performItemClick(null, 1, 1);
        System.out.println("clicked row 1, bond state of " + second.getAddress() + ": " + second.getBondState());
        // BOND_BONDED makes BondStateReceiver store Terminal B's MAC under DEVICE_MAC_ADDRESS_KEY
        // and dismiss the dialog, so the next line prints that entry and "dialog showing: false".
        sendBondState(activity, second, BluetoothDevice.BOND_BONDED);
        System.out.println("device data: " + deviceData + ", dialog showing: " + dialog.isShowing());

        // The property holds the host names that the scan reports, comma separated. It is cleared
        // afterwards so no later scan sees it.
        System.setProperty(NetworkDeviceSearch.DEVICES_PROPERTY, "terminal-a.local,terminal-b.local");
        System.out.println("network devices: " + new BTUtility(activity, deviceData).scanNetworkDevices());
        System.clearProperty(NetworkDeviceSearch.DEVICES_PROPERTY);
    }
}
