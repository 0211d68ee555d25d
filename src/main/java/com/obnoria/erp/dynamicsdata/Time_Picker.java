/*
 * Edits a duration stored as total minutes through a 24-hour TimePicker that is created in
 * setContext.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

@Deprecated
public class Time_Picker implements DynamicView {
	
	protected TimePicker timePicker;
	
	public void setData(Object data) 
	{
		// For example, "135" gives hour 2 and minute 15, and getValue recombines them as 2*60+15 =
		// 135.
		int minutes = data != null ? Integer.parseInt(data.toString()) : 0;
		int hours = minutes / 60;
		timePicker.setCurrentHour(hours);
		timePicker.setCurrentMinute(minutes - hours * 60);
	}

	public Object getData() {
		return getValue();
	}
	
	public Object getValue() {
		return timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
	}
	
	public View getView() {
		return timePicker;
	}

	public void setContext(Context context) {
		timePicker = new TimePicker(context);
		timePicker.setIs24HourView(true);
	}
}
