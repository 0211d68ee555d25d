/*
 * Opens a Bluetooth RFCOMM client socket to a device using the Serial Port Profile service UUID,
 * as a secure or insecure socket depending on the constructor flag. The constructor only creates
 * the socket and keeps any creation error. connect then performs the blocking connection, cancel
 * closes the socket, and getSocket hands the socket to the caller for its streams.
 */
package com.obnoria.print.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

public class Connector extends Thread {
    /**
     * The well-known Serial Port Profile UUID, used to look up the device's serial channel.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter mBluetoothAdapter;
    private final BluetoothSocket mmSocket;
    private IOException mCreateError;

    public Connector(BluetoothAdapter bluetoothAdapter, BluetoothDevice device, boolean insecure) {
        this.mBluetoothAdapter = bluetoothAdapter;
        BluetoothSocket tmp = null;

        try {
            if (insecure) {
                tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } else {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }
        } catch (IOException e) {
            this.mCreateError = e;
        }

        // Stays null if socket creation failed; connect then reports the stored cause and
        // cancel does nothing.
        this.mmSocket = tmp;
    }

    /**
     * Discovery is stopped first because a running scan slows the connection; a SecurityException
     * from a missing permission is ignored so the connect still goes ahead. On failure the socket
     * is closed before the error is rethrown, so the same Connector cannot connect again.
     */
    public void connect() throws IOException {
        if (this.mmSocket == null) {
            throw new IOException("Socket creation failed", this.mCreateError);
        }

        try {
            this.mBluetoothAdapter.cancelDiscovery();
        } catch (SecurityException e) {
        }

        try {
            this.mmSocket.connect();
        } catch (IOException e) {
            try {
                this.mmSocket.close();
            } catch (IOException closeException) {
            }

            throw e;
        }
    }

    /**
     * Closing the socket makes a blocked connect on another thread fail with an IOException;
     * errors from closing are ignored.
     */
    public void cancel() {
        if (this.mmSocket == null) {
            return;
        }

        try {
            this.mmSocket.close();
        } catch (IOException e) {
        }

    }

    public BluetoothSocket getSocket() {
        return this.mmSocket;
    }
}
