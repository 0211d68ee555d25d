/*
 * Wraps an AlertDialog around a NumberPicker that uses THREE_DOUBLE_DIGIT_FORMATTER. showDialog
 * sets the value before showing, getValue reads the picker back, and closeDialog cancels the
 * dialog.
 */
package com.obnoria.erp.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.NumberPicker;

public class NumberPickerDialog {

	private final AlertDialog alertDialog;
	private final NumberPicker numPicker;

	public NumberPickerDialog(Activity activity) {

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View numberPickerDialogView = inflater.inflate(R.layout.number_picker_dialog, null);

		numPicker = numberPickerDialogView.findViewById(R.id.dialog_number_picker);
		numPicker.setFormatter(NumberPicker.THREE_DOUBLE_DIGIT_FORMATTER);

		// Create AlertDialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setView(numberPickerDialogView);
		// Null handlers still create both buttons, and each press dismisses the dialog until
		// setOkListener replaces the positive one.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, null);

		this.alertDialog = builder.create();
	}

	public void showDialog(Double value) {
		setValue(value);
		alertDialog.show();
	}

	public NumberPicker getNumberPicker() {
		return numPicker;
	}

	/**
	 * AlertDialog creates its buttons only once shown, so call this after showDialog. The listener
	 * replaces the default handler, so OK no longer dismisses the dialog and the listener must
	 * call closeDialog.
	 */
	public void setOkListener(View.OnClickListener listener) {
		alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener);
	}

	public void setValue(Double value) {
		numPicker.setCurrent(value);
	}

	public AlertDialog getDialog() {
		return alertDialog;
	}

	public double getValue() {
		return numPicker.getCurrent();
	}

	public void closeDialog() {
		alertDialog.cancel();
	}
}
