/*
 * Debt document journal built on the orders journal: the filter panel stays visible, new, copy and
 * delete are hidden from row menus, the report totals the sum column, and a filters help dialog
 * can appear on creation.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.obnoria.erp.configuration.Keys;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

/**
 * журнал для дебиторки
 *
 */
public class DebtJournal extends OrdersJournal {

    @Override
    protected void initTableView(Bundle savedState) {
        super.initTableView(savedState);
        TableTreeLayout tableView = (TableTreeLayout) findViewById(R.id.table_view);
        tableView.setFilterPanelVisibleAlways(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // findItem returns null for an absent item, so each hide is skipped when the menu lacks
        // that item.
        MenuItem miNew = menu.findItem(com.obnoria.erp.R.id.new_document);
        if (miNew != null) {
            miNew.setVisible(false);
        }

        MenuItem miCopy = menu.findItem(com.obnoria.erp.R.id.copy_document);
        if (miCopy != null) {
            miCopy.setVisible(false);
        }

        MenuItem miDelete = menu.findItem(com.obnoria.erp.R.id.delete_document);
        if (miDelete != null) {
            miDelete.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.obnoria.erp.R.id.report) {
            // Passes sum as the only column to total in the report.
            showReport(new String[]{"sum"});
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreated(Bundle savedInstanceState){
        // A null dialog is skipped; otherwise the help is shown before the superclass onCreated
        // runs.
        Dialog dialog = LiteErp.getConfiguration().getAssistenDialogManager().getDialog(Keys.AssistantDialogsKeys.FILTERS_HELP, this, null);
        if(dialog!=null) {
            dialog.show();
        }
        super.onCreated(savedInstanceState);
    }
}
