/*
 * Persists which columns of each table are chosen for fast filtering, one row per table-and-column
 * pair in fast_filter_settings. getFastFilterColumns reads all rows for one table through the
 * ORMLite DAO and returns their column names as a set.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = FastFilterSettingTable.TABLE_NAME)
public class FastFilterSettingTable implements EmptyTable{

    public static final String TABLE_NAME = "fast_filter_settings";
    public static final String COLUMN_NAME = "column_name";
    public static final String TABLE_NAME_COLUMN = "table_name";

    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * Indexed because rows are queried by table name.
     */
    @DatabaseField(columnName = TABLE_NAME_COLUMN, index = true)
    private String tableName;
    @DatabaseField(columnName = COLUMN_NAME)
    private String columnName;

    /**
     * No-argument constructor that ORMLite needs to build rows.
     */
    public FastFilterSettingTable() {
    }

    public FastFilterSettingTable(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    @Override
    public long getId() {
        return _id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Duplicate rows collapse in the HashSet, and order is not kept. A table with no rows gives an
     * empty set, and SQL errors propagate to the caller.
     */
    public static Set<String> getFastFilterColumns(String tableName) throws SQLException {
        Dao<FastFilterSettingTable, ?> dao = LiteErpOrmHelper.getInstance().getDao(FastFilterSettingTable.class);
        List<FastFilterSettingTable> listWithSettings = dao.queryForEq(TABLE_NAME_COLUMN, tableName);

        Set<String> result = new HashSet<>();
        for (FastFilterSettingTable item: listWithSettings){
            result.add(item.getColumnName());
        }
        return result;
    }

}
