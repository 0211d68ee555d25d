/*
 * Builds an AlertDialog around a ModelDialogBuilder form for one model class. Callers set the
 * title, initial data and OK listener, then call showDialog, which inflates the layout, builds the
 * form from dialogData and shows the dialog. Only after that does it replace the button handlers,
 * so the dialog no longer closes on its own. OK reads the form back into dialogData and runs the
 * listener, while cancel and closeDialog drop the listener and dismiss.
 */
package com.obnoria.erp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obnoria.erp.dynamicsdata.ModelDialogBuilder;
import com.obnoria.erp.liteerp.R;

@Deprecated
public class ModelEditDialog<TDialogModel> {
    protected Activity activity;
    protected String _title;
    protected Class<TDialogModel> _modelClass;

    /**
     * When true the dialog closes after the OK listener runs; this class never sets it to false,
     * and subclasses can.
     */
    protected boolean closeDialogAfterOk;
    protected TDialogModel dialogData;
    protected Context dialogContext;
    protected int dialogView;
    private View contentView;

    private DialogInterface.OnDismissListener dialogDismisslistener;
    protected ModelDialogBuilder model_builder;
    protected View.OnClickListener btnOkListener;
    protected AlertDialog dialog;

    public ModelEditDialog(Activity activity, Class<TDialogModel> modelClass) {
        this._modelClass = modelClass;
        // Inflation uses the application context, while the dialog itself is built on the
        // activity.
        this.dialogContext = activity.getApplicationContext();
        this.dialogView =  R.layout.model_dialog_view;
        this.activity = activity;
        this.closeDialogAfterOk = true;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    /**
     * Works only after showDialog, where model_builder is created.
     */
    public View getDialogFieldView(String fieldCode) {
        return this.model_builder.getModelFieldView(fieldCode);
    }

    public void setModelDialogData(TDialogModel item) {
        this.dialogData = item;
    }

    public void SetClickOkListener(View.OnClickListener listener) {
        this.btnOkListener = listener;
    }

    /**
     * Clearing the listener first means a later OK press does nothing until SetClickOkListener is
     * called again.
     */
    public void closeDialog() {
        this.btnOkListener = null;
        dialog.dismiss();
    }

    public Dialog getDialog() {
        return this.dialog;
    }

    /**
     * Hook for subclasses to add views to the head layout. It runs after show, so the added views
     * appear in a dialog that is already visible.
     */
    protected void addExternalDataToRootLayout(LinearLayout containerLayout,Context context) {

    }

    public void showDialog() {
        AlertDialog.Builder modelDialogBuilder = new AlertDialog.Builder(activity);
        modelDialogBuilder.setTitle(_title);

        LayoutInflater inflater = (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(dialogView, (ViewGroup) activity.findViewById(R.id.model_Dialog_horizontal_scrollView1));
        modelDialogBuilder.setView(contentView);

        // Null listeners still create the buttons. The real handlers are set after show, because
        // getButton returns the buttons only once they exist and the default handling would
        // dismiss on every press.
        modelDialogBuilder.setPositiveButton(android.R.string.ok, null);
        modelDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialog = modelDialogBuilder.create();
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.model_data_container_layout);

        model_builder = new ModelDialogBuilder(layout, dialog.getContext(), _modelClass);
        model_builder.setModelData(this.dialogData);
        model_builder.buildModelDialog();

        if (dialogDismisslistener != null) dialog.setOnDismissListener(this.dialogDismisslistener);
        dialog.show();

        Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okBtn != null) {
            okBtn.setOnClickListener(v -> {
                // Unchecked cast of the form contents. If the builder returns null, or no OK
                // listener is set, the press does nothing and the dialog stays open.
                this.dialogData = (TDialogModel) model_builder.getModelData();
                if (dialogData != null) {
                    if (btnOkListener != null) {
                        btnOkListener.onClick(v);
                        if (closeDialogAfterOk) closeDialog();
                    }
                }

            });
        }
        Button cancelBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(v -> closeDialog());
        }

        LinearLayout containerLayout = (LinearLayout) contentView.findViewById(R.id.model_data_container_head_layout);
        addExternalDataToRootLayout(containerLayout, dialog.getContext());
    }


}
