/*
 * Shows one level of a database table as a scrolling list of rows and lets the user move down into
 * group rows and back up. setSqlData supplies the query templates, and init must run before
 * updateCursor so that cursorUpdater exists. CursorUpdater runs each query on a worker thread
 * while holding sync, then posts the cursor swap back through updateHandler; the very first load
 * is instead applied by updateCursor, which waits on sync. DataAdapter binds each row and, for
 * rows refreshed by updateRow, swaps in the newer single-row cursor from updatedRows.
 */
package com.obnoria.erp.widgets.tabletree;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.ColumnSettingsModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableTreeChildrenView extends ListView {

    /**
     * Request kinds for CursorUpdater. While an INIT, LEVEL_DOWN or LEVEL_UP request is pending,
     * new requests are refused. NO_ACTION marks a plain refresh or an idle updater.
     */
    static final int NO_ACTION = 0;
    static final int INIT_ACTION = 1;
    static final int LEVEL_DOWN_ACTION = 2;
    static final int LEVEL_UP_ACTION = 3;

    private static final Logger logger = LoggerFactory.getLogger(TableTreeChildrenView.class);

    private String tableName;
    private String discriminatorColumn;
    private String sqlTemplate;
    private String sqlTemplateWithoutHierarchy;
    private String topParentCode;
    private String sortColumn;
    private String selectedParentCode;
    private String ftsFilter;
    private boolean ascSortDirection;
    private FilterData filter;
    private int layoutId;
    private TableColumnSettings tableColumnSettings;
    private boolean hierarchyOff = false;
    private Listener listener;
    private DataAdapter adapter;
    private UpdatedCursorRows updatedRows;
    TableTreeParentsView parentItemsView;
    CursorUpdater cursorUpdater;

    /**
     * Lock shared by the worker thread, the runnable posted to the UI thread, and the wait inside
     * updateCursor. The worker calls notify on it once a query has finished.
     */
    final Object sync = new Object();
    /**
     * Raw screen coordinates of the last ACTION_UP. The item click handler reads them to find
     * which cell was tapped.
     */
    private float lastTouchedX = 0;
    private float lastTouchedY = 0;

    /**
     * A Handler built with no Looper argument belongs to the thread that constructs the view.
     * Adapter swaps posted from the worker therefore run on that thread.
     */
    Handler updateHandler = new Handler();
    private TableTreeStyle style;

    public TableTreeChildrenView(Context context) {
        super(context);
        initInConstructor();
    }

    public TableTreeChildrenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initInConstructor();
    }

    private void initInConstructor() {
        setFooterDividersEnabled(false);
        setDividerHeight(0);
        updatedRows = new UpdatedCursorRows();
        style = new TableTreeStyle(getContext());
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Needs a non-zero layoutId and an existing adapter, because getCursor reads the adapter's
     * cursor, so call it after the first load.
     */
    public void bindColumnSettings() {
        if (layoutId == 0)
            throw new NullPointerException("Layout ID should be set before column binding");
        tableColumnSettings = new TableColumnSettings(layoutId, tableName, getCursor());
    }

    public TableColumnSettings getColumnSettings() {
        return tableColumnSettings;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void setClickListener() {
        this.setOnItemClickListener(
                (parent, view, position, id) -> {
                    Object tag = view.getTag();
                    if (tag == null)
                        return;
                    ItemTag itemTag = (ItemTag) tag;
                    if (itemTag.isGroup) {
                        cursorUpdater.levelDown(itemTag.code);
                    } else if (listener != null) {
                        Cell cell = ((RowView) view).getCellByAbsCoords(lastTouchedX, lastTouchedY);
                        if (cell != null)
                            listener.onTableItemClick(position, cell, itemTag);
                    }
                }
        );
        // Records where the finger was lifted before the list handles the click. Returning false
        // lets ListView go on processing the event, so the item click listener still fires.
        this.setOnTouchListener(
                (v, event) -> {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            lastTouchedX = event.getRawX();
                            lastTouchedY = event.getRawY();
                        }
                        v.performClick();
                        return false;
                }
        );
    }

    public void setSqlData(String tableName, String sql, String topParentCode, String sqlWithoutHierarchy) {
        this.tableName = tableName;
        sqlTemplate = sql;
        this.topParentCode = topParentCode;
        // selectedParentCode is set only when it is still null, so calling this again keeps the
        // current level.
        if (selectedParentCode == null)
            selectedParentCode = topParentCode;
        sqlTemplateWithoutHierarchy = sqlWithoutHierarchy;
        // updatedRows gets the same template so it can query single refreshed rows.
        updatedRows.setSqlTemplate(tableName, sql);
    }

    public void setFilter(FilterData filter) {
        this.filter = filter;
    }

    public void setFtsFilter(String ftsFilter) {
        this.ftsFilter = ftsFilter;
    }

    public String getFtsFilter() {
        return ftsFilter;
    }

    public FilterData getFilter() {
        return filter;
    }

    protected boolean isHierarchycal() {
        return this.topParentCode != null;
    }

    public interface Listener {
        void onTableItemClick(int pos, Cell cell, ItemTag tag);
        /** Will not be fired for static cells */
        @Deprecated
        void onTableCellDataBinding(Cell cell, ItemTag tag, Cursor cursor);
    }

    public void init() {
        cursorUpdater = new CursorUpdater();
        setClickListener();
    }

    /**
     * Clears the refreshed rows and closes the adapter's cursor before detaching it. After this,
     * isTableInitialized returns false.
     */
    public void finish() {
        updatedRows.clear();
        if (adapter != null)
            adapter.getCursor().close();
        adapter = null;
        setAdapter(null);
    }

    public Cursor getCursor() {
        return adapter.getCursor();
    }

    /**
     * Returns the cursor's real column names followed by the dynamic columns from the bound
     * settings. It requires both the adapter and the column settings to exist.
     */
    public ArrayList<String> getColumns() {
        ArrayList<String> result = new ArrayList<>();
        Collections.addAll(result, adapter.getCursor().getColumnNames());
        for (ColumnSettings cs : this.getColumnSettings().getColumnsList())
            if (cs.isDynamic())
                result.add(cs.getColumnName());
        return result;
    }

    public void setParentItemsView(TableTreeParentsView view) {
        this.parentItemsView = view;
    }

    /**
     * The sort column's settings come from the bound column settings when they exist, and
     * otherwise from ColumnSettingsModel by table and column name.
     */
    private String addSorting(String sql) {
        final String sortCol = sortColumn;
        ColumnSettings sortSett = null;
        if (sortCol != null) {
            if (tableColumnSettings != null)
                sortSett = tableColumnSettings.getColumn(sortCol);
            else
                sortSett = ColumnSettingsModel.getColumnSettings(tableName, sortCol);
        }
        return ReferenceHelper.addSorting(sql, tableName, sortColumn, ascSortDirection, isHierarchycal(), sortSett);
    }

    /**
     * The full-text expression is passed only when isFtsFiltered holds. The hierarchy flag is true
     * only for a hierarchical table whose hierarchy is not switched off.
     */
    private String addFilterToSql(String sql, String linkDestTable) {
        String ftsExpr = null;
        if (isFtsFiltered())
            ftsExpr = ftsFilter;
        return SQLiteHelper.addFiltersToSql(sql, tableName, isHierarchycal() && !hierarchyOff, filter, linkDestTable, ftsExpr);
    }

    private boolean isFtsFiltered() {
        return !TextUtils.isEmpty(ftsFilter) && SQLiteHelper.isFtsTableCreatedAndActual(tableName);
    }

    /**
     * Per-row data stored as each row view's tag; the click handler and isGroup(View) read it. The
     * five-argument constructor leaves bgColor at 0.
     */
    public static class ItemTag {
        public boolean isGroup;
        public String code;
        public long id;
        public int color;
        public int bgColor;
        public String discriminator;

        public ItemTag(long id, String discriminator, String code, boolean isGroup, int color, int bgColor) {
            this(id, discriminator, code, isGroup, color);
            this.bgColor = bgColor;
        }
        public ItemTag(long id, String discriminator, String code, boolean isGroup, int color) {
            this.id = id;
            this.discriminator = discriminator;
            this.code = code;
            this.isGroup = isGroup;
            this.color = color;
        }
    }

    public class DataAdapter extends CursorAdapter {
        /**
         * Column indexes come from the cursor given at construction and are reused for every later
         * cursor set by changeCursor. A missing column gives -1.
         */
        private final int idIndex;
        private final int groupIndex;
        private final int discriminatorIndex;
        private Settings settings = new Settings();

        public DataAdapter(Context context, Cursor c) {
            super(context, c);
            idIndex = c.getColumnIndex("_id");
            groupIndex = c.getColumnIndex("group");
            // Without a discriminator column every tag gets a null discriminator.
            if (discriminatorColumn != null)
                discriminatorIndex = c.getColumnIndex(discriminatorColumn);
            else
                discriminatorIndex = -1;
        }

        /**
         * An unknown column name stores -1, and createTag then uses color 0.
         */
        public void setColorColumn(String columnName) {
            settings.colorIndex = getCursor().getColumnIndex(columnName);
        }

        public void setBgColorColumn(String columnName) {
            settings.bgColorIndex = getCursor().getColumnIndex(columnName);
        }

        public Settings getSettings() {
            return settings;
        }

        public void setSettings(Settings settings) {
            this.settings = settings;
        }

        public void setMarkedColumns(String[] columnNames) {
            settings.markedColumnIndexes = new int[columnNames.length];
            for (int i = 0; i < columnNames.length; ++i) {
                settings.markedColumnIndexes[i] = getCursor().getColumnIndex(columnNames[i]);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ItemTag tag = createTag(cursor);
            view.setTag(tag);

            int isGroup = tag.isGroup ? 1 : 0;
            // A row refreshed by updateRow is drawn from its own newer cursor instead of the list
            // cursor.
            Cursor iterationCursor = updatedRows.getRowCursor(tag.id);
            if (iterationCursor == null)
                iterationCursor = cursor;
            CursorRowView rowView = (CursorRowView) view;
            // The listener sees each dynamic cell before setCursorData fills the row.
            if (listener != null) {
                for (int i = 0; i < rowView.getDynamicWidgetCount(); ++i) {
                    listener.onTableCellDataBinding(rowView.getDynamicCell(i), tag, iterationCursor);
                }
            }
            rowView.setCursorData(iterationCursor, isGroup, tag.color, tag.bgColor, settings.markedColumnIndexes);
            rowView.setDataChanged();
        }

        /**
         * When the cursor sits on a real row, the cursor returned is the refreshed cursor for that
         * row's _id if one exists. Before the first row or past the last one, the base cursor is
         * returned unchanged.
         */
        @Override
        public Cursor getCursor() {
            Cursor cur = super.getCursor();
            if (cur.getPosition() == -1 || cur.getPosition() >= cur.getCount())
                return cur;

            return checkFreshestCursor(cur);
        }

        private Cursor checkFreshestCursor(Cursor cur) {
            // Reads _id at the cursor's current position, so the caller must have it positioned on
            // a row.
            long id = cur.getLong(idIndex);

            Cursor updated = updatedRows.getRowCursor(id);

            return updated != null ? updated : cur;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // Refreshed rows belong to the old result set, so they are dropped before the new
            // cursor is set.
            updatedRows.clear();
            super.changeCursor(cursor);
        }

        @Override
        public Object getItem(int position) {
            Cursor cur = (Cursor) super.getItem(position);
            if (cur.getPosition() == -1)
                return cur;

            return checkFreshestCursor(cur);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            CursorRowView v = new CursorRowView(getContext(), style);
            v.showDynamicColumns();
            v.initViews(getColumnSettings(), cursor);
            return v;
        }

        private ItemTag createTag(Cursor cursor) {
            // code is read only for hierarchical tables; it is the value levelDown receives when a
            // group row is tapped.
            final boolean isGroup = isGroup(cursor);
            final String code = isHierarchycal() ? cursor.getString(cursor.getColumnIndex("code")) : null;
            final long id = cursor.getLong(idIndex);
            final int color = settings.colorIndex >= 0 ? cursor.getInt(settings.colorIndex) : 0;
            // When no background column is set, bgColor becomes -2, while color falls back to 0.
            final int bgColor =
                    settings.bgColorIndex >= 0 ? cursor.getInt(settings.bgColorIndex) : -2;
            final String discriminator =
                    discriminatorIndex >= 0 ? cursor.getString(discriminatorIndex) : null;
            return new ItemTag(id, discriminator, code, isGroup, color, bgColor);
        }

        private boolean isGroup(Cursor cursor) {
            // A row counts as a group only when a "group" column exists and holds a positive
            // value.
            return groupIndex >= 0 && cursor.getInt(groupIndex) > 0;
        }

        /**
         * Shared column indexes for colors and marked columns. markedColumnIndexes stays null
         * until setMarkedColumns is called.
         */
        static class Settings {
            private int colorIndex = -1;
            private int bgColorIndex = -1;
            private int[] markedColumnIndexes;
        }
    }

    class CursorUpdater {
        /**
         * Kind of the request in flight. The worker resets it to NO_ACTION after its query, which
         * unblocks isUpdatePossible.
         */
        volatile int currentLastAction;
        /**
         * Id of the newest request. update pre-increments it, and both the worker and the posted
         * runnable compare their id with it, so only the latest request takes effect.
         */
        volatile int lastId;
        /**
         * Callbacks waiting for the next completed swap, fired in FIFO order by updateAdapter.
         */
        Queue<CursorUpdateListener> listeners = new LinkedList<>();
        private int selectedParentUpPos;
        private String newParentCode;
        private final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.TransparentProgressTheme);
        Cursor newCursor;

        public CursorUpdater() {
            progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
            progressDialog.setCancelable(false);
        }

        public void firstInit() {
            update(INIT_ACTION, selectedParentCode, null);
        }

        public void levelDown(String parentCode) {
            if (!update(LEVEL_DOWN_ACTION, parentCode, null))
                return;
            // updateAdapter reads newParentCode in a runnable posted to updateHandler. When
            // levelDown is called on the handler's thread, this assignment happens before that
            // runnable runs.
            this.newParentCode = parentCode;
        }

        public void levelUp(String parentCode, int upPos) {
            if (!update(LEVEL_UP_ACTION, parentCode, null))
                return;
            // upPos is later passed to parentItemsView.setLastParent so the breadcrumb returns to
            // that parent.
            this.selectedParentUpPos = upPos;
            this.newParentCode = parentCode;
        }

        private boolean isUpdatePossible() {
            // Update is possible if
            // - Different from INIT_ACTION && LEVEL_DOWN_ACTION && LEVEL_UP_ACTION
            return currentLastAction != INIT_ACTION && currentLastAction != LEVEL_DOWN_ACTION && currentLastAction != LEVEL_UP_ACTION;
        }

        /**
         * A plain refresh of the currently selected parent.
         */
        public void update(CursorUpdateListener listener) {
            update(NO_ACTION, selectedParentCode, listener);
        }

        /**
         * Register new cursor update request with specified action and callback
         * @param action Action type
         * @param parentCode Parent code passed as the query argument
         * @param listener Callback listener
         * @return true if a new cursor request was started, false if another level change or init is in progress
         */
        private boolean update(int action, String parentCode, CursorUpdateListener listener) {
            // The listener is queued even when the request is then refused. It is called after
            // whichever pending update finishes next.
            if (listener != null) {
                if (!listeners.add(listener))
                    logger.error("Can't add cursor update listener to queue");
            }
            if (!isUpdatePossible())
                return false;
            // Example: two refreshes give ids 5 and 6. If the worker for 5 takes sync after lastId
            // has become 6, it returns without querying.
            createCursor(action, parentCode, ++lastId);
            return true;
        }

        private Cursor cursorRequest(String sqlTemplate, String linkDestTableName) {
            Cursor cursor;
            SQLiteDatabase db = LiteErpOrmHelper.getInstance().getReadableDatabase();
            try {
                // The link table name is bound as the single query argument only while the
                // hierarchy is on. Otherwise the template runs without arguments.
                if (linkDestTableName != null && !hierarchyOff)
                    cursor = db.rawQuery(sqlTemplate, new String[]{linkDestTableName});
                else
                    cursor = db.rawQuery(sqlTemplate, null);
                // Calling getCount makes SQLite run the query here on the worker thread rather
                // than later on the UI thread. An IllegalStateException yields a null cursor.
                cursor.getCount();
            } catch (IllegalStateException e) {
                logger.error("Failed to get cursor", e);
                cursor = null;
            }
            return cursor;
        }

        private void updateAdapter(Cursor cursor, int action) {
            if (cursor != null) {
                logger.debug("Updating adapter, action={}", action);
                // INIT builds a new adapter, which resets colors and marked columns to defaults.
                // The other actions keep the adapter and its Settings.
                if (action == INIT_ACTION) {
                    adapter = new DataAdapter(getContext(), newCursor);
                    setAdapter(adapter);
                } else if (adapter != null) {
                    if (action != LEVEL_DOWN_ACTION) {
                        if (action != LEVEL_UP_ACTION)
                            adapter.changeCursor(cursor);
                        else {
                            selectedParentCode = newParentCode;
                            // Level up trims the parents view back to the chosen position. Level
                            // down, below, pushes the new parent onto it.
                            parentItemsView.setLastParent(selectedParentUpPos);
                            adapter.changeCursor(cursor);
                        }
                    } else {
                        selectedParentCode = newParentCode;
                        parentItemsView.addParentCode(selectedParentCode);
                        adapter.changeCursor(cursor);
                    }
                } else {
                    // With no adapter, a non-init result has nowhere to go, so it is closed rather
                    // than leaked.
                    cursor.close();
                }
            }
            // Clearing newCursor keeps the next worker from closing a cursor that the adapter now
            // owns.
            newCursor = null;
            Utils.dismissProgressDialog(progressDialog);
            // Listeners are notified even when the query failed and the cursor is null.
            while (!listeners.isEmpty())
                listeners.poll().cursorIsUpdated();
        }

        /**
         * Callers pass the parent code as linkDestTableName; it is bound as the query argument and
         * steers the choice of template.
         */
        public void createCursor(int action, String linkDestTableName, final int id) {
            currentLastAction = action;
            progressDialog.show();
            new Thread(() -> {
                synchronized (sync) {
                    logger.debug("Update cursor id={} lastId={} action={}", id, lastId, action);
                    if (id != lastId) {
                        logger.debug("Skipped id={}", id);
                        return; //skip outdated requests
                    }
                    String sql;
                    // The template without hierarchy is used only when a link value is given, the
                    // hierarchy is off and such a template was supplied.
                    if (linkDestTableName != null && hierarchyOff && sqlTemplateWithoutHierarchy != null)
                        sql = sqlTemplateWithoutHierarchy;
                    else
                        sql = sqlTemplate;
                    // A cursor left over from a request that never reached the adapter is closed
                    // before it is replaced.
                    if (newCursor != null) {
                        newCursor.close();
                        logger.debug("Cursor wasn't set in GUI thread, closing");
                    }
                    sql = addSorting(sql);
                    try {
                        newCursor = cursorRequest(addFilterToSql(sql, tableName), linkDestTableName);
                    } catch (SQLiteException e) {
                        newCursor = cursorRequest(addFilterToSql(sql, null), linkDestTableName);
                    }
                    // INIT results are not posted; updateCursor waits on sync and applies them on
                    // its own thread.
                    if (action != INIT_ACTION) {
                        updateHandler.post(() -> {
                            synchronized (sync) {
                                if (id != lastId) {
                                    logger.debug("Skipping adapter update, id={}, lastId={}", id, lastId);
                                    return;
                                }
                                updateAdapter(newCursor, action);
                            }
                        });
                    }
                    currentLastAction = NO_ACTION;
                    // Wakes the loop in updateCursor that waits for the first cursor.
                    sync.notify();
                    logger.debug("Done id={}", id);
                }
            }).start();
        }

        public Cursor getCursor() {
            return newCursor;
        }
    }

    public boolean isTableInitialized() {
        return adapter != null;
    }

    public boolean isHierarchyOff() {
        return hierarchyOff;
    }

    public void setHierarchyOff(boolean hierarchyOff) {
        this.hierarchyOff = hierarchyOff;
    }

    public void switchHierarchy() {
        hierarchyOff = !hierarchyOff;
        updateCursor(null);
    }

    public void updateCursor(CursorUpdateListener listener) {
        // The first load blocks the calling thread until the worker has finished the query. If the
        // adapter already exists after firstInit, nothing more is done.
        if (adapter == null) {
            cursorUpdater.firstInit();
            if (adapter != null)
                return;
            synchronized (sync) {
                // The loop ends when a cursor is ready or the worker has reset the action. On a
                // failed query, updateAdapter then receives null and only dismisses the dialog and
                // notifies listeners.
                while (cursorUpdater.getCursor() == null && cursorUpdater.currentLastAction != NO_ACTION) {
                    try {
                        sync.wait();
                    } catch (InterruptedException e) {
                        logger.error("Failed to update cursor", e);
                    }
                }
                cursorUpdater.updateAdapter(cursorUpdater.getCursor(), INIT_ACTION);
            }
        } else {
            cursorUpdater.update(listener);
        }
    }

    /**
     * Sets the parent level that the next query loads.
     */
    protected void updateCursor(String parentCode, CursorUpdateListener listener) {
        selectedParentCode = parentCode;
        updateCursor(listener);
    }

    public void updateRow(long id) {
        // A null result from addRecord means no refreshed row was recorded, so nothing is redrawn.
        if (updatedRows.addRecord(id) == null)
            return;
        int min = getFirstVisiblePosition();
        int max = getLastVisiblePosition();
        // Only visible rows are checked. getChildAt counts from the first visible child: with
        // first visible 10, position 12 is child 2.
        for (int i = min; i <= max; ++i) {
            long rowId = adapter.getItemId(i);
            if (rowId == id) {
                View row = getChildAt(i - min);
                // Rebinding the existing row view runs bindView, which now picks up the refreshed
                // row cursor.
                row = getAdapter().getView(i, row, this);
                row.invalidate();
                return;
            }
        }
    }

    public String getTopParentCode() {
        return topParentCode;
    }

    public String getSelectedParentCode() {
        return selectedParentCode;
    }

    /**
     * Requires a view whose tag was set by bindView.
     */
    public boolean isGroup(View view) {
        return ((ItemTag) view.getTag()).isGroup;
    }

    /**
     * Has no effect before the first load. A later INIT also discards it, because it builds a
     * fresh adapter.
     */
    public void setColorColumn(String columnName) {
        if (adapter != null)
            adapter.setColorColumn(columnName);
    }

    public void setBgColorColumn(String columnName) {
        if (adapter != null)
            adapter.setBgColorColumn(columnName);
    }

    public void setMarkedColumns(String[] columnNames) {
        if (adapter != null)
            adapter.setMarkedColumns(columnNames);
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public boolean isAscSortDirection() {
        return ascSortDirection;
    }

    /**
     * Takes effect with the next query, through addSorting.
     */
    public void setSortColumn(String sortColumn, boolean ascSortDirection) {
        this.sortColumn = sortColumn;
        this.ascSortDirection = ascSortDirection;
    }

    public void setDiscriminatorColumn(String discriminatorColumn) {
        this.discriminatorColumn = discriminatorColumn;
    }

    /**
     * Reads the marked column color, defaulting to 0. Because it goes through a static
     * CursorRowView method, the color applies to rows in every table view, not just this one.
     */
    public void setTheme(int themeResId) {
        try (TypedArray themeArray = getContext().obtainStyledAttributes(themeResId, R.styleable.TableTree)) {
            int color = themeArray.getColor(R.styleable.TableTree_markedColumnColor, 0);
            CursorRowView.setColors(color);
        }
    }
}
