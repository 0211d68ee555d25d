/*
 * Shows and manages order documents in a journal list. Each row is coloured by its send_status
 * column. Deleting removes an order's sub-table rows before the parent's own delete. A copy gets
 * send status 0 and the source's sub-table rows. A confirm dialog inverts an order's send status,
 * and its menu entry is hidden when settings forbid editing sent documents. The report sums the
 * money columns, plus weight where the product table has that column.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.helpers.JournalHelper;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrdersJournal extends Journal {
    private static final Logger logger = LoggerFactory.getLogger(OrdersJournal.class);

    @Override
    protected void deleteSentDocuments() {
        OrderDocumentModel.deleteSentDocuments();
        // After the sent orders are removed, the table view is given a null cursor update so it no
        // longer shows stale rows.
        TableTreeLayout mainTableView = (TableTreeLayout)findViewById(R.id.table_view);
        mainTableView.updateCursor(null);
    }

    @Override
    protected void onDocumentCopy(long sourceDocumentID, long targetDocumentID, DocumentTable targetDocumentTable) {
        OrderTable orderDocument = (OrderTable) targetDocumentTable;
        // The copy starts at send status 0 whatever the source had, and then the source's
        // sub-table rows are copied under the new document id.
        orderDocument.setSendStatus(0);
        OrderDocumentModel.copySubTable(sourceDocumentID, targetDocumentID);
    }

    @Override
    protected boolean isCopyAllowed(String tableName, long itemId) {
        return OrderDocumentModel.isCopyAllowed(this, tableName, itemId);
    }

    @Override
    protected void deleteDocument(String tableName, long itemId) {
        // Sub-table rows go first, while itemId still names the parent, so no child rows are left
        // behind once the parent's delete runs.
        new OrderDocumentModel().deleteSubTables(itemId);
        super.deleteDocument(tableName, itemId);
    }

    @Override
    protected void initTableView(Bundle savedInstanceState) {
        super.initTableView(savedInstanceState);
        ((TableTreeLayout)findViewById(R.id.table_view)).setColorColumn("send_status");
    }

    @Override
    protected boolean onListMenuItemSelected(MenuItem item, int itemId, long documentID, String tableName) {
        if (itemId == com.obnoria.erp.R.id.change_send_status) {
            // The change happens later, in the dialog callback, and only on the positive button. A
            // DocumentException there is logged and shown. The method returns true at once to
            // mark the menu event as handled.
            AlertHelper.yesNoAlert(this, com.obnoria.erp.R.string.change_send_status_confirmation, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    OrderDocumentModel orderDocument = new OrderDocumentModel();
                    try {
                        JournalHelper.invertSendStatus(this, orderDocument, documentID);
                    } catch (DocumentException e) {
                        logger.error("Failed to invert send status", e);
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }).show();
            return true;
        } else
            return super.onListMenuItemSelected(item, itemId, documentID, tableName);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        OrderDocumentSettings settings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
        // The menu may not contain the item, so it is null-checked before hiding.
        if (settings.isForbidEditSentDocument()) {
            MenuItem item = menu.findItem(com.obnoria.erp.R.id.change_send_status);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == com.obnoria.erp.R.id.report) {
            ArrayList<String> fieldsToSum = new ArrayList<>();
            fieldsToSum.add("sum_no_discount");
            fieldsToSum.add("discount");
            fieldsToSum.add("sum");
            // Weight is summed only when ref_products has that column. Without it the report sums
            // three fields: sum_no_discount, discount and sum.
            if (SQLiteHelper.hasColumn("ref_products", "weight"))
                fieldsToSum.add("weight");
            showReport(fieldsToSum.toArray(new String[0]));
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
}
