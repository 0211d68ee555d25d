/*
 * Adapter for ValueListTable rows that shows each row's presentation text and finds rows by the
 * row's value string.
 */
package com.obnoria.erp.widgets;

import android.content.Context;

import com.obnoria.erp.data.ValueListTable;

public class ValueListAdapter extends TableAdapter<ValueListTable> {
    public ValueListAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getPresentation(ValueListTable item) {
        return item.getPresentation();
    }

    @Override
    protected String getValue(ValueListTable item) {
        return item.getValue();
    }
}
