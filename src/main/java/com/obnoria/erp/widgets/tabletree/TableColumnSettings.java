/*
 * Holds the ordered column settings of one table, reconciled with the columns of a cursor, and
 * derives layout facts from them. The constructor loads saved settings, drops non-dynamic ones
 * whose column the cursor lacks, adds and saves settings for new cursor columns, sorts the list
 * and renumbers positions; later calls read that list. Stretch scales per line are computed lazily
 * and cached, with 0 meaning not yet computed.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.database.Cursor;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.models.ColumnSettingsModel;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TableColumnSettings {
	private static final int LINES = 2;
	
	private final float[] stretchScales;
	private final List<ColumnSettings> columnSettings;
	private boolean isTwoLines, isTwoLinesAnalyzed = false;
	
	public TableColumnSettings(int tableId, String tableName, Cursor cursor) {
		ColumnSettingsModel columnSettingsModel = new ColumnSettingsModel();
		columnSettings = columnSettingsModel.getSettings(tableId, tableName);
		// Reconciling before sorting lets new columns sort with the rest; renumbering after it
		// makes positions run 1, 2, 3 in sorted order, saving only changed entries.
		completeWithNotConfiguredColumnSettings(tableId, tableName, cursor);
		Collections.sort(columnSettings);
		fixPositions();
		
		stretchScales = new float[LINES];
		for(int i = 0; i < LINES; i++) {
			stretchScales[i] = 0f;
		}
	}

	/**
	 * Removes settings of non-dynamic columns missing from the cursor
	 * and adds settings for new cursor columns.
	 */
	private void completeWithNotConfiguredColumnSettings(int tableId, String tableName, Cursor cursor) {
		Iterator<ColumnSettings> iterator = columnSettings.iterator();
		while (iterator.hasNext()) {
			ColumnSettings settings = iterator.next();
			if(!settings.isDynamic() && cursor.getColumnIndex(settings.getColumnName()) < 0) {
				iterator.remove();
			}
		}
		for (String column : cursor.getColumnNames()) {
			if(columnSettings == null || columnSettings.size() == 0  ||  ColumnSettingsModel.getSettingsByColumnId(columnSettings, column) == null) {
				// New settings get the current list size as position, which fixPositions later
				// replaces.
				final ColumnSettings newCS = new ColumnSettings(tableName, tableId, column, columnSettings.size());
				columnSettings.add(newCS);
				new ColumnSettingsModel().saveColumnSettings(newCS);
			}
		}
	}
	
	public List<ColumnSettings> getColumnsList() {
		return columnSettings;
	}
	
	public ColumnSettings getColumn(String name) {
		if(columnSettings == null) {
			return null;
		}
		
		for(ColumnSettings s: columnSettings) {
			if(s.getColumnName().equals(name)) {
				return s;
			}
		}
		return null;
	}
	
	public boolean isTwoLines() {
		// The answer is computed on the first call and reused afterwards.
		if(isTwoLinesAnalyzed) {
			return isTwoLines;	
		} else {
			isTwoLines = false;
			for(ColumnSettings cs: columnSettings) {
				if(cs.isVisible() && cs.isFromNewLine()) {
					isTwoLines = true;
					break;
				}
			}
			isTwoLinesAnalyzed = true;
			return isTwoLines;
		}
	}

	@Deprecated
	public float getStretchScale(int index, Context context, int padding) {
		float result = stretchScales[index];
		if(result == 0) {
			int viewWidth = context.getResources().getDisplayMetrics().widthPixels;
			float density = context.getResources().getDisplayMetrics().density;
			int stretched = 0;
			int firstLine = 0;
			for(ColumnSettings cs: columnSettings) {
				if(cs.isVisible()) {
					int w = (int) (cs.getWidth() * density + 0.5f) + padding;
					int line = cs.isFromNewLine() ? 1 : 0;
					if( line == index) {
						firstLine +=  w;
					}
					if(cs.isStretchable()  &&  line == index) {
						stretched += w;
					}
				}
			}
			
			if(stretched != 0) {//if is not 0 result may be at least 1
				if(firstLine < viewWidth) {
					result = (float)(viewWidth + stretched - firstLine);
					result /= stretched;
				} else {
					result = 1;
				}
			}
			stretchScales[index] = result;
		}
		return result;
	}

	private void fixPositions() {
		int i = 1;
		for(ColumnSettings cs: columnSettings) {
			if(cs.position != i) {
				cs.position = i;
				new ColumnSettingsModel().saveColumnSettings(cs);
			}
			i++;
		}
	}
}
