/*
 * Shows one reference table in a TableTreeLayout and wires the activity's menus, dialogs and back
 * handling to that table. Metadata creation checks the model, table name and layout, then sets a
 * DAO model. View setup configures columns and the SQL source, restores table state and chooses
 * between a context menu and long-press details. Each method looks the layout up again by
 * R.id.table_view rather than keeping a field. Filter data moves through the session under a key
 * built from the metadata name: it is written on save or destroy and read back as the predefined
 * filter, but only when a parent reference exists.
 */
package com.obnoria.erp.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.dialogs.FilterTableDialog;
import com.obnoria.erp.dialogs.ReferenceDetailDialog;
import com.obnoria.erp.dialogs.ReferenceImageDialog;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.settings.ReferencesSettings;
import com.obnoria.erp.widgets.tabletree.Cell;
import com.obnoria.erp.widgets.tabletree.FilterData;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;
import com.obnoria.erp.widgets.tabletree.TableTreeParentsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReferenceActivity extends MetadataBaseActivity implements MetadataWithTableViewActivity, TableTreeLayout.Listener {
    /**
     * Column passed to setColorColumn during initTableView.
     */
    public static final String COLOR_COLUMN_NAME = "color";
    public static final int MULTI_SELECT_MODE = 2;

    /**
     * Created lazily by getReferenceDetailDialog and reused after that.
     */
    protected ReferenceDetailDialog referenceDetailDialog;
    protected ReferenceImageDialog referenceImageDialog;

    @Override
    public ReferenceModel getModel() {
        return (ReferenceModel) super.getModel();
    }

    @Override
    public Reference getMetadata() {
        return (Reference) super.getMetadata();
    }

    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        super.onCreateFromMetadata(savedInstanceState);

        // Fails early here, because later steps read the table name and call the model without
        // checking for null.
        if (getMetadata().getTableName() == null || getModel() == null) {
            throw new NullPointerException("Reference model and table name isn't set");
        }

        if (getLayoutId() == 0) {
            throw new NullPointerException("Reference layout isn't set");
        }

        // Must run before initTableView, which skips all table setup while the DAO model is still
        // null.
        getModel().setDaoModel(new EmptyTableDao(getMetadata().getTableClass()));
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Style and listener are applied before initTableView, so the layout already has them when
        // it is initialised.
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        setTableViewStyle();
        tableTreeLayout.setListener(this);
        initTableView(savedInstanceState);
    }

    protected void initTableView(Bundle savedInstanceState)
    {
        // No DAO model means no columns, no SQL and no restored state; the view stays
        // uninitialised.
        if (getModel().getDaoModel() == null)
            return;
        // Columns and the SQL source have to be set before init, which receives the restored table
        // state; detail handling comes last because it uses the children view the layout exposes.
        initColumnSettings();
        setTableViewSql();
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        tableTreeLayout.init(getRestoredState(savedInstanceState, tableTreeLayout).getTableState());
        tableTreeLayout.setColorColumn(COLOR_COLUMN_NAME);
        initReferenceDetails();
    }

    protected void setTableViewSql()
    {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        // Three cases: metadata with a table class uses the DAO class; otherwise the table's own
        // columns decide between hierarchical and flat SQL.
        if (getMetadata().getTableClass() != null) {
            Class<? extends EmptyTable> daoClass = getModel().getDaoModel().getDaoClass();
            tableTreeLayout.setSqlDaoClass(daoClass, ReferenceModel.topParentCode);
        } else {
            String tableName = getMetadata().getTableName();
            // For example, a table with both "parent" and "group" columns is queried as a tree;
            // one that has only "parent" gets the flat template.
            if (isHierarchical(tableName))
                tableTreeLayout.setSqlTable(tableName, ReferenceModel.topParentCode);
            else
                tableTreeLayout.setSql(tableName, tableTreeLayout.createSqlTemplateNotHierarchy(tableName));
        }
    }

    protected void initReferenceDetails()
    {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        // A non-zero menu id means onCreateContextMenu inflates that menu for long presses;
        // without one, a long press opens the detail dialog straight away.
        if (getMetadata().getLayout().getTableViewMenuId() != 0) {
            registerForContextMenu(tableTreeLayout.getChildrenView());
        } else {
            tableTreeLayout.getChildrenView().setOnItemLongClickListener((parent, view, position, id) -> {
                // The row under the press is read as a Cursor from the adapter and shown with the
                // current column list.
                getReferenceDetailDialog().show((Cursor) parent.getAdapter().getItem(position), tableTreeLayout.getColumnSettings().getColumnsList());
                // Returning false leaves the long click unconsumed.
                return false;
            });
        }
    }

    /**
     * Empty by default; the list is read only once, when the detail dialog is first created.
     */
    public ArrayList<String> getExtraFields() {
        return new ArrayList<>();
    }

    protected void initColumnSettings() {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        tableTreeLayout.setColumnSettingsParams(this, getLayoutId());
    }

    protected ReferenceDetailDialog getReferenceDetailDialog() {
        // The dialog is cached, so changes to getExtraFields after the first call do not reach it.
        if (referenceDetailDialog != null)
            return referenceDetailDialog;
        referenceDetailDialog = new ReferenceDetailDialog(this);
        referenceDetailDialog.appendBadFields(getExtraFields());
        return referenceDetailDialog;
    }

    protected ReferenceImageDialog getReferenceImageDialog()
    {
        if (referenceImageDialog != null)
            return referenceImageDialog;
        // Settings come from getReferenceImageSettings, which returns null in this class.
        referenceImageDialog = new ReferenceImageDialog(this, getReferenceImageSettings());
        return referenceImageDialog;
    }

    @Override
    public void onTableCellDataBinding(Cell cell, TableTreeChildrenView.ItemTag itemTag, Cursor cursor) {

    }

    @Override
    public void onTableItemClick(int position, Cell cell, TableTreeChildrenView.ItemTag itemTag) {
        // Selection mode: return the chosen record to the caller
        if (getMode() == 1) {
            Intent data = new Intent();
            data.putExtra("id", itemTag.id);
            // The record is looked up again by the clicked row id and cast to ReferenceTable, so
            // the model must return that type for this reference.
            data.putExtra("table_record", (ReferenceTable) getModel().getRecordById(itemTag.id));
            this.setResult(2, data);
            finish();
        }
    }

    @Override
    public void onFilterDialogInit(FilterTableDialog filterTableDialog) {
        // The filter dialog gets a reference item only when this reference has a parent reference;
        // it is added at index 0 under "main_reference_code".
        Reference mainReference = getMetadata().getParentReference();
        if (mainReference != null) {
            filterTableDialog.addReferenceItem(0, "main_reference_code",
                    mainReference.getPresentation() + " " + getString(R.string.from_reference), mainReference.getPresentation(),
                    mainReference);
        }
    }

    @Override
    public FilterData getPredefinedFilterData() {
        // Reads the value that onDestroyViews or onSaveInstanceState stored for this metadata
        // name.
        return (FilterData) LiteErp.getSession().getSerializable(getRelatedFilterKey());
    }

    @Override
    public int getTableViewId() {
        return R.id.table_view;
    }

    private String getRelatedFilterKey() {
        // There is no separator, so metadata named Goods gives the key "table_filterGoods".
        return "table_filter" + getMetadata().getName();
    }

    @Override
    protected void onDestroyViews() {
        TableTreeLayout tableTreeLayout = (TableTreeLayout)findViewById(R.id.table_view);
        if (getMetadata().getParentReference() != null) {
            // The filter is stored before saveState and finish, so it is read while the layout
            // still holds its state.
            LiteErp.getSession().putSerializable(getRelatedFilterKey(), tableTreeLayout.getState().filterData);
        }
        if (tableTreeLayout != null) {
            // A null bundle is passed because no instance state is being saved here; the state
            // goes only where saveState puts it.
            saveState(tableTreeLayout, null);
            tableTreeLayout.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem hierarchyItem = menu.findItem(R.id.hierarchy);
        if (hierarchyItem != null) {
            TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
            // Checked means the hierarchy is on, and setHierarchyIcon relies on that meaning.
            hierarchyItem.setChecked(!tableTreeLayout.isHierarchyOff());
            setHierarchyIcon(hierarchyItem);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        TableTreeLayout tableTreeLayout = (TableTreeLayout)findViewById(R.id.table_view);

        if (id == R.id.settings) {
            tableTreeLayout.showColumnSettings(null);
            return true;
        }
        if (id == R.id.hierarchy) {
            // The checked flag is flipped before the icon is updated, so the icon matches the new
            // mode and not the old one.
            item.setChecked(!item.isChecked());
            tableTreeLayout.switchHierarchy();
            setHierarchyIcon(item);
            return true;
        }
        if (id == R.id.ok) {
            finish();
            return true;
        }
        if (id == R.id.filter) {
            tableTreeLayout.showFilterDialog();
            return true;
        }
        if (id == R.id.fast_filter) {
            tableTreeLayout.toggleFastFilter();
            return true;
        }
        if (id == R.id.fast_filter_settings) {
            tableTreeLayout.showFastFilterSettings();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setHierarchyIcon(MenuItem hierarchyItem) {
        boolean checked = hierarchyItem.isChecked();
        // With the hierarchy on, the item gets the ic_menu_list drawable; with it off, the
        // ic_menu_hierarchy one.
        if (checked)
            hierarchyItem.setIcon(StyleHelper.getDrawableByAttr(R.attr.ic_menu_list));
        else
            hierarchyItem.setIcon(StyleHelper.getDrawableByAttr(R.attr.ic_menu_hierarchy));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        if (item.getItemId() == R.id.details) {
            // The row is found through the position in AdapterContextMenuInfo, the same adapter
            // lookup the long-press path uses.
            getReferenceDetailDialog().show((Cursor) tableTreeLayout.getChildrenView().getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position),
                    tableTreeLayout.getColumnSettings().getColumnsList());
        } else if (item.getItemId() == R.id.image) {
            Cursor record = (Cursor) tableTreeLayout.getChildrenView().getAdapter().getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            getReferenceImageDialog().show(record);
        }
        // Returns true for every id, including ones not handled here, so super is never called.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        if (v == tableTreeLayout.getChildrenView()) {
            View itemView = ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
            // Group rows get no items from the table view menu; only plain records get it.
            if (!tableTreeLayout.getChildrenView().isGroup(itemView))
                getMenuInflater().inflate(getMetadata().getLayout().getTableViewMenuId(), menu);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        // Same session write as onDestroyViews, so the filter also survives when the activity is
        // recreated.
        if (getMetadata().getParentReference() != null) {
            LiteErp.getSession().putSerializable(getRelatedFilterKey(), tableTreeLayout.getState().filterData);
        }
        // Table state is written into outState before super saves the rest of the instance state.
        saveState(tableTreeLayout, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        ReferencesSettings referencesSettings = (ReferencesSettings)LiteErp.getSettings("REFERENCE_SETTINGS");
        // Settings may be missing; in that case, or when the option is off, back behaves as usual.
        if (referencesSettings != null && referencesSettings.isBackHierarchyUp()) {
            TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
            TableTreeParentsView tableTreeParentsView = tableTreeLayout.getParentsView();
            // With parents on the path, back climbs one level and is consumed; for example a count
            // of 3 calls moveUp(2). At the top level it falls through to the default back action.
            if (tableTreeParentsView.getCount() > 0) {
                tableTreeParentsView.moveUp(tableTreeParentsView.getCount() - 1);
                return;
            }
        }
        super.onBackPressed();
    }

    private boolean isHierarchical(String tableName) {
        List<String> columnNames = Arrays.asList(SQLiteHelper.getColumnNames(tableName));
        // Both columns are required; if either is missing the table is treated as flat.
        return columnNames.contains("parent") && columnNames.contains("group");

    }

    protected ReferenceImageSettings getReferenceImageSettings()
    {
        // Default of null; the value is used once, when the image dialog is first created.
        return null;
    }
}
