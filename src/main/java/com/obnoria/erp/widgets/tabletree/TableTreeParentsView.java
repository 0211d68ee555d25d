/*
 * A list of the current group's ancestor rows shown above the data rows, with one row for each
 * code in parentCodes. Each row is fetched by running sqlTemplate with the code as its only
 * parameter and drawn with a CursorRowView, and its drawn state is cached per position until the
 * chain changes. Clicking a row asks the children view's cursorUpdater to go up to that level.
 * init must run before rows are drawn, because it supplies the database helper, and
 * setChildrenItemsView must be called before clicks or drawing.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;

public class TableTreeParentsView extends ListView {
    private TableTreeChildrenView childrenItemsView;
    private String sqlTemplate;
    private ArrayList<String> parentCodes = new ArrayList<>();
    private TableTreeStyle style;
    private LiteErpOrmHelper ormHelper;
    private int bgColor;

    public TableTreeParentsView(Context context) {
        super(context);
        initInConstructor();
    }

    public TableTreeParentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInConstructor();
    }

    private void initInConstructor() {
        setOnClickListener();
        style = new TableTreeStyle(getContext());
    }

    private void setOnClickListener() {
        setOnItemClickListener((adapterView, view, position, id) -> moveUp(position));
    }

    /**
     * Row 0 maps to the top parent code, and row N maps to parentCodes[N-1], so a click on a group
     * leaves it for its parent. For example, with codes [A, B], a click on row 1 (B) goes to A and
     * one on row 0 (A) to the top. Out-of-range levels throw.
     */
    public void moveUp(int level) {
        // Valid levels run from 0 to getCount() - 1.
        if (level > getCount() - 1 || level < 0)
            throw new IllegalArgumentException("Level is invalid. Min=0, max=" + (getCount() - 1));
        String parentCode = level == 0 ? childrenItemsView.getTopParentCode() : parentCodes.get(level - 1);
        childrenItemsView.cursorUpdater.levelUp(parentCode, level);
    }

    public void setSqlTable(String tableName) {
        makeSqlTemplate(tableName);
        setNewAdapter();
    }

    public void setSqlTemplate(String sqlTemplate) {
        this.sqlTemplate = sqlTemplate;
        setNewAdapter();
    }

    protected void setLastParent(int lastParentPosition) {
        // Keeps only the first lastParentPosition codes: [A, B, C] with 1 becomes [A]. Notifying
        // the adapter discards every row cache.
        if (parentCodes.size() > lastParentPosition)
            parentCodes.subList(lastParentPosition, parentCodes.size()).clear();
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    protected void setNewAdapter() {
        setAdapter(new ParentsAdapter());
    }

    public void init() {
        ormHelper = LiteErpOrmHelper.getInstance();
    }

    private void makeSqlTemplate(String tableName) {
        // The table name is formatted into the SQL text, while the code is bound as a parameter.
        sqlTemplate = String.format("SELECT * FROM %1$s WHERE code=?", tableName);
    }

    public void removeParentCodes() {
        // The list is replaced rather than cleared, so a list already handed out by getParents is
        // left unchanged.
        parentCodes = new ArrayList<>();
    }

    public void addParentCode(String parentCode) {
        parentCodes.add(parentCode);
        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    ArrayList<String> getParents() {
        return parentCodes;
    }

    public void setChildrenItemsView(TableTreeChildrenView childrenItemsView) {
        this.childrenItemsView = childrenItemsView;
    }

    @Override
    public ParentsAdapter getAdapter() {
        return (ParentsAdapter) super.getAdapter();
    }

    class ParentsAdapter extends BaseAdapter {

        /**
         * Holds one cached row per position. getCount reallocates the array, discarding all
         * entries, whenever the number of codes changes.
         */
        CursorRowView.Cache[] caches;

        @Override
        public int getCount() {
            int count = parentCodes.size();
            if (caches == null || caches.length != count) caches = new CursorRowView.Cache[count];
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CursorRowView view;
            if (convertView == null) view = new CursorRowView(getContext(), style);
            else view = (CursorRowView) convertView;
            CursorRowView.Cache cache = caches[position];
            // A fresh view always re-queries, because it also needs initViews to build its cells.
            // A recycled view reuses the cache when one exists. A code with no matching row
            // throws, and the cursor is closed in every case.
            if (cache == null || convertView == null) {
                Cursor cursor = createCursor(parentCodes.get(position));
                try {
                    if (!cursor.moveToFirst()) throw new IllegalStateException("Cursor is empty");
                    if (convertView == null) view.initViews(childrenItemsView.getColumnSettings(), cursor);
                    view.setCursorData(cursor, 1, 0, -2, null);
                    view.setDefaultBackgroundColor(bgColor);
                } finally {
                    cursor.close();
                }
                caches[position] = view.getCache();
            }
            else view.setFromCache(cache);
            view.setDataChanged();
            return view;
        }

        private Cursor createCursor(String parentCode) {
            return ormHelper.getReadableDatabase().rawQuery(sqlTemplate, new String[]{parentCode});
        }

        @Override
        public void notifyDataSetChanged() {
            // All caches are dropped so every row is queried again on the next draw.
            caches = new CursorRowView.Cache[parentCodes.size()];
            super.notifyDataSetChanged();
        }
    }

    public void setTheme(int theme) {
        TypedArray ta = getContext().obtainStyledAttributes(theme, R.styleable.TableTree);

        try {
            // The parent row background comes from the theme, with 0 when the attribute is absent.
            // It applies only to rows drawn after this call.
            bgColor = ta.getColor(R.styleable.TableTree_parentBackground, 0);
        } finally {
            ta.close();
        }
    }
}
