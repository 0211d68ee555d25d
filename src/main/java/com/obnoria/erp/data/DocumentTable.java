/*
 * Base row for document tables: a generated _id, a document number, and a date_time stored as a
 * long. validate passes the runtime class and the table name to
 * LiteErpOrmHelper.validateAllColumnsPresence.
 */
package com.obnoria.erp.data;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

public class DocumentTable implements EmptyTable, Validated {

    private static final long serialVersionUID = 1L;

    public static final String NUMBER = "number";
    public static final String DATE_TIME = "date_time";

    /**
     * BaseColumns._ID is "_id", the same name as EmptyTable.ID.
     */
    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    protected long _id;
    @DatabaseField
    protected String number;
    @DatabaseField
    protected long date_time;

    @Override
    public long getId() {
        return _id;
    }

    public String getNumber() {
        return number;
    }

    public DocumentTable setNumber(String number) {
        this.number = number;
        return this;
    }

    public long getDateTime() {
        return date_time;
    }

    public DocumentTable setDateTime(long dateTime) {
        date_time = dateTime;
        return this;
    }

    @Override
    public void validate(String tableName) throws ValidateException {
        // getClass() is the runtime subclass, so that subclass's own mapped fields are checked,
        // not only these.
        LiteErpOrmHelper.validateAllColumnsPresence(getClass(), tableName);
    }
}
