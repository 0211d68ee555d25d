/*
 * Upgrade step that, on a background thread after two seconds, clears the stored dropbox access
 * token in the remote exchange settings and saves them; upgrade returns before this runs.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.settings.exchange.RemoteExchangeSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBVersion_55 implements DBVersion {

    private static final Logger logger = LoggerFactory.getLogger(DBVersion_55.class);

    @Override
    public void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        new Thread(() -> {

            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                logger.error("Failed to sleep", e);
                return;
            }
            RemoteExchangeSettings settings = (RemoteExchangeSettings) LiteErp.getSettings("EXCHANGE_REMOTE_SETTINGS");
            settings.dropbox.accessToken = null;
            settings.save();

        }).start();
    }
}
