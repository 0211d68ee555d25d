/*
 * Upgrade step that, on a background thread after a two-second pause, registers a hidden
 * CONNECT_TO_SERVER_SETTINGS entry, reads it back as ClientServerSettings, and copies its server
 * addresses, port, timeout and package size into the local and remote exchange settings, saving
 * each. upgrade starts the thread and returns at once, so the copy happens after the caller has
 * moved on and its outcome is never reported back.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.R;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.settings.ClientServerSettings;
import com.obnoria.erp.settings.SettingsDescription;
import com.obnoria.erp.settings.exchange.LocaleExchangeSettings;
import com.obnoria.erp.settings.exchange.RemoteExchangeSettings;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_53 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_53.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        new Thread(() -> {

            // An interrupted sleep is swallowed and the copy still runs, only sooner.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ignore) {
            }
            // Restricted to the role of LicenseType.FULL and hidden by setVisible(false); it is
            // registered before getSettings so that key can be looked up below.
            SettingsDescription connectToServer = new SettingsDescription(
                    "CONNECT_TO_SERVER_SETTINGS", R.string.connect_to_server_menu, ClientServerSettings.class,
                    Collections.singletonList(LicenseType.FULL.getRole()));
            connectToServer.setVisible(false);
            LiteErp.getConfiguration().getSettingsManager().addSettings(connectToServer);

            ClientServerSettings clientServerSettings;
            try {
                // If the lookup throws, the error is logged and the thread ends with neither
                // exchange settings object changed.
                clientServerSettings = (ClientServerSettings) LiteErp.getSettings("CONNECT_TO_SERVER_SETTINGS");
            } catch (Exception e) {
                logger.error("Failed to upgrade database", e);
                return;
            }

            LocaleExchangeSettings localSettings = (LocaleExchangeSettings) LiteErp.getSettings("EXCHANGE_LOCALE_SETTINGS");
            RemoteExchangeSettings remoteSettings = (RemoteExchangeSettings) LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");

            localSettings.tcpIp.host = clientServerSettings.localServerIp;
            // parseInt turns a string such as "8080" into 8080; a non-numeric string throws
            // NumberFormatException outside any try, ending the thread before save runs.
            localSettings.tcpIp.port = Integer.parseInt(clientServerSettings.userPort);
            localSettings.tcpIp.timeout = Integer.parseInt(clientServerSettings.timeOut);
            localSettings.tcpIp.itemsInPackage = Integer.parseInt(clientServerSettings.itemsInPackage);
            localSettings.save();

            remoteSettings.type = 0;
            remoteSettings.tcpIp.host = clientServerSettings.remoteServerIp;
            remoteSettings.tcpIp.port = Integer.parseInt(clientServerSettings.userPort);
            remoteSettings.tcpIp.timeout = Integer.parseInt(clientServerSettings.timeOut);
            remoteSettings.save();

        }).start();
    }
}
