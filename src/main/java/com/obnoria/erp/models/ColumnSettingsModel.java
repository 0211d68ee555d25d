/*
 * Reads and writes user column settings rows keyed by table name and layout. Layout ids are
 * translated to their alias through the layout manager before they are used in these queries,
 * except in saveColumnSettings, which compares the layout stored in the object. A reset deletes
 * the rows for one table and layout pair and copies that pair's rows back from
 * default_column_settings. If that table has no rows for the pair, the reset leaves the pair with
 * no settings.
 */
package com.obnoria.erp.models;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColumnSettingsModel extends BaseDaoModel<ColumnSettings> {

	private static final Logger logger = LoggerFactory
            .getLogger(ColumnSettingsModel.class);

    /**
     * Pairs a table name with a layout id so that several pairs can be reset in one call to
     * resetColumnSettingsScope.
     */
    public static class ColumnsKey {
        String tableName;
        int layoutId;

        public ColumnsKey(String tableName, int layoutId) {
            this.tableName = tableName;
            this.layoutId = layoutId;
        }
    }

    /**
     * Keys are reset one at a time in list order. A SQL failure on one key is only logged by
     * resetColumnSettings, so the keys after it are still processed.
     */
    public void resetColumnSettingsScope(List<ColumnsKey> keys)
    {
        for (ColumnsKey key : keys) {
            resetColumnSettings(key.tableName, key.layoutId);
        }
    }

    /**
     * The rows are deleted through the ORM and then copied back with raw SQL. The table name is
     * bound as a parameter, while the integer layout alias is concatenated into the statement. _id
     * is not in the copied column list, so the inserted rows get whatever ids the table assigns to
     * new rows. Only java.sql.SQLException is caught and logged. Errors thrown by execSQL are
     * Android runtime exceptions, so they propagate to the caller.
     */
    public void resetColumnSettings(String tableName, int layoutId) {
        try {
            DeleteBuilder<ColumnSettings, Long> db = getDao().deleteBuilder();
            db.where().eq("layout", getLayoutAlias(layoutId)).and()
                    .eq("table", tableName);
            getDao().delete(db.prepare());
            SQLiteDatabase database = LiteErpOrmHelper.getInstance()
                    .getWritableDatabase();
            database.execSQL("INSERT INTO column_settings (\"table\", layout, column_name, display_name, visible, width, stretchable, wrap_text, from_new_line, position, align, type, decimal_scale, widget_type, dynamic)"
                    + " SELECT \"table\", layout, column_name, display_name, visible, width, stretchable, wrap_text, from_new_line, position, align, type, decimal_scale, widget_type, dynamic"
                    + " FROM default_column_settings WHERE \"table\"=? AND layout="
                    + getLayoutAlias(layoutId), new Object[]{tableName});
        } catch (SQLException e) {
            logger.error("Failed to reset column settings", e);
        }
    }

    /**
     * Works as an upsert matched on layout, table and column_name. If any matching row exists, the
     * row is updated by the id carried in settings; otherwise a new row is created. The layout is
     * compared exactly as stored in the object, with no alias translation.
     */
    public void saveColumnSettings(ColumnSettings settings) {
        try {
            List<ColumnSettings> list = getDao().queryBuilder().where()
                    .eq("layout", settings.getLayout()).and()
                    .eq("table", settings.getTable()).and()
                    .eq("column_name", settings.getColumnName())
                    .query();
            if (list != null && !list.isEmpty()) {
                getDao().update(settings);
            } else {
                getDao().create(settings);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Scans the list linearly and returns the first entry whose column name equals id. Entries
     * with a null name are skipped. It returns null when the list is null or when nothing matches.
     */
    public static ColumnSettings getSettingsByColumnId(
            List<ColumnSettings> allowedColumns, String id) {
        if (allowedColumns != null) {
            for (ColumnSettings settings : allowedColumns) {
                if (settings.getColumnName() != null
                        && settings.getColumnName().equals(id)) {
                    return settings;
                }
            }
        }

        return null;
    }

    private static int getLayoutAlias(int layout) {
        return LiteErp.getConfiguration().getLayoutManager().getAliasOrThrow(layout);
    }

    public List<ColumnSettings> getSettings(int layout, String table) {
        try {
            QueryBuilder<ColumnSettings, Long> qb = getDao().queryBuilder();
            qb.where().eq("layout", getLayoutAlias(layout))
                    .and()
                    .eq("table", table);
            return qb.query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Static, so it builds its own DAO from the shared helper's connection source instead of going
     * through an instance's getDao. The query filters on table and column name only, so a row from
     * any layout can match. It returns the first row, or null if there are none.
     */
    public static ColumnSettings getColumnSettings(String table, String columnName) {
        try {

            Dao<ColumnSettings, Long> dao = DaoManager.createDao(LiteErpOrmHelper.getInstance().getConnectionSource(), ColumnSettings.class);
            QueryBuilder<ColumnSettings, Long> qb = dao.queryBuilder();

            qb.where()
                    .eq("table", table)
                    .and()
                    .eq("column_name", columnName).query();

            List<ColumnSettings> result = qb.query();


            return result.isEmpty() ? null : result.get(0);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected Class<ColumnSettings> getDaoClass() {
        return ColumnSettings.class;
    }
}
