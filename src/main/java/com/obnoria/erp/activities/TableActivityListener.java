/*
 * Callback for a table row selection, giving the group position and record.
 */
package com.obnoria.erp.activities;

import com.obnoria.erp.data.EmptyTable;

public interface TableActivityListener
{	
	void onTableItemSelected(int groupPosition, EmptyTable record);
}
