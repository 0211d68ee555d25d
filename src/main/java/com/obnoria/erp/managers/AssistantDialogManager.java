/*
 * Looks up per-form help settings in the settings entry keyed HELP_ASSISTENCE_SETTINGS and builds
 * a transparent help dialog for a form. When the form's help is switched off, getDialog runs the
 * caller's listener at once and returns null, so callers must handle a null dialog. Otherwise the
 * listener runs after the OK button dismisses the dialog. The don't-show checkbox writes its state
 * into the shared HelpSettings object and saves the settings on each toggle.
 */
package com.obnoria.erp.managers;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnoria.erp.data.HelpSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.HelpDialogsSettings;

public class AssistantDialogManager {
    /**
     * Returns null when the help settings entry is absent, and otherwise whatever that entry holds
     * for formName.
     */
    public HelpSettings getHelpSettings(String formName) {
        HelpDialogsSettings settings = LiteErp.getConfiguration().getSettingsManager()
                .getSettingsInstance("HELP_ASSISTENCE_SETTINGS");
        if (settings != null) {
            return settings.getSettings(formName);
        }
        return null;
    }

    public Dialog getDialog(String formName, final Context context, final OnClickListener listener) {
        final HelpDialogsSettings settings = LiteErp.getConfiguration().getSettingsManager()
                .getSettingsInstance("HELP_ASSISTENCE_SETTINGS");

        final HelpSettings helpSettings = settings.getSettings(formName);
        // An unknown form name throws instead of falling through to the listener.
        if (helpSettings == null) {
            throw new IllegalArgumentException("Following assistant dialog isn't found: " + formName);
        }
        // With help turned off the listener still fires, so the caller's flow continues as if the
        // dialog had been confirmed.
        if (!helpSettings.showSettings) {
            if (listener != null) {
                listener.onClick();
            }
            return null;
        }

        final Dialog dialog = new Dialog(context, StyleHelper.getDialogThemeTransparent());
        dialog.setContentView(R.layout.dialog_assistent);

        Utils.fixDialogWidth(dialog);
        dialog.setTitle(context.getString(R.string.assistant_dialog_title));

        TextView text = dialog.findViewById(R.id.text);
        text.setText(Html.fromHtml(context.getString(helpSettings.textKey)));

        Button button = dialog.findViewById(R.id.btn_ok);
        button.setOnClickListener(view -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onClick();
            }
        });

        CheckBox checkBox = dialog.findViewById(R.id.cb_dont_show);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking the box turns help off for this form and unchecking turns it back on; each
            // change is saved immediately, not when the dialog closes.
            helpSettings.showSettings = !isChecked;
            settings.save();
        });
        return dialog;
    }

    public interface OnClickListener {
        void onClick();
    }
}
