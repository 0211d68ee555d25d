/*
 * A composite table widget that inflates R.layout.tabletree and wires together an ancestor-group
 * list (the parents view), the data rows (the children view), a column header, a filter panel and
 * a full-text fast filter panel. The setSql variants record the main table and hand SQL to the
 * children and parents views. setColumnSettingsParams must run before init(state), because init
 * builds the filter dialog from the stored activity and passes the stored layout id to the
 * children view. getState captures the current group, ancestor chain, hierarchy mode, filters and
 * sort, and restoreState reapplies them. reinit uses that pair to tear the table down and rebuild
 * it without losing its place.
 */
package com.obnoria.erp.widgets.tabletree;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.dialogs.FilterTableDialog;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;

import java.sql.SQLException;
import java.util.Locale;

public class TableTreeLayout extends RelativeLayout implements FilterPanel.Listener, FilterTableDialog.ActionListener{
    private TableTreeChildrenView childrenView;
    private TableTreeParentsView parentsView;
    private HeaderView headerView;
    private FilterPanel filterPanel;
    private String mainTableName;
    /**
     * The last filter applied or restored. The clear button drops the filter from the children
     * view but keeps this value, so showFilterDialog reopens with it and getState still saves it;
     * whether a filter is active is read from the children view instead.
     */
    private FilterData filterData;
    private FilterTableDialog filterDialog;
    private FastFilterSettingsDialog fastFilterSettingsDialog;
    private Listener listener;
    /**
     * When true the filter panel stays visible even with no filter set; showFilterPanel and the
     * clear button change its visibility only when this is false.
     */
    private boolean isFilterPanelVisibleAlways;
    /**
     * Set through setColumnSettingsParams together with parentActivity; both are read by init and
     * by the column and fast-filter settings dialogs.
     */
    private int layoutId;
    private Activity parentActivity;

    public TableTreeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Subviews are inflated and wired in the constructor, so the SQL setters can reach them
        // before init is called.
        initializeLayoutContainer(context);
    }

    /**
     * Задает SQL для получения данных
     * @param tableName - имя таблицы из того же класса, который наследуется от EmptyTable
     * @param sql - sql, содержащий заголовки таблицы
     *            Задание заголовков таблицы, по которым доступны данные таблицы:
     *            "header1 AS _header1, header2 AS _header2, header3 AS _header3, ...
     *                       header1=value1, header2=value2, header3=value3, ...
     *                       background1=value1, background2=value2, background3=value3, ..."
     *            где
     *            headerN - заголовок,
     *            valueN - данные для N колонки,
     *            backgroundN - цвет фона N колонки
     *            порядок заголовков и данных одинаков,
     *            правила задания фона:
     *            - цвет можно задавать любой (например white) или со знаком # #00000000 - #FFFFFFFF,
     *            - или указать #ref и цвет будет взят из описания ссылки
     *              подробнее см. документацию #ref
     *            Пример:
     *            SELECT code AS _code, name AS _name, moneyYear AS _year, moneyYear AS _month, company AS _profession,
     *                   code AS _group, name AS _name, itemName AS _name,
     *                   background1=#ref, background2=#ref, background3=#ref, background4=#ref, background5=#ref
     *            FROM {table}
     *            WHERE company in
     *                  (SELECT company
     *                   FROM employee_role_linq
     *                   WHERE role IN
     *                        (SELECT role
     *                         FROM role
     *                         WHERE name IN ('accessor_monthly_data_table')))
     *                  AND "group" = ?
     */
    public void setSql(String tableName, String sql){
        setMainTableName(tableName);
        // Unlike the five-argument overload, this one leaves the parents view without any SQL.
        childrenView.setSqlData(tableName, sql, null, null);
    }

    /**
     * Задает SQL для получения верхней и нижней частей таблицы
     * @param tableName - имя таблицы из того же класса, который наследуется от EmptyTable
     * @param sqlChildren - sql для получения данных для нижней части таблицы
     *                      см. документацию sql атрибута
     * @param sqlTopPart - sql для получения данных для верхней части таблицы
     * @param parentSql для получения данных для параентных групп
     * @param sqlHierarchy - шаблон для выборки данных для верхней части таблицы
     *
     * @see #setSql(String, String)
     */
    public void setSql(String tableName, String sqlChildren, String sqlTopPart, String sqlHierarchy, String parentSql){
        setMainTableName(tableName);
        // Argument order differs from this method's parameter order: the hierarchy template goes
        // third and the top-part SQL fourth.
        childrenView.setSqlData(tableName, sqlChildren, sqlHierarchy, sqlTopPart);
        parentsView.setSqlTemplate(parentSql);
    }

    /**
     * Задает класс по которому будет определяться таблица для самих себя,
     * которая должна содержать данные и список заголовков,
     * по которым выбираются данные для ячеек таблицы
     *
     * @see #setSql(String, String)
     */
    public void setSqlDaoClass(Class<? extends EmptyTable> daoClass, String sql) {
        setSqlTable(LiteErpOrmHelper.getTableName(daoClass), sql);
    }

    /**
     * @see #setSql(String, String)
     * Задает таблицу для выборки данных
     */
    public void setSqlTable(String tableName, String sql) {
        setMainTableName(tableName);

        // For a table named item this yields "SELECT <columns> FROM item WHERE item.parent=?" for
        // the rows of one group, and the top-part template selects rows whose "group" column is 0.
        // The caller's sql is passed in the third slot.
        String template = createSqlTemplate(tableName);
        String templateTopPart = createSqlTemplateWithoutHierarchy(tableName);
        childrenView.setSqlData(tableName, template, sql, templateTopPart);
        // The parents view builds its own "SELECT * FROM <table> WHERE code=?" query to fetch each
        // ancestor row.
        parentsView.setSqlTable(mainTableName);
    }

    public void setSqlDaoClassWithCustomSelect(Class<? extends EmptyTable> daoClass,
                                               String sqlChildren) {
        setMainTableName(LiteErpOrmHelper.getTableName(daoClass));
        // Uses only the caller's query and, like setSql(String, String), leaves the parents view
        // unchanged.
        childrenView.setSqlData(mainTableName, sqlChildren, null, null);
    }

    /***
     * Задает SQL для получения верхней и нижней частей таблицы
     * по шаблону выборки
     * @param daoClass - класс, по которому ориентируется таблица для выборки данных
     * @param sqlChildren - sql для получения данных для нижней части таблицы
     *                      SELECT * FROM {table} WHERE {table2}.{parent}=?"
     * @param  parentSql для получения данных для параентных групп
     * @param groupsQuery - шаблон для выборки данных для верхней части таблицы
     * @see #setSql(String, String)
     */
    public void setSqlTemplate(Class<? extends EmptyTable> daoClass, String sqlChildren,
                               String parentSql, String groupsQuery) {
        setMainTableName(LiteErpOrmHelper.getTableName(daoClass));
        // The parents view is given the table template here, so parentSql reaches only the
        // children view.
        childrenView.setSqlData(mainTableName, sqlChildren, parentSql, groupsQuery);
        parentsView.setSqlTable(mainTableName);
    }

    private void setMainTableName(String tableName) {
        mainTableName = tableName;
        // Every SQL setter passes the table name to the fast filter panel, which then matches the
        // table whose full-text index is checked and built.
        FastFilterPanel panel = findViewById(R.id.fast_filter_panel);
        panel.setTableName(mainTableName);
    }

    /**
     * @see #createSqlTemplateNotHierarchy(String)
     */
    public String createSqlTemplate(final String tableName) {
        // TextUtils.replace substitutes each placeholder with the value at the same index.
        // {table2} is the same table, so the parent column comes out qualified, as in
        // item.parent=?.
        return TextUtils.replace(
                "SELECT {fields} FROM {table} WHERE {table2}.{parent}=?",
                new String[]{"{fields}", "{table}", "{table2}", "{parent}"},
                new String[]{SQLiteHelper.getTableColumnsForSQL(tableName), tableName, tableName, "parent"} ).toString();
    }

    /**
     * Достает поля из таблицы в виде
     * field1, field2, field3, field4 ...
     *
     * SELECT field1, field2, field3, field4, .. FROM {table}
     * @see #createSqlTemplate(String)
     */
    public String createSqlTemplateNotHierarchy(final String tableName) {
        return TextUtils.replace(
                "SELECT {fields} FROM {table}",
                new String[]{"{fields}", "{table}"},
                new String[]{SQLiteHelper.getTableColumnsForSQL(tableName), tableName} ).toString();
    }

    private String createSqlTemplateWithoutHierarchy(final String tableName) {
        // The column name is passed in double quotes because GROUP is an SQL keyword and cannot be
        // used bare as an identifier.
        return TextUtils.replace(
                "SELECT {fields} FROM {table} WHERE {table2}.{group}=0",
                new String[]{"{fields}", "{table}", "{table2}", "{group}"},
                new String[]{SQLiteHelper.getTableColumnsForSQL(tableName), tableName, tableName, "\"group\""} ).toString();
    }

    /**
     *  Задает контекст и id лейаута для настройки колонок,
     *  которые отображаются, в каком порядке их выводить
     */
    public void setColumnSettingsParams(Activity activity, int layoutId) {
        this.layoutId = layoutId;
        this.parentActivity = activity;
    }

    public TableColumnSettings getColumnSettings() {
        return childrenView.getColumnSettings();
    }

    private void initializeLayoutContainer(Context context) {
        // The parents and children views get references to each other so that moving between
        // levels in either one can update the other.
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.tabletree, this);
        parentsView = findViewById(R.id.parents);
        childrenView = findViewById(R.id.children);
        parentsView.setChildrenItemsView(childrenView);
        childrenView.setParentItemsView(parentsView);
        headerView = findViewById(R.id.header);
        // A long press on a header cell opens column settings focused on that cell's tag, used as
        // the field name. Returning true consumes the press, so the click handler below does not
        // also fire.
        headerView.setOnLongClickListener(v -> {
            HeaderView headerView = (HeaderView) v;
            Cell cell = headerView.getSelection();
            if (cell != null) showColumnSettings(cell.getTag().toString());
            return true;
        });
        // Clicks on one column cycle through three states: a new column sorts ascending, the same
        // column sorts descending, and a third click clears sorting. Clicking name three times
        // gives name ascending, then name descending, then no sort.
        headerView.setOnClickListener(v -> {
            HeaderView headerView = (HeaderView) v;
            Cell cell = headerView.getSelection();
            if (cell == null) return;
            String fieldName = cell.getTag().toString();
            String sortColumn = this.headerView.getSortColumn();
            if (!TextUtils.isEmpty(sortColumn) && sortColumn.equals(fieldName)) {
                if (this.headerView.isAscSortDirection()) {
                    setSortColumn(fieldName, false);
                } else {
                    setSortColumn(null, true);
                }
            } else {
                setSortColumn(fieldName, true);
            }
        });
        filterPanel = findViewById(R.id.filter_panel);
        filterPanel.setListener(this);
        final FastFilterPanel fastFilterPanel = findViewById(R.id.fast_filter_panel);
        fastFilterPanel.setListener(new FastFilterPanel.Listener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // Typing is ignored until the children table is initialized. If the full-text
                // index is missing or out of date it is built first, and the table is filtered in
                // the callback with the text captured at that moment.
                if (!childrenView.isTableInitialized()) return;
                if (SQLiteHelper.isFtsTableCreatedAndActual(mainTableName)) {
                    updateTableByFtsFilter(text.toString());
                } else {
                    fastFilterPanel.createFtsIndex(() -> updateTableByFtsFilter(text.toString()));
                }
            }

            @Override
            public void onClearButtonClicked() {

            }
        });
    }

    public void setTheme(int theme) {
        headerView.setTheme(theme);
        parentsView.setTheme(theme);
        childrenView.setTheme(theme);
    }

    private void updateTableByFtsFilter(String text) {
        // An empty or null text clears the full-text filter. Any other text is lowercased with a
        // fixed locale, so the result does not depend on the device language, and gets a trailing
        // * for prefix matching: "Mil" becomes "mil*". The cursor is reloaded in both cases.
        if (TextUtils.isEmpty(text)) {
            childrenView.setFtsFilter(null);
        } else {
            childrenView.setFtsFilter(text.toLowerCase(Locale.ENGLISH) + '*');
        }
        childrenView.updateCursor(null);
    }

    public TableTreeChildrenView getChildrenView() {
        return childrenView;
    }

    public TableTreeParentsView getParentsView() {
        return parentsView;
    }

    /**
     * Order matters here. Both views are initialized and the dialog is created before restoreState
     * applies filters and sort and loads the cursor. Column settings are then bound before the
     * header is built from them. The listener receives the dialog only after its filter fields are
     * added. A null state falls back to the default state.
     */
    public void init(TableState state) {
        childrenView.init();
        parentsView.init();
        filterDialog = new FilterTableDialog(parentActivity);
        filterDialog.setActionListener(this);
        if (state == null) state = TableState.getDefaultState(null);
        restoreState(state);
        childrenView.setLayoutId(layoutId);
        childrenView.bindColumnSettings();
        headerView.initViews(getColumnSettings(), childrenView.getCursor());
        headerView.setSortColumn(childrenView.getSortColumn(), childrenView.isAscSortDirection());
        filterDialog.addFilterFields(getColumnSettings().getColumnsList());
        if (listener != null) {
            listener.onFilterDialogInit(filterDialog);
        }
    }

    public void finish() {
        childrenView.finish();
        // Dialogs are dismissed here so they do not outlive the table when it is torn down or
        // rebuilt.
        if (filterDialog != null && filterDialog.isShowing()) filterDialog.dismiss();
        if (fastFilterSettingsDialog != null) {
            fastFilterSettingsDialog.dismiss();
        }
    }

    public void reinit() {
        getChildrenView().bindColumnSettings();
        // Adapter settings and table state are read before finish and written back after init, so
        // they survive the rebuild. The parents view then gets a new adapter whose row caches are
        // empty and are re-queried.
        TableTreeChildrenView.DataAdapter.Settings adapterSettings =
                ((TableTreeChildrenView.DataAdapter) childrenView.getAdapter()).getSettings();
        TableState state = getState();
        finish();
        init(state);
        headerView.invalidate();
        ((TableTreeChildrenView.DataAdapter) childrenView.getAdapter()).setSettings(adapterSettings);
        parentsView.setNewAdapter();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        childrenView.setListener(listener);
    }

    public void showColumnSettings(String focusFieldName) {
        ColumnSettingsDialog colSettings = new ColumnSettingsDialog(parentActivity,
                 getChildrenView(), layoutId, getMainTableName());
        // After the column dialog reports changes, the table is rebuilt through reinit, but only
        // when it is valid.
        colSettings.setOnUpdateListener(this::rebindChildrenView);
        colSettings.show(focusFieldName);
    }

    public void showFastFilterSettings() {
        // The dialog is kept in a field so finish can dismiss it.
        fastFilterSettingsDialog = new FastFilterSettingsDialog();
        fastFilterSettingsDialog.setOnUpdateListener(fields -> {
            final FastFilterPanel fastFilterPanel = findViewById(R.id.fast_filter_panel);
            try {
                fastFilterPanel.setFieldNames(fields);
            } catch (SQLException e) {
                // The SQLException from setting the field names is rethrown as an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
            // After the field set changes, the full-text index is rebuilt. When the rebuild
            // finishes, the table is refiltered with the panel's current text, but only if the
            // panel is visible at that moment.
            FastFilterPanel.OnFtsIndexCreated onIndexCreated = () -> {
                if (fastFilterPanel.getVisibility() == View.VISIBLE) {
                    updateTableByFtsFilter(fastFilterPanel.getText());
                }
            };
            fastFilterPanel.createFtsIndex(onIndexCreated);
        });
        fastFilterSettingsDialog.show(parentActivity, getMainTableName(), layoutId);
    }

    public boolean isValid() {
        // The table counts as valid once the children view has an adapter; rebindChildrenView does
        // nothing until then.
        return childrenView.getAdapter() != null;
    }

    protected void rebindChildrenView() {
        if (!isValid()) return;
        reinit();
    }

    public String getMainTableName() {
        return mainTableName;
    }

    public void updateCursor(CursorUpdateListener listener) {
        childrenView.updateCursor(listener);
    }

    public void updateRow(long rowId) {
        childrenView.updateRow(rowId);
    }

    public Cursor getCursor() {
        // Requires the children adapter to be set and to be a CursorAdapter.
        CursorAdapter adapter = (CursorAdapter) childrenView.getAdapter();
        return adapter.getCursor();
    }

    // Состояние

    public TableState getState(){
        // The snapshot holds exactly what restoreState reads back. fts.value is the query form
        // (for example "mil*") and fts.presentation is the raw text the user typed ("Mil"), which
        // is put back into the edit box.
        TableState state = new TableState();
        state.currentParent = childrenView.getSelectedParentCode();
        // This is the parents view's live list, not a copy, so later addParentCode calls also
        // change the saved state.
        state.parentCodes = parentsView.getParents();
        state.hierarchyOff = childrenView.isHierarchyOff();
        state.filterData = filterData;
        state.isFilterOn = childrenView.getFilter() != null;
        ViewGroup fastFilterPanel = findViewById(R.id.fast_filter_panel);
        state.fts.isPanelVisible = fastFilterPanel.getVisibility() == View.VISIBLE;
        state.fts.value = childrenView.getFtsFilter();
        state.fts.presentation = ((EditText) fastFilterPanel.findViewById(R.id.text)).getText().toString();
        state.sortColumn = childrenView.getSortColumn();
        state.ascSortDirection = childrenView.isAscSortDirection();
        return state;
    }

    private void restoreState(TableState state) {
        // A saved group code is accepted if it is null, equal to the top code, or found in the
        // table. Otherwise the whole state is replaced by the default state, keeping only its
        // filter data.
        if (!(state.currentParent == null || checkGroupCodePresence(state.currentParent))) {
            // группа не найдена, восстанавливаем состояние на начальную группу
            state = TableState.getDefaultState(state.filterData);
        }
        if (state.hierarchyOff) {
            parentsView.setVisibility(GONE);
        } else {
            parentsView.setVisibility(VISIBLE);
        }
        // The ancestor chain is replaced only when the state carries one.
        if (state.parentCodes != null) {
            parentsView.removeParentCodes();
            for (String code: state.parentCodes) {
                parentsView.addParentCode(code);
            }
        }
        filterData = state.filterData;
        // A saved filter is reapplied only if it was active. Otherwise the panel is shown only
        // when it is meant to stay visible always.
        if (filterData != null && state.isFilterOn) {
            showFilterPanel();
            childrenView.setFilter(filterData);
        } else if (isFilterPanelVisibleAlways) {
            filterPanel.setVisibility(View.VISIBLE);
        }
        childrenView.setHierarchyOff(state.hierarchyOff);
        ViewGroup fastFilterPanel = findViewById(R.id.fast_filter_panel);
        fastFilterPanel.setVisibility(state.fts.isPanelVisible ? View.VISIBLE : View.GONE);
        // The full-text filter is restored only when a query value was saved.
        if (state.fts.value != null) {
            EditText editText = fastFilterPanel.findViewById(R.id.text);
            editText.setText(state.fts.presentation);
            childrenView.setFtsFilter(state.fts.value);
        }
        childrenView.setSortColumn(state.sortColumn, state.ascSortDirection);
        // The cursor is loaded last, so a single query reflects the hierarchy mode, filters and
        // sort set above.
        if (state.currentParent != null) {
            childrenView.updateCursor(state.currentParent, null);
        } else {
            childrenView.updateCursor(null);
        }
    }

    private boolean checkGroupCodePresence(String groupCode) {
        // The top code is accepted without a database lookup; any other code is checked in the
        // table through ReferenceHelper.
        if (groupCode.equals(childrenView.getTopParentCode())) {
            return true;
        }
        return ReferenceHelper.isGroupPresence(mainTableName, groupCode);
    }

    // Фон строк

    public void setColorColumn(String column) {
        childrenView.setColorColumn(column);
    }

    public void setMarkedColumns(String[] columns) {
        childrenView.setMarkedColumns(columns);
    }

    // Сортировка

    public void setSortColumn(String fieldName, boolean asc) {
        // The header and children view are updated together so the sort indicator and the data
        // match, and then the rows are reloaded.
        headerView.setSortColumn(fieldName, asc);
        childrenView.setSortColumn(fieldName, asc);
        updateCursor(null);
    }

    public void setDiscriminatorColumn(String column) {
        childrenView.setDiscriminatorColumn(column);
    }

    // Переключение иерархии

    public void switchHierarchy() {
        // Only VISIBLE and GONE are swapped. An INVISIBLE parents view keeps its visibility, while
        // the children view still switches hierarchy mode.
        switch (parentsView.getVisibility()) {
            case VISIBLE:
                parentsView.setVisibility(GONE);
                break;
            case GONE:
                parentsView.setVisibility(VISIBLE);
                break;
        }
        childrenView.switchHierarchy();
    }

    // Фильтрация

    @Override
    public void onApplyFilter(FilterTableDialog dialog, FilterData filterData) {
        applyFilter(filterData);
    }

    public void applyFilter(FilterData filterData) {
        this.filterData = filterData;
        showFilterPanel();
        childrenView.setFilter(this.filterData);
        childrenView.updateCursor(null);
    }

    private void showFilterPanel() {
        StringBuilder builder = new StringBuilder();
        String filteringFieldName = filterData.getFieldView();
        // The displayed value depends on the filter type. For Date, the first value is parsed as a
        // long and formatted by Utils. For ReferenceItem, the second value is shown. For any other
        // type, the first value is shown. The panel then reads, for example, "Name = Smith".
        String valueStr = filterData.getType() == FilterData.Types.Date
                ? Utils.getStringDate_D_M_Y(Long.parseLong(filterData.getFilterValues()[0]))
                : filterData.getType() == FilterData.Types.ReferenceItem
                ? filterData.getFilterValues()[1]
                : filterData.getFilterValues()[0];
        builder.append(filteringFieldName)
                .append(" = ")
                .append(valueStr);
        filterPanel.setText(builder.toString());
        if (!isFilterPanelVisibleAlways) {
            filterPanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClearFilterButtonClicked() {
        // The panel text resets to the not_set string and the children filter is dropped, but
        // filterData is kept.
        filterPanel.setText(getContext().getText(R.string.not_set).toString());
        if (!isFilterPanelVisibleAlways) {
            filterPanel.setVisibility(View.GONE);
        }
        childrenView.setFilter(null);
        childrenView.updateCursor(null);
    }

    @Override
    public void onFilterTextClicked() {
        showFilterDialog();
    }

    public void showFilterDialog() {
        filterDialog.show(filterData);
    }

    public void setFilterPanelVisibleAlways(boolean visibleAlways) {
        // Turning this off hides the panel only when no filter is active, so a filter that is
        // applied stays visible.
        if (visibleAlways) {
            filterPanel.setVisibility(View.VISIBLE);
        } else if (childrenView.getFilter() == null) {
            filterPanel.setVisibility(View.GONE);
        }
        isFilterPanelVisibleAlways = visibleAlways;
    }

    public interface Listener extends TableTreeChildrenView.Listener {
        void onFilterDialogInit(FilterTableDialog filterDialog);
    }

    public TableTreeChildrenView.DataAdapter getAdapter() {
        return (TableTreeChildrenView.DataAdapter) childrenView.getAdapter();
    }

    // Полнотекстовый быстрый фильтр

    public void toggleFastFilter() {
        ViewGroup fastFilterPanel = findViewById(R.id.fast_filter_panel);
        final int visibility;
        // Hiding the panel clears the full-text filter. Showing it reapplies whatever text is
        // already in the box, and in both cases the rows reload.
        if (fastFilterPanel.getVisibility() == View.VISIBLE) {
            updateTableByFtsFilter(null);
            visibility = View.GONE;
        } else {
            EditText editText = fastFilterPanel.findViewById(R.id.text);
            updateTableByFtsFilter(editText.getText().toString());
            visibility = View.VISIBLE;
        }
        fastFilterPanel.setVisibility(visibility);
    }

    public boolean isHierarchyOff() {
        return getChildrenView().isHierarchyOff();
    }

    public FastFilterPanel getFastFilterPanel() {
        return findViewById(R.id.fast_filter_panel);
    }
}
