/*
 * Read-only text display: setContext creates a full-width TextView, setData shows the value's text
 * or an empty string for null, and both getters return the shown text.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

@Deprecated
public class Text_View implements DynamicView{

	protected TextView view;
	
	public void setData(Object data) {
		view.setText(data!=null ? data.toString() :"");
	}

	public Object getData() {
		return view.getText().toString();
	}

	public Object getValue() {
		return view.getText().toString();
	}
	
	public View getView() {
		return view;
	}

	public void setContext(Context context) {
		view = new TextView(context);
		ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT );
		view.setLayoutParams(lpView);
	}

	
}
