package com.obnoria.print.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Access to the device's Bluetooth adapter and the devices paired with it.
 */
public class BluetoothHelper {

    private BluetoothHelper() {
    }

    /**
     * The default adapter, or null when the device has no Bluetooth.
     */
    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Bonded devices; an empty list (never null) when there is no adapter or it is switched off.
     * Needs the BLUETOOTH_CONNECT permission on API 31+.
     */
    public static List<BluetoothDevice> getPairedDevices(Context context) {
        List<BluetoothDevice> devices = new ArrayList<>();
        BluetoothAdapter adapter = getAdapter(context);
        if (adapter == null || !adapter.isEnabled()) {
            return devices;
        }
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            devices.addAll(bonded);
        }
        return devices;
    }
}
