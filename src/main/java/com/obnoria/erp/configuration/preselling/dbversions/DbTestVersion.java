/*
 * Seeds the app with sample data from raw resources, each a prebuilt SQLite file. When a
 * resource's matching table is missing or empty, the file is copied into the app's database
 * directory and then installed into that table through DbInstall with REPLACE.
 * installTestDatabases drives this by calling createTestDbFromResources and then installTestDb for
 * each resource, and both static helpers can also be called on their own. Table names come from
 * the file name with its .db suffix removed, so every registered name must end in .db.
 */
package com.obnoria.erp.configuration.preselling.dbversions;

import android.content.Context;

import com.obnoria.erp.R;
import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.extensions.exchange.DbInstall;
import com.obnoria.erp.extensions.exchange.InstallActionType;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.SQLiteHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbTestVersion {

    private static final Logger logger = LoggerFactory.getLogger(DbTestVersion.class);

    /**
     * Keyed by raw resource id. As a HashMap it has no fixed iteration order, so the tables are
     * seeded in no particular order.
     */
    private final HashMap<Integer, TestDbDescription> testDbs = new HashMap<>();

    public DbTestVersion() {
        addTestDbResource(R.raw.ref_products, new TestDbDescription("ref_products.db"));
        addTestDbResource(R.raw.ref_customers, new TestDbDescription("ref_customers.db"));
        addTestDbResource(R.raw.vl_trade_points, new TestDbDescription("vl_trade_points.db"));
        addTestDbResource(R.raw.vl_cat_prices, new TestDbDescription("vl_cat_prices.db"));
        addTestDbResource(R.raw.vl_pay_types, new TestDbDescription("vl_pay_types.db"));
        addTestDbResource(R.raw.vl_delivery_types, new TestDbDescription("vl_delivery_types.db"));
        addTestDbResource(R.raw.doc_debts, new TestDbDescription("doc_debts.db"));
        addTestDbResource(R.raw.doc_debts_products, new TestDbDescription("doc_debts_products.db"));
        addTestDbResource(R.raw.gl_settings, new TestDbDescription("gl_settings.db"));
        addTestDbResource(R.raw.customer_product_data, new TestDbDescription("customer_product_data.db"));
        addTestDbResource(R.raw.routes, new TestDbDescription("routes.db"));
    }

    private void addTestDbResource(int id, TestDbDescription dbDescription) {
        testDbs.put(id, dbDescription);
    }

    private String getTestDbName(int resId) {
        if (testDbs.get(resId) != null) {
            return testDbs.get(resId).dbName;
        } else return null;
    }

    public void installTestDatabases() {
        for (Integer k : testDbs.keySet()) {
            TestDbDescription testDbDescription = testDbs.get(k);
            if (null == testDbDescription) continue;
            // Drops the last three characters, the .db suffix, so routes.db gives the table name
            // routes.
            String tableName = testDbDescription.dbName.substring(0, testDbDescription.dbName.length() - 3);
            // A table that exists and already has rows is skipped and keeps its data.
            if (!SQLiteHelper.isTableExist(tableName) || SQLiteHelper.isTableEmpty(tableName)) {
                boolean createSuccess = createTestDbFromResources(k, testDbDescription.dbName);
                if (createSuccess) {
                    // getTestDbName(k) returns the same dbName held by testDbDescription.
                    // Installation runs only after the file copy has succeeded.
                    installTestDb(getTestDbName(k));
                }
            }
        }
    }

    public static void installTestDb(String dbFileName) {
        DbInstall dbInstall = new DbInstall();
        Context appContext = LiteErp.getAppContext();
        // replace removes every .db occurrence, not just a trailing one. For the registered names
        // the result equals the suffix strip done in installTestDatabases.
        String tableName = dbFileName.replace(".db", "");
        try {
            // The source is the file in the app database path, so createTestDbFromResources must
            // have written it first. A ValidateException is logged and the table is left as
            // installTable left it.
            dbInstall.installTable(appContext.getDatabasePath(dbFileName).getAbsolutePath(), tableName,
                    InstallActionType.REPLACE);
        } catch (ValidateException e) {
            logger.error("Failed to install test db file: {}", dbFileName, e);
        }
    }

    /**
     * Returns false on any IOException; the streams are closed in either case.
     */
    public static boolean createTestDbFromResources(int DbFileResourceId, String dbFileName) {
        Context appContext = LiteErp.getAppContext();
        // openRawResource sits outside the try, so an unknown resource id throws
        // Resources.NotFoundException to the caller instead of returning false.
        InputStream in = appContext.getResources().openRawResource(DbFileResourceId);
        FileOutputStream out = null;

        try {
            // FileOutputStream replaces any existing file of the same name in the database
            // directory.
            out = new FileOutputStream(appContext.getDatabasePath(dbFileName));
            byte[] buff = new byte[1024];
            int read = 0;
            // Copies in 1024-byte chunks and writes only the bytes actually read, so a final short
            // read of 300 bytes writes 300.
            while ((read = in.read(buff)) != -1) {
                out.write(buff, 0, read);
                out.flush();
            }
            out.close();
            in.close();
            logger.info("Test DB was created: {}", dbFileName);
            return true;
        } catch (IOException e) {
            logger.error("Failed to create test DB: {}", dbFileName, e);
            return false;
        } finally {
            // For streams already closed in the try block, close has no further effect. This block
            // matters when the copy throws partway through.
            try {
                if (out != null) out.close();
            } catch (IOException ignored) {
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Holds only the database file name; installTestDatabases and installTestDb derive the table
     * name from it.
     */
    public static class TestDbDescription {
        public String dbName;

        public TestDbDescription(String dbName) {
            this.dbName = dbName;
        }
    }
}
