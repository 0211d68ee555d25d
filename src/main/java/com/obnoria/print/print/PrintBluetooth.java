package com.obnoria.print.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;

import com.obnoria.print.R;
import com.obnoria.print.bt.Connector;
import com.obnoria.print.helper.BluetoothHelper;
import com.obnoria.print.helper.CharsetConverter;
import com.obnoria.print.template.TestTemplate;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prints text on a paired printer over a Bluetooth serial port (SPP) connection: one connection
 * per job, the text is written in the configured charset, nothing is read back.
 */
public class PrintBluetooth implements Print {
    private final static Logger logger = LoggerFactory.getLogger(PrintBluetooth.class);
    private static final String DEFAULT_CHARSET = "Cp1251";

    private final Context appContext;
    private final String address;
    private final boolean insecureConnection;
    private final String charset;
    private final int finishDelay;

    public PrintBluetooth(Context appContext, String address, boolean insecureConnection, String charset, int finishDelay) {
        this.appContext = appContext;
        this.address = address;
        this.insecureConnection = insecureConnection;
        this.charset = TextUtils.isEmpty(charset) ? DEFAULT_CHARSET : charset;
        this.finishDelay = finishDelay;
    }

    @Override
    public void printTest() throws PrintException {
        BluetoothAdapter adapter = getEnabledAdapter();
        BluetoothDevice device = getPairedDevice(adapter);
        String deviceName;
        try {
            deviceName = device.getName();
        } catch (SecurityException e) {
            throw new PrintException(e.getLocalizedMessage(), e);
        }
        String testPage = new TestTemplate().getTestPage(deviceName != null ? deviceName : address);
        send(adapter, device, testPage);
    }

    @Override
    public void print(String text) throws PrintException {
        BluetoothAdapter adapter = getEnabledAdapter();
        send(adapter, getPairedDevice(adapter), text);
    }

    private BluetoothAdapter getEnabledAdapter() throws PrintException {
        BluetoothAdapter adapter = BluetoothHelper.getAdapter(appContext);
        if (adapter == null) {
            throw new PrintException(R.string.print_exception_bluetooth_is_not_supported);
        }
        if (!adapter.isEnabled()) {
            throw new PrintException(R.string.print_exception_bluetooth_is_disabled);
        }
        return adapter;
    }

    /**
     * The printer must be chosen and bonded; a missing, malformed or unpaired address is reported
     * as device not found.
     */
    private BluetoothDevice getPairedDevice(BluetoothAdapter adapter) throws PrintException {
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new PrintException(R.string.print_exception_bluetooth_device_not_found, address != null ? address : "");
        }
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                throw new PrintException(R.string.print_exception_bluetooth_device_not_found, address);
            }
            return device;
        } catch (SecurityException e) {
            throw new PrintException(e.getLocalizedMessage(), e);
        }
    }

    private void send(BluetoothAdapter adapter, BluetoothDevice device, String text) throws PrintException {
        byte[] bytes;
        try {
            bytes = CharsetConverter.getBytes(text, charset);
        } catch (UnsupportedEncodingException e) {
            throw new PrintException("Unsupported charset: " + charset, e);
        }

        Connector connector = new Connector(adapter, device, insecureConnection);
        if (connector.getSocket() == null) {
            throw new PrintException("Failed to create Bluetooth socket for " + address, null);
        }
        try {
            logger.info("Connecting to printer {} (insecure: {})", address, insecureConnection);
            connector.connect();
            OutputStream out = connector.getSocket().getOutputStream();
            out.write(bytes);
            out.flush();
            logger.info("{} bytes are sent to printer {}", bytes.length, address);
            // The printer drops the tail of the data if the socket is closed too early.
            if (finishDelay > 0) {
                Thread.sleep(finishDelay);
            }
        } catch (IOException e) {
            throw new PrintException(e.getLocalizedMessage(), e);
        } catch (SecurityException e) {
            throw new PrintException(e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PrintException("Printing is interrupted", e);
        } finally {
            connector.cancel();
        }
    }
}
