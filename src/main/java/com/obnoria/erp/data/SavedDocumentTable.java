package com.obnoria.erp.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * The table represents a single saved document
 */
public class SavedDocumentTable extends DocumentTable {

    /**
     * Column name for queries; it matches the save_date_time field name used as the column.
     */
    public static final String SAVE_DATE_TIME = "save_date_time";

    private static final long serialVersionUID = 1L;

    /** When the document was saved. */
    @DatabaseField
    protected long save_date_time;

    public long getSaveDateTime() {
        return save_date_time;
    }

    public void setSaveDateTime(long saveDateTime) {
        this.save_date_time = saveDateTime;
    }
}
