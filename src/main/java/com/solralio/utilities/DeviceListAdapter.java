/*
 * Backs the pairing dialog's ListView, turning each BluetoothDevice into a row by filling the
 * layout's tvDeviceName and tvDeviceAddress views with the device's name and address. The layout
 * passed in must contain both ids.
 */
package com.solralio.utilities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solralio.payment_sdk.R;

import java.util.List;

/**
 * Shows one row a Bluetooth device: its name and its address.
 */
class DeviceListAdapter extends ArrayAdapter<BluetoothDevice> {
    private final LayoutInflater mLayoutInflater;
    private final int mViewResourceId;

    DeviceListAdapter(Context context, int resourceId, List<BluetoothDevice> devices) {
        super(context, resourceId, devices);
        mLayoutInflater = LayoutInflater.from(context);
        mViewResourceId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled in place; otherwise a new one is inflated without attaching
        // it, because the ListView adds the row itself.
        View view = convertView != null ? convertView : mLayoutInflater.inflate(mViewResourceId, parent, false);
        // The item at the position is read from the list given to the constructor, which for
        // BTUtility is its live device list.
        BluetoothDevice device = getItem(position);
        ((TextView) view.findViewById(R.id.tvDeviceName)).setText(device.getName());
        ((TextView) view.findViewById(R.id.tvDeviceAddress)).setText(device.getAddress());
        return view;
    }
}
