/*
 * Shows and updates a ProgressDialog for an exchange running on another thread. The public methods
 * put each request into a Message and post it to this Handler, so handleMessage applies it on the
 * thread whose Looper the handler is bound to. Each Message carries its kind in arg1, an integer
 * value in arg2, and a title and message in a Bundle. showMessage has to come first, because the
 * maximum and position cases work on the dialog it creates. The done, interrupted and canceling
 * cases dismiss or replace the dialog and then call the matching Listener method.
 */
package com.obnoria.erp.extensions.exchange;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExchangeProgressDialog extends Handler {

    /**
     * Callbacks are made from handleMessage, after the dialog has been dismissed (done,
     * interrupted) or replaced by the canceling spinner (canceling).
     */
    public interface Listener {
        void onProgressDone();

        void onProgressInterrupted();

        void onProgressCanceling();
    }

    private static final Logger logger = LoggerFactory.getLogger(ExchangeProgressDialog.class);

    /**
     * Bundle keys that carry the strings from showMessage to the PROGRESS_SET_TITLE case.
     */
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    /**
     * Message kinds go in Message.arg1, not in what. arg2 holds the paired integer: the style, the
     * maximum or the position.
     */
    private static final int PROGRESS_SET_TITLE = 1;
    private static final int PROGRESS_SET_MAXIMUM = 2;
    private static final int PROGRESS_SET_POSITION = 3;
    private static final int PROGRESS_DONE = 5;
    private static final int PROGRESS_INTERRUPTED = 6;
    private static final int PROGRESS_CANCELING = 7;

    private final Activity activity;
    private final Listener listener;
    /**
     * The dialog on screen now. show and the canceling case replace it and dismiss sets it to
     * null; handleMessage is the only code that touches it.
     */
    private ProgressDialog progressDialog;

    public ExchangeProgressDialog(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Cancellation is posted as a message instead of being handled in place, so it runs after any
     * progress messages already in the queue.
     */
    DialogInterface.OnCancelListener cancelProgressListener = di -> {
        Message message = obtainMessage();
        message.arg1 = PROGRESS_CANCELING;
        sendMessage(message);
    };

    @Override
    public void handleMessage(Message msg) {

        switch (msg.arg1) {
            case PROGRESS_SET_TITLE:
                String title = msg.getData().getString(TITLE);
                String message = msg.getData().getString(MESSAGE);
                show(title, message, msg.arg2);
                break;
            case PROGRESS_SET_MAXIMUM:
                // The style switches to a horizontal bar so that the maximum and the later
                // positions show as a filled bar.
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(msg.arg2);
                break;
            case PROGRESS_SET_POSITION:
                progressDialog.setProgress(msg.arg2);
                break;
            case PROGRESS_DONE:
                dismiss();
                listener.onProgressDone();
                break;
            case PROGRESS_INTERRUPTED:
                dismiss();
                listener.onProgressInterrupted();
                break;
            case PROGRESS_CANCELING:
                dismiss();
                // The canceling spinner is not cancelable and gets no cancel listener, so it
                // cannot raise a second cancel.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                String cancelingText = activity.getString(R.string.canceling);
                progressDialog.setTitle(cancelingText);
                progressDialog.setMessage(cancelingText + "...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                listener.onProgressCanceling();
                break;
        }
    }

    /**
     * style is a ProgressDialog style constant, passed through arg2 by showMessage.
     */
    private void show(String title, String message, int style) {
        // Any earlier dialog is dismissed first, so repeated showMessage calls leave only one
        // dialog up.
        Utils.dismissProgressDialog(progressDialog);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(style);
        progressDialog.setOnCancelListener(cancelProgressListener);
        // If the activity is finishing, the dialog is built but not shown. It still stays in
        // progressDialog, so later maximum and position messages have an object to update.
        if (activity.isFinishing()) return;
        // A failure in show is logged and nothing more, so the exchange goes on without a visible
        // dialog.
        try {
            progressDialog.show();
        } catch (Exception e) {
            logger.error("Failed to show progress dialog", e);
        }
    }

    /**
     * Can be called from a worker thread; the maximum is applied later in handleMessage.
     */
    public void setMaxMessage(int max) {
        Message message = this.obtainMessage();
        message.arg1 = PROGRESS_SET_MAXIMUM;
        message.arg2 = max;
        this.sendMessage(message);
    }

    public void setPositionMessage(int position) {
        Message message = this.obtainMessage();
        message.arg1 = PROGRESS_SET_POSITION;
        message.arg2 = position;
        this.sendMessage(message);
    }

    public void doneMessage() {
        Message message = this.obtainMessage();
        message.arg1 = PROGRESS_DONE;
        this.sendMessage(message);
    }

    /**
     * The Bundle is sized for its two strings. The style travels in arg2, so no third entry is
     * needed.
     */
    public void showMessage(String title, String message, int style) {
        Message msg = this.obtainMessage();
        msg.arg1 = PROGRESS_SET_TITLE;
        msg.arg2 = style;
        Bundle bundle = new Bundle(2);
        bundle.putString(TITLE, title);
        bundle.putString(MESSAGE, message);
        msg.setData(bundle);
        this.sendMessage(msg);
    }

    private void dismiss() {
        Utils.dismissProgressDialog(progressDialog);
        progressDialog = null;
    }
}
