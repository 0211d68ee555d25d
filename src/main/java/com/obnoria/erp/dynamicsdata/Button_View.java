/*
 * Wraps a plain Button as a dynamic view. The button exists only after setContext, and it holds no
 * data, so both getters return an empty string.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.view.View;
import android.widget.Button;

@Deprecated
public class Button_View implements DynamicView {
	
	protected Button btn;

	public void setData(Object data) {
	}

	public Object getData() {
		return "";
	}
	
	public View getView() {
		return btn;
	}

	public void setContext(Context context) {
		btn = new Button(context);
	}
	
	public Object getValue() {
		return "";
	}

}
