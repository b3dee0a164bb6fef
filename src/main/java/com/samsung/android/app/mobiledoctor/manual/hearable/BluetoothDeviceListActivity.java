/*
 * Shows the bonded Bluetooth devices in a plain ListView and returns the address of the one
 * tapped. Two lists are filled in the same order, one of devices and one of display labels, so the
 * tapped position indexes both.
 */
package com.samsung.android.app.mobiledoctor.manual.hearable;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; the one picked is returned to the caller as
 * EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class BluetoothDeviceListActivity extends Activity {
    private static final String TAG = "GDBUDS_BluetoothDeviceListActivity";

    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so leaving without a pick, for example with Back, reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        final List<BluetoothDevice> devices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or no bonded set, the list stays empty and the only possible outcome is
        // the canceled result.
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                devices.add(device);
                // The label is the name, a newline and the address; a device with no name shows as
                // "null".
                names.add(device.getName() + "\n" + device.getAddress());
            }
        }
        Log.i(TAG, "paired devices : " + names.size());

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress());
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
        setContentView(listView);
    }
}
