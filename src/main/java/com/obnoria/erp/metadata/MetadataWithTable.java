/*
 * Base for metadata entries backed by a data table class; the class is null when the parser found
 * no tableClass attribute.
 */
package com.obnoria.erp.metadata;

import com.obnoria.erp.data.EmptyTable;

public abstract class MetadataWithTable extends MetadataBase {

    private Class<? extends EmptyTable> tableClass;

    public MetadataWithTable(MetadataType type) {
        super(type);
    }

    public Class<? extends EmptyTable> getTableClass() {
        return tableClass;
    }

    public void setTableClass(Class<? extends EmptyTable> tableClass) {
        this.tableClass = tableClass;
    }
}
