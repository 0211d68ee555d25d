/*
 * A BaseDaoModel for any EmptyTable class chosen at runtime, given either the class itself or its
 * fully qualified name.
 */
package com.obnoria.erp.data;

import com.obnoria.erp.models.BaseDaoModel;

public class EmptyTableDao extends BaseDaoModel<EmptyTable> {

    Class<? extends EmptyTable> clazz;

    /**
     * An unknown class name becomes IllegalArgumentException. The cast is unchecked, so a class
     * that does not implement EmptyTable is not rejected here.
     */
    public EmptyTableDao(String clazz) {
        try {
            //noinspection unchecked
            this.clazz = (Class<? extends EmptyTable>) Class.forName(clazz);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public EmptyTableDao(Class<? extends EmptyTable> clazz) {
        this.clazz = clazz;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<EmptyTable> getDaoClass() {
        // The base model works on EmptyTable, so the stored subclass is cast to that type.
        return (Class<EmptyTable>) clazz;
    }
}
