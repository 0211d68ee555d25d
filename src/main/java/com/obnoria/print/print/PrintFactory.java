/*
 * Builds the Bluetooth-backed Print implementation from a configuration holder; createPrint first
 * stores the application context in Global, which the resource-id constructors of PrintException
 * read back, then passes each configuration field to the PrintBluetooth constructor.
 */
package com.obnoria.print.print;

import android.content.Context;

import com.obnoria.print.helper.Global;

public class PrintFactory {

    private PrintFactory() {
    }

    public static Print createPrint(Context appContext, BluetoothConfiguration configuration) {
        Global.setAppContext(appContext);
        return new PrintBluetooth(appContext, configuration.address, configuration.insecureConnection, configuration.charset, configuration.finishDelay);
    }

    /**
     * Plain mutable holder whose fields are read only inside createPrint, so reassigning them
     * later does not change a printer already created.
     */
    public static class BluetoothConfiguration {
        public String address;
        public boolean insecureConnection;
        public String charset;
        public int finishDelay;

        public BluetoothConfiguration(String address, boolean insecureConnection, String charset, int finishDelay) {
            this.address = address;
            this.insecureConnection = insecureConnection;
            this.charset = charset;
            this.finishDelay = finishDelay;
        }
    }

}
