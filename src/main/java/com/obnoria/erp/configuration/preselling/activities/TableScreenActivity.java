package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.activities.MetadataWithTableViewActivity;
import com.obnoria.erp.dialogs.ReferenceDetailDialog;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

/**
 * A screen started without metadata that shows one table of loaded data (the route, the
 * reconciliation act): the table is set up only when its data table exists, keeps its state, and
 * shows a row's details.
 */
abstract class TableScreenActivity extends MetadataBaseActivity implements MetadataWithTableViewActivity {

    private boolean tableReady;
    private ReferenceDetailDialog detailDialog;

    @Override
    public int getTableViewId() {
        return com.obnoria.erp.liteerp.R.id.table_view;
    }

    /**
     * False while the data table doesn't exist, so the screen stays empty.
     */
    protected boolean isTableReady() {
        return tableReady;
    }

    /**
     * Sets up the table view on the query; rows with the color column set are shown in colour.
     *
     * @param listener the table's listener, null for none
     */
    protected void initTable(Bundle savedInstanceState, String tableName, String sql, String colorColumn,
                             TableTreeLayout.Listener listener) {
        TableTreeLayout tableView = findViewById(getTableViewId());
        setTableViewStyle();
        if (listener != null) {
            tableView.setListener(listener);
        }
        tableView.setColumnSettingsParams(this, getLayoutId());
        tableView.setSql(tableName, sql);
        tableView.init(getRestoredState(savedInstanceState, tableView).getTableState());
        tableView.setColorColumn(colorColumn);
        registerForContextMenu(tableView.getChildrenView());
        tableReady = true;
    }

    /**
     * Shows the rows of the new query, when the table is set up.
     */
    protected void reloadTable(String tableName, String sql) {
        if (!tableReady) {
            return;
        }
        TableTreeLayout tableView = findViewById(getTableViewId());
        tableView.setSql(tableName, sql);
        tableView.updateCursor(null);
    }

    /**
     * Shows all the columns of the row at the position in the details dialog.
     */
    protected void showRowDetails(int position) {
        TableTreeLayout tableView = findViewById(getTableViewId());
        Cursor cursor = (Cursor) tableView.getChildrenView().getItemAtPosition(position);
        if (detailDialog == null) {
            detailDialog = new ReferenceDetailDialog(this);
        }
        detailDialog.show(cursor, tableView.getColumnSettings().getColumnsList());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (tableReady && item.getItemId() == R.id.settings) {
            TableTreeLayout tableView = findViewById(getTableViewId());
            tableView.showColumnSettings(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (tableReady) {
            saveState(findViewById(getTableViewId()), outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroyViews() {
        if (tableReady) {
            TableTreeLayout tableView = findViewById(getTableViewId());
            saveState(tableView, null);
            tableView.finish();
        }
    }
}
