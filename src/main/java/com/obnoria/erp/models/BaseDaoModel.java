/*
 * Lazily creates and caches an ORMLite DAO with Long keys for the entity class that a subclass
 * returns from getDaoClass. The ORM helper is built on first use, and the DAO is looked up once
 * and then reused by later calls on the same instance.
 */
package com.obnoria.erp.models;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.sql.SQLException;

public abstract class BaseDaoModel<TData> {
    /**
     * Captured when the instance is built and possibly null at that point, so the helper falls
     * back to fetching the context again when it is created.
     */
    private final Context context = LiteErp.getAppContext();
    private LiteErpOrmHelper helperInstance;
    private Dao<TData, Long> daoModel;

    protected LiteErpOrmHelper getLiteErpDbHelperInstance() {
        if (helperInstance == null) {
            helperInstance = new LiteErpOrmHelper(context == null ? LiteErp.getAppContext() : context);
        }

        return helperInstance;
    }

    public Dao<TData, Long> getDao() {
        if (daoModel == null) {
            try {
                // A closed writable database causes the cached helper to be dropped, so the
                // following call builds a fresh helper before the DAO is looked up.
                if (!getLiteErpDbHelperInstance().getWritableDatabase().isOpen()) {
                    helperInstance = null;
                }

                daoModel = getLiteErpDbHelperInstance().getDao(getDaoClass());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        return daoModel;
    }

    protected abstract Class<TData> getDaoClass();

    public String getTableName() {
        return LiteErpOrmHelper.getTableName(getDaoClass());
    }
}
