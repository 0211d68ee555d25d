package com.obnoria.erp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.obnoria.erp.liteerp.R;

/**
 * Delete record(s) confirmation dialog
 */
public class DeleteRecordConfirmDialog extends AlertDialog {

    /**
     * Not used by the dialog itself; it is kept so the OK listener can read which record to
     * delete.
     */
    private final long docId;
    private View tableView;

    /**
     * Constructor for DeleteRecordConfirmDialog class
     *
     * @param context
     *            activity context
     * @param docId
     *            document identifier
     * @param messageId
     *            Dialogue message
     * @param listener
     *            OK listener
     */
    public DeleteRecordConfirmDialog(Context context, long docId, int messageId, DialogInterface.OnClickListener listener) {
        super(context);
        this.docId = docId;
        this.setMessage(getContext().getString(messageId));
        this.setButton(BUTTON_POSITIVE, getContext().getString(R.string.yes), listener);
        // No is wired to cancel(), so cancel listeners fire rather than dismiss listeners.
        this.setButton(BUTTON_NEGATIVE, getContext().getString(R.string.no),
                (dialog, which) -> DeleteRecordConfirmDialog.this.cancel());
    }

    /**
     * Gets the document identifier
     *
     * @return document identifier
     */
    public long getDocId() {
        return docId;
    }

    /**
     * Gets view table
     *
     * @return view table
     */
    public View getTableView() {
        return tableView;
    }

    /**
     * Sets table view
     *
     * @param tableView
     *            the table view
     */
    public void setTableView(View tableView) {
        this.tableView = tableView;
    }
}
