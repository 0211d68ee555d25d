/*
 * TableSpinner for ValueListTable rows. Both constructors pass straight through, and the adapter
 * is a ValueListAdapter built on the spinner's own context.
 */
package com.obnoria.erp.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obnoria.erp.data.ValueListTable;

public class ValueListSpinner extends TableSpinner<ValueListAdapter, ValueListTable> {
    public ValueListSpinner(Context context) {
        super(context);
    }

    public ValueListSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ValueListAdapter createAdapter() {
        return new ValueListAdapter(this.getContext());
    }
}
