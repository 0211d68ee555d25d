/*
 * Wraps a CheckBox, created in setContext, whose checked state serves as both its data and its
 * value.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

@Deprecated
public class Check_Box implements DynamicView {
	
	protected CheckBox cbx;
	
	public void setData
	(
		Object data
	) 
	{
		// Only the text "true", in any letter case, checks the box; null, "1" or "yes" leave it
		// unchecked.
		cbx.setChecked( data != null ? Boolean.parseBoolean(data.toString()) : false);
	}

	public Object getData() {
		return getValue();
	}
	
	public Object getValue() {
		return cbx.isChecked();
	}
	
	public View getView() {
		return cbx;
	}

	public void setContext(Context context) {
		cbx = new CheckBox(context);
	}
}
