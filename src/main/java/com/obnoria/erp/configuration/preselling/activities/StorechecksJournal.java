/*
 * Lists storecheck documents and keeps their product sub-records in step: deleting or copying a
 * document also deletes or copies its product rows, and a copy starts with a send status of 0.
 * Rows are coloured by send_status, and a list menu item flips a document's send status after a
 * yes/no confirmation. The report option opens a period dialog. On OK, getReportData walks the
 * journal's table cursor, reads the product rows of each document dated within the period, and
 * adds up the counts per product code. showReport then formats the totals, with products sorted by
 * name.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.MenuItem;
import android.widget.Toast;

import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.configuration.preselling.helpers.JournalHelper;
import com.obnoria.erp.configuration.preselling.models.StorecheckDocumentModel;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.dialogs.ReportPeriodDialog;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.JournalModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorechecksJournal extends Journal {

    private static final Logger logger = LoggerFactory.getLogger(StorechecksJournal.class);

    @Override
    protected void deleteSentDocuments() {
        StorecheckDocumentModel.deleteSentDocuments();
        TableTreeLayout tableView = findViewById(R.id.table_view);
        // The table is refreshed once the sent documents have been removed.
        tableView.updateCursor(null);
    }

    @Override
    protected void onDocumentCopy(long oldDocId, long newDocId, DocumentTable newDoc) {
        ((StorecheckTable) newDoc).setSendStatus(0);
        StorecheckDocumentModel.copySubTable(oldDocId, newDocId);
    }

    @Override
    protected void deleteDocument(String docTableName, long docId) {
        // Product rows are deleted first, then the parent removes the document row itself.
        new StorecheckDocumentModel().deleteSubTableRecords(StorecheckProductsTable.class, docId);
        super.deleteDocument(docTableName, docId);
    }

    @Override
    protected void initTableView(Bundle savedInstanceState) {
        super.initTableView(savedInstanceState);
        TableTreeLayout tableView = findViewById(R.id.table_view);
        // Rows are coloured by send status, which onDocumentCopy resets to 0 for copies.
        tableView.setColorColumn("send_status");

    }

    @Override
    protected boolean onListMenuItemSelected(MenuItem item, int menuItemId, long docId, String selectedCode) {
        if (menuItemId == com.obnoria.erp.R.id.change_send_status) {
            AlertHelper.yesNoAlert(this, com.obnoria.erp.R.string.change_send_status_confirmation, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    StorecheckDocumentModel model = new StorecheckDocumentModel();
                    try {
                        // A failure is logged and shown to the user. The list is not
                        // refreshed here.
                        JournalHelper.invertSendStatus(this, model, docId);
                    } catch (DocumentException e) {
                        logger.error("Failed to invert send status", e);
                        Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }).show();
            return true;
        }
        return super.onListMenuItemSelected(item, menuItemId, docId, selectedCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        if (menuItemId == com.obnoria.erp.R.id.report) {
            showReport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showReport() {
        final TableTreeLayout tableLayout = findViewById(R.id.table_view);
        ReportPeriodDialog reportPeriodDialog = new ReportPeriodDialog(this, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ReportPeriodDialog reportPeriodDialog1 = (ReportPeriodDialog) dialog;
                ReportData reportData = getReportData(reportPeriodDialog1.getDateFrom(), reportPeriodDialog1.getDateTill());
                if (reportData == null) {
                    reportPeriodDialog1.setReportInfo(getResources().getString(R.string.text_no_report_data_set));
                    return;
                }
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.count_of_docs));
                sb.append(": ");
                sb.append(reportData.documentCount);
                sb.append(LiteErp.LINE_SEPARATOR);
                sb.append(getString(com.obnoria.erp.R.string.count_of_products, Utils.getRoundedDecimalString(reportData.documentProductCount)));
                sb.append(LiteErp.LINE_SEPARATOR);
                List<ReportRowData> values = new ArrayList<>(reportData.rows);
                // Rows are collected in a hash map keyed by code, so this case-insensitive sort by
                // name is what sets the display order.
                Collections.sort(values, (rowData1, rowData2) -> rowData1.productName.compareToIgnoreCase(rowData2.productName));
                // The extra blank line separating the totals from the per-product lines is added
                // only when there are product lines.
                if (!values.isEmpty()) {
                    sb.append(LiteErp.LINE_SEPARATOR);
                }
                for (ReportRowData rowData : values) {
                    sb.append(rowData.productName);
                    sb.append(": ");
                    sb.append(Utils.getRoundedDecimalString(rowData.count));
                    sb.append(LiteErp.LINE_SEPARATOR);
                }
                reportPeriodDialog1.setReportInfo(sb.toString());
            }
        });
        // The earliest date offered comes from the documents in the journal's current cursor.
        reportPeriodDialog.setMinDate(JournalModel.getMinDate(tableLayout.getCursor()));
        reportPeriodDialog.show();
    }

    private ReportData getReportData(Date startDate, Date endDate) {
        final TableTreeLayout tableLayout = findViewById(R.id.table_view);
        // This cursor belongs to the table view; it is repositioned here but not closed.
        Cursor cursor = tableLayout.getCursor();
        // An empty journal returns null, which the caller shows as the no-data message. A
        // non-empty journal with no documents in the period still returns a ReportData with zero
        // counts and no rows.
        if (!cursor.moveToFirst()) {
            return null;
        }
        int dateColumn = cursor.getColumnIndexOrThrow("date_time");
        int idColumn = cursor.getColumnIndexOrThrow(BaseColumns._ID);
        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getReadableDatabase();
        double totalProductCount = 0;
        int totalDocuments = 0;
        Map<String, ReportRowData> rows = new HashMap<>();
        do {
            long date = cursor.getLong(dateColumn);
            // Both bounds are inclusive and are compared against Date.getTime() values. For
            // example, a document dated exactly at the end date is counted.
            if (startDate.getTime() > date || date > endDate.getTime()) {
                continue;
            }
            long docId = cursor.getLong(idColumn);
            // Product rows are read straight from the database by doc_id, and try-with-resources
            // closes this cursor after each document.
            try (Cursor docRecordsCursor = db.query("doc_storechecks_products", new String[]{"code", "name", "count"}, "doc_id=?",
                    new String[]{Long.toString(docId)}, null, null, null)) {
                int productCodeColumn = docRecordsCursor.getColumnIndexOrThrow("code");
                int productNameColumn = docRecordsCursor.getColumnIndexOrThrow("name");
                int productCountColumn = docRecordsCursor.getColumnIndexOrThrow("count");
                while (docRecordsCursor.moveToNext()) {
                    String productCode = docRecordsCursor.getString(productCodeColumn);
                    String productName = docRecordsCursor.getString(productNameColumn);
                    double productCount = docRecordsCursor.getDouble(productCountColumn);
                    // Rows are grouped by product code, and the name kept is the one on the first
                    // row seen for that code. Example: code A with counts 2 and 3 in two documents
                    // gives one row of 5 and adds 5 to the total.
                    ReportRowData reportRowData = rows.get(productCode);
                    if (reportRowData == null) {
                        reportRowData = new ReportRowData(productCode, productName);
                        rows.put(productCode, reportRowData);
                    }
                    reportRowData.count += productCount;
                    totalProductCount += productCount;
                }
            }
            // A document in the period is counted even when it has no product rows.
            totalDocuments += 1;
        } while (cursor.moveToNext());

        ReportData reportData = new ReportData();
        reportData.documentCount = totalDocuments;
        reportData.documentProductCount = totalProductCount;
        reportData.rows = rows.values();
        return reportData;
    }

    /**
     * One product's summed count over the report period, keyed by productCode in getReportData.
     */
    private static class ReportRowData {
        public String productCode;
        public String productName;
        public double count;

        public ReportRowData(String productCode, String productName) {
            this.productCode = productCode;
            this.productName = productName;
        }
    }

    private static class ReportData {
        public int documentCount;
        public double documentProductCount;
        /**
         * Starts as an empty list; getReportData replaces it with the grouped map values before
         * returning.
         */
        public Collection<ReportRowData> rows = Collections.emptyList();
    }
}
