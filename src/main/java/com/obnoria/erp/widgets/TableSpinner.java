/*
 * A spinner that owns a TableAdapter made by the subclass in each constructor. It loads the
 * adapter from a table query and then selects the first row, or nothing when there are no rows.
 * Selection changes reach an optional Listener together with a first-call flag. A row can also be
 * selected by its adapter value.
 */
package com.obnoria.erp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.data.EmptyTable;

import java.sql.SQLException;

public abstract class TableSpinner<A extends TableAdapter<T>, T extends EmptyTable> extends Spinner {
    private A adapter;
    private Listener<T> listener;
    /**
     * Stays true until a selection event reaches a non-null listener, so events fired while no
     * listener is set do not use up the first call.
     */
    private boolean isFirstSelectEventCall = true;

    @SuppressWarnings({"WeakerAccess", "unused"})
    public TableSpinner(Context context) {
        super(context);
        initializeAdapter(createAdapter());
    }

    public TableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAdapter(createAdapter());
    }

    protected abstract A createAdapter();

    /**
     * createAdapter runs inside the constructors, before subclass fields are initialized.
     * Implementations should rely only on the view itself, as ValueListSpinner does with
     * getContext.
     */
    private void initializeAdapter(A adapter) {
        this.adapter = adapter;
        setAdapter(adapter);

        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemSelected(adapter.getItem(position), isFirstSelectEventCall);
                    isFirstSelectEventCall = false;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    @Override
    public A getAdapter() {
        return adapter;
    }

    /**
     * A miss throws IllegalArgumentException, which names the table once the adapter has prepared
     * a query. If no items are set, getPosition throws NullPointerException first.
     */
    public void setSelection(String value) {
        if (getAdapter() == null) {
            throw new NullPointerException("Adapter is not set");
        }
        int position = getAdapter().getPosition(value);
        if (position == -1) {
            if (getAdapter().getTableClass() == null) {
                throw new IllegalArgumentException("Value '" + value + "' is not found");
            }
            String tableClass = getAdapter().getTableClass().getName();
            throw new IllegalArgumentException("Value '" + value + "' is not found in table " + tableClass);
        }
        setSelection(position);
    }

    public void setListener(Listener<T> listener) {
        this.listener = listener;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getSelectedItem() {
        return (T) super.getSelectedItem();
    }

    public void simpleQuery(Class<? extends EmptyTable> tableClass) throws SQLException {
        adapter.simpleQuery(tableClass);
        resetSelection();
    }

    public void completeQuery(QueryBuilder<? extends EmptyTable, Long> query) throws SQLException {
        adapter.completeQuery(query);
        resetSelection();
    }

    /**
     * After a reload, row 0 is selected when there is any row and -1 otherwise, so no position
     * from the old list is kept.
     */
    private void resetSelection() {
        if (adapter.getCount() > 0) {
            setSelection(0);
        } else {
            setSelection(-1);
        }
    }

    public interface Listener<T> {
        void onItemSelected(T item, boolean isFirstCall);
    }
}
