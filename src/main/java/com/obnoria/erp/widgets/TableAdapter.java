/*
 * Supplies ORM table rows to a spinner. A query on a table class is built ordered by _id
 * ascending, run, and its rows kept as the item list, and each view shows a row as text.
 * Subclasses supply two strings per row: the presentation shown to the user and the value used to
 * find the row. Until a list is set, the count is 0 and the position lookups throw.
 */
package com.obnoria.erp.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.helpers.LiteErp;

import java.sql.SQLException;
import java.util.List;

public abstract class TableAdapter<T extends EmptyTable> extends BaseAdapter implements SpinnerAdapter {
    private List<? extends T> items;
    /**
     * Set only by prepareQuery and null before any query; TableSpinner reads it to name the table
     * in its error message.
     */
    private Class<? extends EmptyTable> tableClass;
    private final LayoutInflater mInflater;

    public TableAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public Class<? extends EmptyTable> getTableClass() {
        return tableClass;
    }

    public void setItems(List<? extends T> values) {
        items = values;
        notifyDataSetChanged();
    }

    /**
     * tableClass is recorded before the builder is made, so getTableClass reports the last table
     * prepared even if the caller narrows the builder or never runs it.
     */
    public QueryBuilder<EmptyTable, Long> prepareQuery(Class<? extends EmptyTable> tableClass) {
        this.tableClass = tableClass;
        return LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(tableClass).getDao().queryBuilder()
                .orderBy("_id", true);
    }

    void simpleQuery(Class<? extends EmptyTable> tableClass) throws SQLException {
        completeQuery(prepareQuery(tableClass));
    }

    /**
     * An SQLException from the query propagates before the old list is touched. An existing list
     * is first cleared with its own notification, so observers see an empty adapter before the new
     * rows arrive.
     */
    @SuppressWarnings({"unchecked"})
    void completeQuery(QueryBuilder<? extends EmptyTable, Long> query) throws SQLException {
        List<EmptyTable> values = (List<EmptyTable>) query.query();
        if (items != null) {
            items = null;
            notifyDataSetChanged();
        }
        items = (List<? extends T>) values;
        notifyDataSetChanged();
    }

    /**
     * Compares each row's getValue with value using equals. The first match wins, so with
     * duplicate values the earliest position is returned; -1 means no row matched.
     */
    public int getPosition(String value) {
        if (items == null) {
            throw new NullPointerException("Items aren't set for adapter");
        }
        for (int i = 0; i < items.size(); i++) {
            if (getValue(items.get(i)).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, android.R.layout.simple_spinner_item);
    }

    /**
     * Reuses convertView when the list passes one back and inflates the layout otherwise. The root
     * is cast to TextView, which fits both platform spinner layouts used here.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View view;

        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        TextView text = (TextView) view;
        text.setText(getPresentation(getItem(position)));

        return view;
    }

    /**
     * Throws IllegalArgumentException for an unset list or a position at or past the end; getItem
     * does no such check.
     */
    private void checkPosition(int position) {
        if (items == null) {
            throw new IllegalArgumentException("Values are not set for adapter");
        }
        if (position >= items.size()) {
            throw new IllegalArgumentException("Position is out of bound");
        }
    }

    public String getValue(int position) {
        checkPosition(position);
        return getValue(items.get(position));
    }

    protected abstract String getPresentation(T item);

    protected abstract String getValue(T item);

    public String getPresentation(int position) {
        checkPosition(position);
        return getPresentation(items.get(position));
    }
}
