/*
 * Static helper that shows a message in an AlertDialog with a single neutral button.
 */
package com.obnoria.erp.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class SimpleTextDialog {
	/**
	 * The button label is the platform's android.R.string.ok, and its click goes to
	 * onClickListener.
	 */
	public static void ShowAlertText(Context context, String message, DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);  
		builder.setMessage(message);
        builder.setNeutralButton(context.getString(android.R.string.ok), onClickListener);
        builder.show();
	}
}
