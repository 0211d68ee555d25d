/*
 * The same column display settings as ColumnSettings, mapped by ORMLite to the separate
 * default_column_settings table. It has identical fields, and its constructors only delegate to
 * the parent. DBVersion.insertColumnSettings writes each new setting here as well as to
 * column_settings.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.table.DatabaseTable;

/**
 * The annotation on this subclass points ORMLite at its own table, while every field mapping is
 * inherited.
 */
@DatabaseTable(tableName = DefaultColumnSettings.TABLE_NAME)
public class DefaultColumnSettings extends ColumnSettings {

    public static final String TABLE_NAME = "default_column_settings";

    /**
     * No-argument constructor that ORMLite uses to build rows read from this table.
     */
    public DefaultColumnSettings() {
        super();
    }

    public DefaultColumnSettings(String table, int layout, String columnName, int position) {
        super(table, layout, columnName, position);
    }

    public DefaultColumnSettings(String table, int layout, String columnName, int displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type) {
        super(table, layout, columnName, displayName, width, visible, from_new_line, position, align, type);
    }

    public DefaultColumnSettings(String table, int layout, String columnName, String displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type) {
        super(table, layout, columnName, displayName, width, visible, from_new_line, position, align, type);
    }

    public DefaultColumnSettings(String table, int layout, String columnName, int displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type, boolean stretchable, boolean wrap_text) {
        super(table, layout, columnName, displayName, width, visible, from_new_line, position, align, type, stretchable, wrap_text);
    }

    public DefaultColumnSettings(String table, int layout, String columnName, String displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type, boolean stretchable, boolean wrap_text) {
        super(table, layout, columnName, displayName, width, visible, from_new_line, position, align, type, stretchable, wrap_text);
    }

    /** Overwrite original method to return the inherited instance */
    @Override
    public DefaultColumnSettings setDecimalScale(int decimalScale) {
        // Only this setter is narrowed. The other setters still return ColumnSettings, so a chain
        // must call this one first if it needs to keep the subtype.
        super.setDecimalScale(decimalScale);
        return this;
    }

}
