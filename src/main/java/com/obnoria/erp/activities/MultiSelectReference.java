/*
 * Default helpers for multi-select reference screens. They read the document details from the
 * intent: the document table name, its field names and the document id. getExtraFields turns these
 * into join field names for the query.
 */
package com.obnoria.erp.activities;

import android.os.Bundle;

import com.obnoria.erp.models.ReferenceModel;

import java.util.ArrayList;

public interface MultiSelectReference {
    public static final String EXTRA_DOC_FIELDS = "doc_fields";
    public static final String EXTRA_DOC_TABLE_NAME = "doc_table_name";
    public static final String EXTRA_DOC_ID = "doc_id";

    MetadataBaseActivity getActivity() ;

    /**
     * Returns an empty list unless the table name is present and there is at least one field.
     * Otherwise it returns one join name per field plus one for the table's "_id"; for example,
     * fields {"qty"} give two entries, for "qty" and "_id". The intent extras must be non-null.
     */
    default ArrayList<String> getExtraFields() {
        Bundle extras = getActivity().getIntent().getExtras();
        String[] docFields = extras.getStringArray(EXTRA_DOC_FIELDS);
        String doсTableName = extras.getString(EXTRA_DOC_TABLE_NAME);

        ArrayList<String> extraFields = new ArrayList<>();
        if (docFields != null && docFields.length > 0 && doсTableName != null) {
            for (String docField : docFields) {
                extraFields.add(ReferenceModel.getAsJoinFieldName(doсTableName, docField));
            }
            extraFields.add(ReferenceModel.getAsJoinFieldName(doсTableName, "_id"));
        }
        return extraFields;
    }

    default String getExtraDocTableName(){
        Bundle extras = getActivity().getIntent().getExtras();
        return extras.getString(EXTRA_DOC_TABLE_NAME);
    }

    default long getDocId(){
        // mode 2 is the multiselect mode
        if (getActivity().getMode() != 2) {
            throw new NullPointerException("Mode should be multiselect");
        }
        Bundle extras = getActivity().getIntent().getExtras();
        // getLong returns 0 when the extra is missing.
        return extras.getLong(EXTRA_DOC_ID);
    }
}
