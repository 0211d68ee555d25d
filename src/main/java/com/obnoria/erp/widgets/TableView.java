/*
 * Lists every row of a table chosen by class name, taken either from the table_class layout
 * attribute or from setDaoTableClass. It builds a SELECT with the table's DAO, compiles it on a
 * read-only connection and hands the raw Android cursor to a CursorAdapter, so rows render
 * straight from the cursor. Each row is a TextView tagged with its _id, and a click forwards that
 * id to the listener. updateCursor reruns the query for the current table.
 */
package com.obnoria.erp.widgets;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.AndroidCompiledStatement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.ViewHelper;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableView extends ListView {
    private static final Logger logger = LoggerFactory.getLogger(TableView.class);
    private EmptyTableDao daoModel;
    private DataAdapter adapter;
    private Listener listener;
    private final Context context;

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // When the lookup yields null, the view starts with no table and no adapter until
        // setDaoTableClass is called.
        String daoTableClassName = ViewHelper.getAttribute(attrs, "table_class", false);
        if (daoTableClassName != null) {
            setDaoTableClass(daoTableClassName);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Each call creates a new DAO wrapper, cursor and adapter for the named table, replacing the
     * previous ones.
     */
    public void setDaoTableClass(String daoTableClassName) {
        daoModel = new EmptyTableDao(daoTableClassName);
        setAdapter();
    }

    private void setAdapter() {
        Cursor cursor = createCursor();
        adapter = new DataAdapter(context, cursor);
        setAdapter(adapter);
        setClickListener();
    }

    private void setClickListener() {
        setOnItemClickListener((parent, view, position, id) -> {
            // setItemText tags every row view, so any clicked row carries its record id.
            ItemTag tag = (ItemTag) view.getTag();
            if (listener != null) {
                listener.onItemClick(tag.id);
            }
        });
    }

    /**
     * Returns null after logging when the query fails; a CursorAdapter with a null cursor shows no
     * rows.
     */
    private Cursor createCursor() {
        Cursor cursor = null;
        try {
            QueryBuilder<EmptyTable, Long> daoQueryBuilder = daoModel.getDao().queryBuilder();
            PreparedQuery<EmptyTable> preparedQuery = daoQueryBuilder.prepare();

            AndroidCompiledStatement compiledStatement = (AndroidCompiledStatement)
                    preparedQuery.compile(
                            LiteErp.getOrmConnectionSource().getReadOnlyConnection(),
                            StatementBuilder.StatementType.SELECT);

            cursor = compiledStatement.getCursor();
        } catch (SQLException e) {
            logger.error("Failed to create cursor", e);
        }
        return cursor;
    }

    /**
     * Requires an earlier setDaoTableClass, which sets daoModel and adapter. changeCursor closes
     * the cursor it replaces.
     */
    @SuppressWarnings("unused")
    public void updateCursor() {
        Cursor cursor = createCursor();
        adapter.changeCursor(cursor);
    }

    static class DataAdapter extends CursorAdapter {
        DataAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            setItemText((TextView) view, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            TextView view = new TextView(context);
            setItemText(view, cursor);
            view.setFocusableInTouchMode(true);
            view.setFocusable(false);
            return view;
        }

        /**
         * The id comes from the _id column, which CursorAdapter itself requires. newView already
         * fills the text, and bindView repeats this for recycled views.
         */
        private void setItemText(TextView view, Cursor cursor) {
            view.setText(getItemText(cursor));
            int recordId = cursor.getInt(cursor.getColumnIndex("_id"));
            view.setTag(new ItemTag(recordId));
        }

        /**
         * Joins every column in cursor order, _id included, each followed by " | ". A row with _id
         * 7 and name Box reads "7 | Box | ", and a null column appears as the text null.
         */
        private String getItemText(Cursor cursor) {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                String data = cursor.getString(i);
                result.append(data).append(" | ");
            }
            return result.toString();
        }
    }

    @SuppressWarnings("unused")
    public interface Listener {
        void onItemClick(int id);
    }

    static class ItemTag {
        public int id;
        boolean isItemSelected;

        ItemTag(int id) {
            this.id = id;
            isItemSelected = false;
        }
    }
}
