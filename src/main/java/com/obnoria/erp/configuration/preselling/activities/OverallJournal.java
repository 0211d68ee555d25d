/*
 * Shows orders, invoices and storechecks in one journal list, dispatching each action on the row's
 * table name. Deleting, deleting sent documents, copying and toggling send status all pick the
 * matching document model by comparing the table name with the three constants. Menus are adjusted
 * per row type: per-type settings can hide the send-status entry, and the license decides whether
 * a storecheck can be created. New documents of each type are opened through the metadata for that
 * name, all with one request code.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.obnoria.erp.activities.JournalActivity;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.configuration.preselling.helpers.JournalHelper;
import com.obnoria.erp.configuration.preselling.models.DocumentWithCustomerModel;
import com.obnoria.erp.configuration.preselling.models.InvoiceDocumentModel;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.PaymentDocumentSettings;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.DocumentModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

public class OverallJournal extends Journal {

    /**
     * These are the table or document names compared against tableName, the row tag and the
     * metadata document names; a name matching none of them falls through to the parent class or
     * is skipped.
     */
    public static final String ORDER = "order";
    public static final String INVOICE = "invoice";
    public static final String STORECHECK = "storecheck";

    @Override
    protected void initTableView(Bundle savedInstanceState) {
        super.initTableView(savedInstanceState);
        ((TableTreeLayout)findViewById(R.id.table_view)).setColorColumn("send_status");
    }

    @Override
    protected void deleteDocument(String tableName, long itemId) {
        // Orders clear their sub tables through the order model, and storechecks clear their
        // StorecheckProductsTable records for itemId. Invoices get no extra cleanup here, and in
        // every case the parent's delete runs afterwards.
        if (ORDER.equals(tableName))
            new OrderDocumentModel().deleteSubTables(itemId);
        else if (STORECHECK.equals(tableName)) {
            new DocumentModel(MetadataHelper.getDocument(tableName)).deleteSubTableRecords(StorecheckProductsTable.class, itemId);
        }
        super.deleteDocument(tableName, itemId);
    }

    @Override
    protected void deleteSentDocuments() {
        // Only the document names in this journal's metadata are visited, so a type that is not
        // listed there keeps its sent documents.
        for (String tableName : getMetadata().getDocumentNames()) {
            if (ORDER.equals(tableName)) {
                OrderDocumentModel.deleteSentDocuments();
            } else if (INVOICE.equals(tableName)) {
                InvoiceDocumentModel.deleteSentDocuments();
            } else if (STORECHECK.equals(tableName)) {
                StorecheckDocumentModel.deleteSentDocuments();
            }
        }
        // After the deletion, the table view is given a null cursor update.
        TableTreeLayout mainTableView = (TableTreeLayout)findViewById(R.id.table_view);
        mainTableView.updateCursor(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        License license = LiteErp.getEnvironment().getLicense();
        // The storecheck entry is made visible only when there is no license or the license is
        // FULL; otherwise it stays as the parent's menu setup left it. The method always returns
        // true.
        if((license==null) || (license.getType() == LicenseType.FULL)){
            MenuItem item;
            item = menu.findItem(com.obnoria.erp.R.id.new_storecheck);
            if(item!=null) item.setVisible(true);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row tag of the long-pressed row gives its document name, which decides which
        // settings apply.
        JournalActivity.RowTag tag = getRowTagFromMenu(info);
        if (ORDER.equals(tag.documentName)) {
            OrderDocumentSettings settings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
            if (settings.isForbidEditSentDocument()) {
                MenuItem item = menu.findItem(com.obnoria.erp.R.id.change_send_status);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        } else if (INVOICE.equals(tag.documentName)) {
            PaymentDocumentSettings settings = (PaymentDocumentSettings) LiteErp.getSettings("PAYMENT_DOCUMENT_SETTINGS");
            // For invoices, either the forbid-delete-not-sent flag or the forbid-edit-sent flag
            // hides the send-status toggle. Storecheck rows never have it hidden here.
            if (settings.isForbidDeleteNotSend() || settings.isForbidEditSentDocument()) {
                MenuItem item = menu.findItem(com.obnoria.erp.R.id.change_send_status);
                if (item != null) {
                    item.setVisible(false);
                }
            }
        }
    }

    @Override
    protected boolean onListMenuItemSelected(MenuItem item, int itemId, long documentID, String tableName) {
        if (itemId == com.obnoria.erp.R.id.change_send_status) {
            AlertHelper.yesNoAlert(this, com.obnoria.erp.R.string.change_send_status_confirmation, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The model is chosen by table name inside the callback. An unknown table
                    // returns from the lambda with nothing changed.
                    DocumentWithCustomerModel document = null;
                    if (ORDER.equals(tableName))
                        document = new OrderDocumentModel();
                    else if (INVOICE.equals(tableName))
                        document = new InvoiceDocumentModel();
                    else if (STORECHECK.equals(tableName)) {
                        document = new StorecheckDocumentModel();
                    } else {
                        return;
                    }
                    JournalHelper.invertSendStatus(this, document, documentID);
                }
            }).show();
            return true;
        } else if (itemId == com.obnoria.erp.R.id.delete_document && INVOICE.equals(tableName)) {
            // For invoices the model first decides whether deletion is allowed. On refusal, true
            // is returned so the event counts as handled and the parent's delete never runs.
            boolean allowDelete = InvoiceDocumentModel.isDeletionAllowedAlert(this, documentID);
            if (!allowDelete) {
                return true;
            } else {
                return super.onListMenuItemSelected(item, itemId, documentID, tableName);
            }
        } else {
            return super.onListMenuItemSelected(item, itemId, documentID, tableName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The new_document item is consumed with no action.
        if(itemId == com.obnoria.erp.R.id.new_document){
            return true;
        } else if(itemId == com.obnoria.erp.R.id.new_order){
            // Each of the three creation items starts the matching document through its metadata
            // with the shared request code 101, then falls through to return true.
            startActivityForResult(MetadataHelper.getDocument(ORDER), 101);
        }else if(itemId == com.obnoria.erp.R.id.new_payment){
            startActivityForResult(MetadataHelper.getDocument(INVOICE), 101);
        }else if(itemId == com.obnoria.erp.R.id.new_storecheck){
            startActivityForResult(MetadataHelper.getDocument(STORECHECK), 101);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDocumentCopy(long sourceDocumentID, long targetDocumentID, DocumentTable targetDocumentTable) {
        // Every copied type starts at send status 0. Orders and storechecks also copy their
        // sub-table rows, invoices do not, and the parent's copy handling always runs last.
        if (targetDocumentTable instanceof OrderTable) {
            OrderTable orderDocument = (OrderTable) targetDocumentTable;
            orderDocument.setSendStatus(0);
            OrderDocumentModel.copySubTable(sourceDocumentID, targetDocumentID);
        } else if (targetDocumentTable instanceof InvoiceTable) {
            InvoiceTable orderDocument = (InvoiceTable) targetDocumentTable;
            orderDocument.setSendStatus(0);
        } else if (targetDocumentTable instanceof StorecheckTable) {
            StorecheckTable storecheckTable = (StorecheckTable) targetDocumentTable;
            storecheckTable.setSendStatus(0);
            StorecheckDocumentModel.copySubTable(sourceDocumentID, targetDocumentID);
        }
        super.onDocumentCopy(sourceDocumentID, targetDocumentID, targetDocumentTable);
    }

    @Override
    protected boolean isCopyAllowed(String tableName, long itemId) {
        boolean isCopyAllowed;
        // Only orders use the order model's copy check; every other type uses the parent's rule.
        if (ORDER.equals(tableName)) {
            isCopyAllowed = OrderDocumentModel.isCopyAllowed(this, tableName, itemId);
        } else {
            isCopyAllowed = super.isCopyAllowed(tableName, itemId);
        }
        return isCopyAllowed;
    }
}
