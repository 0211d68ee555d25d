package com.obnoria.erp.extensions.customtable;

/**
 * A custom table listed in custom_tables.xml: the SQLite table name and the label shown to the
 * user.
 */
public class CustomTable {

    private final String tableName;
    private final String label;

    public CustomTable(String tableName, String label) {
        this.tableName = tableName;
        this.label = label;
    }

    public String getTableName() {
        return tableName;
    }

    public String getLabel() {
        return label;
    }
}
