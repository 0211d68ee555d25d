/*
 * Text edit for whole numbers: getValue parses the text as an int, while getData still returns the
 * raw text.
 */
package com.obnoria.erp.dynamicsdata;

import android.text.InputFilter;
import android.text.InputType;

@Deprecated
public class IntText_Edit extends Text_Edit {
	
	
	public Object getValue() {
		return Integer.parseInt(edit
								.getText()
								.toString()
								);
	}

	protected void setViewParams() {
		
		InputFilter[] FilterArray = new InputFilter[1];
		// A nine-digit limit keeps any entry, up to 999999999, inside the int range.
		FilterArray[0] = new InputFilter.LengthFilter(9);
		edit.setFilters(FilterArray);
		
		edit.setInputType(InputType.TYPE_CLASS_NUMBER);
	}
}
