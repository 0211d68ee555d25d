/*
 * Base text field: setContext creates a full-width EditText and then calls the setViewParams hook,
 * which subclasses override to set the keyboard type or filters. getData always returns raw text,
 * while subclasses may override getValue to return typed values.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

@Deprecated
public class Text_Edit implements DynamicView {
	
	protected EditText edit;
	
	public void setData
	(
		Object data
	) 
	{
		edit.setText(data!=null ? data.toString() :"");
	}

	public Object getData() {
		return edit.getText().toString();
	}
	
	public void setView
	(
		View view
	)
	{
		// Swaps in an existing widget; a view that is not an EditText throws ClassCastException.
		edit = (EditText) view;
	}
	
	public View getView() {
		return edit;
	}

	public void setContext(Context context) {
		edit = new EditText(context);
		ViewGroup.LayoutParams lpView = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT );
		edit.setLayoutParams(lpView);
		
		setViewParams();
	}
	
	public Object getValue() {
		return edit.getText().toString();
	}
	
	protected void setViewParams(){}
	
}
