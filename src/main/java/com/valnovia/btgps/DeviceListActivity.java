/*
 * Fills one list with bonded devices straight away and adds newly discovered ones as ACTION_FOUND
 * broadcasts arrive. A tap stops discovery and finishes with the address cut from the end of the
 * tapped row.
 */
package com.valnovia.btgps;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and those found by discovery. The chosen device's MAC address is
 * returned in the result Intent under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView devicesListView = findViewById(R.id.devices);
        devicesListView.setAdapter(mDevicesArrayAdapter);
        devicesListView.setOnItemClickListener(mDeviceClickListener);

        // Registered before discovery starts so that no found-device broadcast is missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // Each row is name, newline, address; the click handler depends on the address coming
            // last.
            mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery runs adapter-wide, so it is stopped here rather than left running after the
        // screen closes.
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    // The on-click listener for all devices in the list
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Stopped before returning, because a running discovery slows the connection that
            // follows.
            mBtAdapter.cancelDiscovery();
            // The MAC address is the last 17 chars of the row
            String info = ((TextView) v).getText().toString();
            Intent intent = new Intent();
            // A Bluetooth address is six two-digit hex groups joined by five colons, 17 characters
            // in all, so a row ending in 00:11:22:33:44:55 yields exactly that address whatever
            // the name is.
            intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    // Adds discovered devices that are not paired already
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Bonded devices were already listed in onCreate, so they are skipped here.
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };
}
