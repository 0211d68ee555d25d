/*
 * Base row for a document's line table, linked to its document by an indexed doc_id, with the same
 * validate hook as DocumentTable.
 */
package com.obnoria.erp.data;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

public class DocumentTableTable implements EmptyTable, Validated {

    private static final long serialVersionUID = 1L;

    public static final String DOC_ID = "doc_id";

    @DatabaseField(columnName = BaseColumns._ID, generatedId = true)
    protected long _id;
    /**
     * doc_id is a nullable Long, and getDocId unboxes it, so reading a row whose doc_id is null
     * throws NullPointerException.
     */
    @DatabaseField(index = true)
    protected Long doc_id;

    @Override
    public long getId() {
        return _id;
    }

    public long getDocId() {
        return doc_id;
    }

    public DocumentTableTable setDocId(long docId) {
        doc_id = docId;
        return this;
    }

    @Override
    public void validate(String tableName) throws ValidateException {
        LiteErpOrmHelper.validateAllColumnsPresence(getClass(), tableName);
    }

}
