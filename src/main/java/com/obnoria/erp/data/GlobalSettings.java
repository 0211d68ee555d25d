/*
 * Key-value settings rows in gl_settings, each identified by a code string and holding a string
 * value. getValueByCode finds a row by code, using the DAO supplied by the configuration's ORM
 * manager. It returns that row's value, or null when no row matches or the query fails.
 */
package com.obnoria.erp.data;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = "gl_settings")
public class GlobalSettings implements CodeTable, Validated {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(GlobalSettings.class);

    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    protected long _id;
    @DatabaseField
    protected String code;
    @DatabaseField
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void validate(String tableName) throws ValidateException {
        LiteErpOrmHelper.validateAllColumnsPresence(getClass(), tableName);
    }

    /**
     * Returns _id, the real id of this row.
     */
    @Override
    public long getId() {
        return _id;
    }

    /**
     * Known codes to pass to getValueByCode.
     */
    public static class KeyCodes {
        public static final String ADMIN_USER_PASS = "ADMIN_USER_PASS";
    }

    /**
     * If several rows share the code, the first one returned wins. Query errors are logged and
     * give null, so callers cannot tell a failure from an absent code.
     */
    public static String getValueByCode(String code){
        EmptyTableDao ormHelper = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(GlobalSettings.class);
        try {
            List<EmptyTable> items = ormHelper.getDao().queryBuilder().where().eq(CODE, code).query();
            if(items != null && !items.isEmpty()) {
                // The DAO is typed to EmptyTable, so the row is cast back to GlobalSettings.
                return ((GlobalSettings) items.get(0)).getValue();
            }
            return null;
        } catch (SQLException e) {
            logger.error("Failed to get value by code {}",code, e);
            return null;
        }
    }

}
