package com.obnoria.erp.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.obnoria.erp.liteerpcommon.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A modal, non-cancelable dialog with a spinning progress bar and a message, shown while a long
 * job (printing, PDF) runs on another thread. dismiss() may be called from a job that ends after
 * the activity is gone, so it tolerates a dead window.
 */
public class MyProgressDialog extends Dialog {
    private static final Logger logger = LoggerFactory.getLogger(MyProgressDialog.class);

    private CharSequence message;

    public MyProgressDialog(Context context, int messageResId) {
        this(context, context.getText(messageResId != 0 ? messageResId : R.string.wait));
    }

    public MyProgressDialog(Context context, CharSequence message) {
        super(context);
        this.message = message;
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        showMessage();
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        showMessage();
    }

    private void showMessage() {
        TextView text = findViewById(R.id.progress_text);
        if (text != null) {
            text.setText(message);
        }
    }

    /**
     * Not shown when the owner activity is already finishing.
     */
    @Override
    public void show() {
        Activity owner = getOwnerActivity();
        if (owner != null && (owner.isFinishing() || owner.isDestroyed())) {
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (!isShowing()) {
            return;
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            // the window was already removed together with its activity
            logger.warn("Progress dialog was dismissed after its window had gone", e);
        }
    }
}
