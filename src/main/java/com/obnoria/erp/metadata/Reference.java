/*
 * Metadata entry for a reference with an optional parent reference and table name, both kept as
 * strings and resolved only when read.
 */
package com.obnoria.erp.metadata;

import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;

/**
 * Класс представляющий сущность справочника
 */
public class Reference extends MetadataWithTable {

    private String parentReference;
    private String tableName;

    public Reference() {
        super(MetadataType.REFERENCE);
    }

    /**
     * A null or empty name means no parent; otherwise the Reference is looked up through
     * MetadataHelper on each call.
     */
    public Reference getParentReference() {
        if (parentReference == null || "".equals(parentReference)) {
            return null;
        }
        return MetadataHelper.getReference(parentReference);
    }

    public void setParentReference(String parentReference) {
        this.parentReference = parentReference;
    }

    /**
     * Falls back to a name that LiteErpOrmHelper derives from the table class when no explicit
     * table name is set.
     */
    public String getTableName() {
        if (tableName == null || "".equals(tableName)) {
            return LiteErpOrmHelper.getTableName(getTableClass());
        } else {
            return tableName;
        }
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getParentReferenceName() {
        return parentReference;
    }
}
