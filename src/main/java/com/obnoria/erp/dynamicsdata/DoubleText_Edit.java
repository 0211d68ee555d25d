/*
 * Text edit for decimal numbers: the keyboard is numeric with a decimal point, and getValue
 * converts the text through LocaleHelper.
 */
package com.obnoria.erp.dynamicsdata;

import android.text.InputType;

import com.obnoria.erp.helpers.LocaleHelper;

@Deprecated
public class DoubleText_Edit extends Text_Edit {
	
	
	public Object getValue() {
		return LocaleHelper.parseDouble(edit.getText().toString());
	}

	protected void setViewParams() {
		edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	}
}
