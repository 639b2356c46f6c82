/*
 * Keeps one process-wide manager that connects apps to a peripheral service in another package and
 * hands out peripheral objects by type. The constructor registers a receiver for status broadcasts
 * and, unless created through getLocalManager, asks PackageManager for the service and binds to
 * it. The connection callback stores the service proxy, forwards the event to the caller's
 * callback, initializes the cash drawer and rebinds on every disconnect. Listeners and peripherals
 * sit in per-type lists that are created on first lookup. Scanners come from the service, so they
 * can be listed only after onServiceConnected.
 */
package com.solralio.peripherals;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * PeripheralManager manages the connection to the PeripheralService
 *
 * The PackageManager queries for a service with the implicit intent action "com.solralio.peripherals.service.IPeripheralService",
 * if exactly one is found bind is attempted with an explicit intent.
 * Bind to the service will be re-attempted on every ServiceDisconnected event.
 *
 * On ServiceConnected, initializeCashDrawer() will be called.
 *
 */
public class PeripheralManager {
    public static final String ACTION_PERIPHERAL_STATUS_CHANGED =
            "com.solralio.peripherals.intent.action.PERIPHERAL_STATUS_CHANGED";
    public static final String EXTRA_PERIPHERAL_TYPE = "com.solralio.peripherals.intent.extra.PERIPHERAL_TYPE";
    public static final String EXTRA_PERIPHERAL_STATUS = "com.solralio.peripherals.intent.extra.PERIPHERAL_STATUS";
    public static final String EXTRA_PERIPHERAL_ID = "com.solralio.peripherals.intent.extra.PERIPHERAL_ID";
    public static final String CATEGORY_PERIPHERAL_EVENT =
            "com.solralio.peripherals.intent.category.EVENT";
    private static final String TAG = PeripheralManager.class.getSimpleName();
    /**
     * Shared by getManager and getLocalManager: whichever runs first decides whether the instance
     * has a context, a receiver and a binding, and later calls return that same instance.
     */
    private static PeripheralManager sInstance = null;
    /**
     * Static and overwritten by every getManager call, so only the most recent caller's callback
     * receives connection events.
     */
    private static ServiceConnection sServiceConnectionCallback = null;
    /**
     * Keyed by peripheral type string; getListeners(String) creates each list on first use.
     */
    private final HashMap<String, ArrayList<PeripheralStatusListener>> mListeners;
    /**
     * Per-type cache shared by both lookup methods, so whichever fills a type first decides what
     * the other returns.
     */
    private final HashMap<String, ArrayList<Peripheral>> mPeripherals;
    private final Context mContext;
    /**
     * Set only by the connection callbacks and null while unbound; callers check mServiceBound
     * before using it.
     */
    IPeripheralService mService;
    boolean mServiceBound = false;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "SDK VFITS onServiceConnected for Component Name " + className);
            mService = IPeripheralService.Stub.asInterface(service);
            mServiceBound = true;
            // Forwarded before initializeCashDrawer, so the caller hears of the connection before
            // that remote call is made.
            if (sServiceConnectionCallback != null) {
                sServiceConnectionCallback.onServiceConnected(className, service);
            }
            try{
                // Runs on every connect, so the drawer is set up again each time the service
                // restarts and the rebind succeeds.
                mService.initializeCashDrawer();
            }catch(RemoteException e){
                Log.w(TAG, "Exception in initializeCashDrawer",e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "SDK VFITS onServiceDisconnected for Component Name " + componentName);
            mServiceBound = false;
            mService = null;
            if (sServiceConnectionCallback != null) {
                sServiceConnectionCallback.onServiceDisconnected(componentName);
            }
            // Rebinding repeats the package query, so if the service no longer resolves to exactly
            // one match, no further reconnect is tried.
            startService();//If the service connection was lost, try to reconnect.
        }
    };

    /*
     * Tells the listeners of a peripheral type of the status broadcasts that the service app sends.
     */
    private final BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String peripheralType = intent.getStringExtra(EXTRA_PERIPHERAL_TYPE);
            // Gives -1 when the broadcast carries no id extra.
            int peripheralId = intent.getIntExtra(EXTRA_PERIPHERAL_ID, -1);
            String status = intent.getStringExtra(EXTRA_PERIPHERAL_STATUS);
            // For a type with no listeners this stores an empty list and calls nothing. A missing
            // type extra becomes a null key, which HashMap accepts.
            for (PeripheralStatusListener listener : getListeners(peripheralType)) {
                listener.onStatusChanged(peripheralType, peripheralId, status);
            }
        }
    };

    /*
     *  Gets the singleton PeripheralManager and sets the callback
     *  for service connection events.
     */
    public static PeripheralManager getManager(Context context, ServiceConnection connectionCallback) {
        Log.i(TAG, "SDK VFITS getManager " + context.getApplicationContext());
        Log.i(TAG, "SDK VFITS getManager " + context.getPackageName());
        // Assigned before the instance check, so the callback changes even when the existing
        // manager is returned.
        sServiceConnectionCallback = connectionCallback;
        if (sInstance == null) {
            sInstance = new PeripheralManager(context);
        }
        return sInstance;
    }

    /*
     * Gets the singleton PeripheralManager.
     * Creates it if necessary but does not attempt to bind to the Peripherals service.
     */
    @NonNull
    static PeripheralManager getLocalManager()
    {
        if (sInstance == null) {
            // With no context, no receiver is registered and no bind happens, so mContext stays
            // null on this instance.
            sInstance = new PeripheralManager(null, false);
        }
        return sInstance;
    }


    private PeripheralManager(Context context) {
        this(context, true);
    }

    /*
     *  Inits a PeripheralManager from the application context of the given context,
     *  binding to the service if requested.
     */

    private PeripheralManager(Context context, boolean bind)
    {
        mListeners = new HashMap<>(4);
        mPeripherals = new HashMap<>(4);

        if (context != null) {
            // The application context is kept so the singleton does not hold on to the caller's
            // activity or service.
            mContext = context.getApplicationContext();
            IntentFilter statusFilter = new IntentFilter(ACTION_PERIPHERAL_STATUS_CHANGED);
            statusFilter.addCategory(CATEGORY_PERIPHERAL_EVENT);
            // The service app is another app, so its broadcast needs an exported receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 (TIRAMISU) this overload states explicitly whether the receiver is
                // exported; older versions use the two-argument form.
                mContext.registerReceiver(mStatusReceiver, statusFilter, Context.RECEIVER_EXPORTED);
            } else {
                mContext.registerReceiver(mStatusReceiver, statusFilter);
            }
            if(bind){
                // Binding is asynchronous: mService stays null until onServiceConnected runs.
                startService();
            }
        } else {
            mContext = null;
        }
    }


    private void startService() {
        Intent implicitIntent = new Intent();
        implicitIntent.setAction("com.solralio.peripherals.service.IPeripheralService");
        Intent explicitIntent = createExplicitFromImplicitIntent(mContext, implicitIntent);
        if (explicitIntent != null) {
            try {
                // BIND_AUTO_CREATE starts the service if it is not running. A bind refused here is
                // only logged and is not retried.
                mContext.bindService(explicitIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException | IllegalStateException ex) {
                Log.w(TAG, "Unable to bind to peripheral service.", ex);
            }
        }
    }

    private static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        Intent explicitIntent;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Exactly one match is required: none, as when the service app is absent, or several both
        // return null, and startService then does nothing.
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // The copy keeps the action and adds the component, since bindService rejects implicit
            // intents from Android 5.0 onward.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        } else {
            Log.w(TAG, "createExplicitFromImplicitIntent Query intent service failed.");
            return null;
        }
        return explicitIntent;
    }


    public boolean addListener(PeripheralStatusListener listener, String peripheralType) {
        Log.i(TAG, "SDK VFITS addListener for " + peripheralType + '.');
        // There is no duplicate check: a listener added twice is called twice per broadcast.
        return getListeners(peripheralType).add(listener);
    }

    public boolean removeListener(PeripheralStatusListener listener, String peripheralType) {
        Log.i(TAG, "SDK VFITS removeListener for " + peripheralType + '.');
        // ArrayList.remove drops only the first equal entry and returns false when the listener is
        // absent.
        return getListeners(peripheralType).remove(listener);
    }

    /*
     * Use getListOfPeripheralsByType instead.
     */
    @Deprecated
    public List<Peripheral> getPeripheralsByType(@NonNull String peripheralType) {
        Log.i(TAG, "SDK VFITS getPeripheralsByType for " + peripheralType + '.');
        ArrayList<Peripheral> peripheralsList;
        // Builds local objects without the service: one CashDrawer or Scanner with id 1, added
        // only while the cached list is empty, so repeated calls return the same list.
        peripheralsList = this.getPeripherals().get(peripheralType);

        if (peripheralsList == null) {
            peripheralsList = new ArrayList<>();
            this.getPeripherals().put(peripheralType, peripheralsList);
        }

        switch (peripheralType) {
            case "CASH_DRAWER":
                if (peripheralsList.size() == 0) {
                    CashDrawer cashdrawer = new CashDrawer(1);
                    cashdrawer.setPeripheralManager(this);
                    peripheralsList.add(cashdrawer);
                }
                break;
            case "SCANNER":
                if (peripheralsList.size() == 0) {
                    Scanner scanner = new Scanner(1);
                    scanner.setPeripheralManager(this,mContext);
                    peripheralsList.add(scanner);

                }
                break;
            // Other types get an empty list, which is stored and returned.
            default:
                break;
        }

        return peripheralsList;
    }


    public List<Peripheral> getListOfPeripheralsByType(@NonNull String peripheralType){

        Log.i(TAG, "SDK VFITS getListOfPeripheralsByType for " + peripheralType + '.');
        ArrayList<Peripheral> peripheralsList;
        peripheralsList = this.getPeripherals().get(peripheralType);

        if (peripheralsList == null) {
            peripheralsList = new ArrayList<>();
            this.getPeripherals().put(peripheralType, peripheralsList);
        }

        switch (peripheralType) {
            case "CASH_DRAWER":
                // The cash drawer is still a local object with id 1, not fetched from the service.
                if (peripheralsList.size() == 0) {
                    CashDrawer cashdrawer = new CashDrawer(1);
                    cashdrawer.setPeripheralManager(this);
                    peripheralsList.add(cashdrawer);
                }
                break;
            case "SCANNER":
                if (peripheralsList.size() == 0) {
                    try{
                        // While unbound, the cached list stays empty, so the size check lets a
                        // later call after connection fill it.
                        if(mServiceBound){
                        List<Peripheral> list = mService.getListOfPeripheralsByType(peripheralType);
                        for(Peripheral peripheral : list){
                            // Each returned element is cast to Scanner and linked to this manager
                            // so its calls go through the service.
                            Scanner scanner = (Scanner) peripheral;
                            scanner.setPeripheralManager(this,mContext);
                                peripheralsList.add(scanner);
                            }
                        }
                        else{
                            Log.w(TAG, "Service is not bound. Peripherals cannot be listed");
                        }

                    }
                    catch(RemoteException e){
                        // The exception can only come from the remote call before the loop, so the
                        // list stays empty and a later call retries.
                        Log.e(TAG,"Unrecoverable RemoteException when getting peripherals list",e);
                    }

                }
                break;
            default:
                // An unknown type still gets its own empty list stored in the cache and returned.
                Log.w(TAG, "Unexpected peripheralType in getListOfPeripheralsByType");
                break;
        }

        return peripheralsList;

    }

    @NonNull
    List<PeripheralStatusListener> getListeners(@NonNull String peripheralType) {

        ArrayList<PeripheralStatusListener> listeners;
        listeners = this.getListeners().get(peripheralType);

        // Creating the list on a miss means callers never get null and can add to or remove from
        // it directly.
        if (listeners == null) {
            listeners = new ArrayList<>();
            this.getListeners().put(peripheralType, listeners);
        }

        return listeners;
    }

    @NonNull
    private HashMap<String, ArrayList<PeripheralStatusListener>> getListeners() {
        return mListeners;
    }

    @NonNull
    private HashMap<String, ArrayList<Peripheral>> getPeripherals() {
        return mPeripherals;
    }
}
