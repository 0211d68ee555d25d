/*
 * Keeps the registered table model classes in registration order, plus a lazily filled cache
 * holding one EmptyTableDao per class. getModelClass scans the list in order and returns the first
 * class whose table name, as LiteErpOrmHelper reports it, equals the given name, or null if none
 * match.
 */
package com.obnoria.erp.managers;

import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OrmManager {
    private final List<Class<?>> tablesClasses;

    protected HashMap<Class<? extends EmptyTable>, EmptyTableDao> tablesDaoInstance = new HashMap<>();


    public OrmManager() {
        tablesClasses = new ArrayList<>();
    }

    /**
     * Duplicates are not checked; a class added twice stays in the list twice. Returns this so
     * registrations can be chained.
     */
    public OrmManager addTableClass(Class<? extends EmptyTable> tableClass) {
        tablesClasses.add(tableClass);
        return this;
    }

    public List<Class<?>> getTablesClasses() {
        return tablesClasses;
    }

    public Class<?> getModelClass(String tableName) {
        for (Class<?> tablesClass : tablesClasses) {
            if (tableName.equals(LiteErpOrmHelper.getTableName(tablesClass))) {
                return tablesClass;
            }
        }

        return null;
    }

    @SuppressWarnings("unchecked")
    public EmptyTableDao getTableDaoInstance(Class<? extends EmptyTable> tableClass) {
        EmptyTableDao dao = tablesDaoInstance.get(tableClass);
        // The DAO for a class is created on its first request and the same instance is returned
        // afterwards.
        if (dao == null) {
            tablesDaoInstance.remove(tableClass);
            dao = new EmptyTableDao(tableClass);
            tablesDaoInstance.put(tableClass, dao);
        }
        return dao;
    }
}
