/*
 * A row view of text cells filled from the cursor's current row. For each configured column
 * present in the cursor, the cell whose id is that cursor index gets a typeface, background and
 * text color from the arguments. It is restyled when its index is in columnsToMark and then
 * receives the column value formatted by its settings. The texts of all text cells can be copied
 * into a Cache and written back later in the same cell order.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.Utils;

import java.util.List;

public class CursorRowView extends RowView {

    /**
     * Shared by every row and resolved once from the theme's textColorSecondary the first time it
     * is needed; setColors clears it so it is resolved again.
     */
    private static ColorStateList defaultColors;

    private static int markedColumnColor = Color.WHITE;

    public CursorRowView(Context context, TableTreeStyle style) {
        super(context, style);
    }

    public CursorRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private ColorStateList getDefaultColors() {
        if (defaultColors == null) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = getContext().getTheme();
            theme.resolveAttribute(android.R.attr.textColorSecondary, typedValue, true);
            defaultColors = getResources().getColorStateList(typedValue.resourceId);
        }
        return defaultColors;
    }

    /**
     * Static, so the new marked color applies to every row, including rows already built, from
     * their next setCursorData call.
     */
    public static void setColors(int markedColumnColor) {
        defaultColors = null;
        CursorRowView.markedColumnColor = markedColumnColor;
    }

    public void setCursorData(Cursor cursor, Integer fontWeight, int fontColor, int fontBackgroundColor, int[] columnsToMark) {
        List<ColumnSettings> columnsSettingList = columnsSettings.getColumnsList();

        for (int i = 0; i < columnsSettingList.size(); i++) {
            ColumnSettings columnSettings = columnsSettingList.get(i);
            String columnName = columnSettings.getColumnName();
            int columnId = cursor.getColumnIndex(columnName);
            if (columnId < 0) {
                continue;
            }
            Cell cell = findCellById(columnId);
            if (cell instanceof TextCell) {
                TextCell textCell = ((TextCell) cell);
                if (fontWeight != null) {
                    textCell.setTypeface(fontWeight);
                } else {
                    textCell.setTypeface(Typeface.NORMAL);
                }
                // Only positive numbers are converted with Utils.getColorRGB. Zero or negative
                // means no background here and, for fontColor below, the theme's default secondary
                // color.
                if (fontBackgroundColor > 0) {
                    textCell.setBackgroundColor(Utils.getColorRGB(fontBackgroundColor));
                } else {
                    textCell.setBackgroundColor(Cell.NO_COLOR);
                }
                if (fontColor > 0) {
                    textCell.setColor(Utils.getColorRGB(fontColor));
                } else {
                    textCell.setColor(getDefaultColors().getDefaultColor());
                }
                // Runs after the normal styling, so a marked column is always italic in
                // markedColumnColor whatever fontWeight and fontColor say.
                if (isMarkedColumn(columnId, columnsToMark)) {
                    textCell.setTypeface(Typeface.ITALIC);
                    textCell.setColor(markedColumnColor);
                }
                String value = Utils.getFormatData(columnSettings, cursor, columnId);
                textCell.setText(value);
            }
        }
    }

    public Cache getCache() {
        Cache cache = new Cache(getCacheSize());
        addToCache(cache);
        return cache;
    }

    private int getCacheSize() {
        int size = 0;
        for (Cell cell : getCells()) {
            if (cell instanceof TextCell) {
                size++;
            }
        }
        return size;
    }

    /**
     * Texts are stored in getCells order, counting only text cells: for cells text, checkbox,
     * text, values[0] and values[1] hold the two texts.
     */
    private void addToCache(Cache cache) {
        int i = 0;
        for (Cell cell : getCells()) {
            if (cell instanceof TextCell) {
                TextCell textCell = (TextCell) cell;
                cache.values[i] = textCell.getText();
                i++;
            }
        }
    }

    /**
     * Values are matched by index, so the row must have the same number and order of text cells as
     * the row the cache came from.
     */
    public void setFromCache(Cache cache) {
        int i = 0;
        for (Cell cell : getCells()) {
            if (cell instanceof TextCell) {
                TextCell textCell = (TextCell) cell;
                textCell.setText(cache.values[i]);
                i++;
            }
        }
    }

    /**
     * A null array marks no column.
     */
    private boolean isMarkedColumn(int columnId, int[] columnIdsToMark) {
        if (columnIdsToMark == null) {
            return false;
        }
        for (int columnIdToMark : columnIdsToMark) {
            if (columnId == columnIdToMark) {
                return true;
            }
        }
        return false;
    }

    static class Cache {
        private final String[] values;

        public Cache(int size) {
            values = new String[size];
        }
    }
}
