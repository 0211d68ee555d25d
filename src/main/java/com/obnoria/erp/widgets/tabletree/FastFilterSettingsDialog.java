/*
 * Shows a checkbox dialog that lets the user pick which columns of a table take part in fast
 * filtering. show() first calls fillColumns, which reads the table's column names, orders them by
 * stored column settings, drops service columns and marks the columns already enabled. Each
 * checkbox writes its state straight into its ColumnFastFilter entry. On OK, save() collects the
 * checked names and hands them to the OnUpdateListener; save() itself writes nothing to the
 * database, so storing the new set is left to the listener.
 */
package com.obnoria.erp.widgets.tabletree;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.FastFilterSettingTable;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.ColumnSettingsModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dialog for specifying columns to fast filter
 */
public class FastFilterSettingsDialog {

  private static final Logger logger = LoggerFactory.getLogger(FastFilterSettingsDialog.class);
  private Dialog dialog;
  /**
   * Snapshot of the enabled columns as stored when the dialog opened; save() compares the new
   * selection against it.
   */
  private Set<String> previousEnabledColumns;
  private String tableName;
  /**
   * One entry per offered column, in display order; rebuilt on every show() call.
   */
  private List<ColumnFastFilter> columns;
  private OnUpdateListener onUpdateListener;


  /**
   * Shows the dialog
   *
   * @param context  Context
   * @param tableName Name of the linked table
   * @param settingsType Settings type
   */
  public void show(Context context, String tableName, int settingsType) {
    this.tableName = tableName;
    ViewGroup rootView =
        (ViewGroup)
            LayoutInflater.from(context).inflate(R.layout.scrollable_linear_layout, null);
    ViewGroup itemsContainer =
        rootView.findViewById(R.id.items);

    // Must run before the checkbox loop, because it fills columns and previousEnabledColumns, and
    // after tableName is set, because it reads that field.
    fillColumns(settingsType);

    for (ColumnFastFilter column : columns) {
      CheckBox checkBox = new CheckBox(context);
      checkBox.setText(column.displayName);
      checkBox.setChecked(column.enabled);
      // The tag carries the column's model object, so the shared listener below can update the
      // matching entry from buttonView alone.
      checkBox.setTag(column);
      checkBox.setOnCheckedChangeListener(
          (buttonView, checked) ->
              ((ColumnFastFilter) buttonView.getTag()).enabled = checked);
      itemsContainer.addView(checkBox);
    }
    dialog =
        new AlertDialog.Builder(context)
            .setTitle(R.string.fast_filter_settings_title)
            .setView(rootView)
            .setPositiveButton(
                android.R.string.ok,
                (dialog, which) -> {
                  // The listener is called with the new set even when it equals the previous one.
                  Set<String> updatedSettings = save();
                  if (onUpdateListener != null) {
                    onUpdateListener.onUpdate(updatedSettings);
                  }
                })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    dialog.show();
  }

  /**
   * Dismiss the dialog
   */
  public void dismiss() {
    // dialog is assigned only in show(), so calling this first throws NullPointerException.
    dialog.dismiss();
  }

  /**
   * Set listener
   *
   * @param onUpdateListener Listener
   */
  public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
    this.onUpdateListener = onUpdateListener;
  }

  /**
   * Action listener
   */
  public interface OnUpdateListener {
    /**
     * Settings updated
     * @param fileNames field names, which are enabled for fast filter
     */
     void onUpdate(Set<String> fileNames);
  }

  private void fillColumns(int settingsType) {
    // Arrays.asList returns a fixed-size list backed by the array, which is enough for the
    // in-place sort below.
    List<String> columnNames = Arrays.asList(SQLiteHelper.getColumnNames(tableName));
    ColumnSettingsModel settingsModel = new ColumnSettingsModel();
    List<ColumnSettings> campPositions = settingsModel.getSettings(settingsType, tableName);

    Map<String, ColumnSettings> campMap = new HashMap<>(campPositions.size());
    for (ColumnSettings settings : campPositions) {
      campMap.put(settings.getColumnName(), settings);
    }
    // Columns that have settings come first, ascending by position; columns without settings go
    // last, keeping their relative order because Collections.sort is stable. Example: a at
    // position 2, b at position 0, c with no settings gives b, a, c.
    Collections.sort(
        columnNames,
        (lhs, rhs) -> {
          ColumnSettings leftSettings = campMap.get(lhs);
          ColumnSettings rightSettings = campMap.get(rhs);
          if (rightSettings == null) {
            return leftSettings == null ? 0 : -1;
          } else if (leftSettings == null) {
            return 1;
          } else {
            return leftSettings.getPosition() - rightSettings.getPosition();
          }
        });
    try {
      previousEnabledColumns = FastFilterSettingTable.getFastFilterColumns(tableName);
    } catch (SQLException exc) {
      // The checked SQLException is rethrown unchecked, so a read failure aborts show() before the
      // dialog is built.
      throw new RuntimeException(exc);
    }

    columns = new ArrayList<>();
    for (String col : columnNames) {
      // "_id", "parent" and "group" are never offered as fast filter columns.
      if (skipColumn(col)) {
        continue;
      }
      ColumnSettings colSettings = campMap.get(col);
      // Falls back to the raw column name when the column has no stored settings.
      String colDisplayName = colSettings != null ? colSettings.getDisplayName() : col;

      boolean checked = previousEnabledColumns.contains(col);
      columns.add(new ColumnFastFilter(col, colDisplayName, checked));
    }
  }

  private Set<String> save() {
    Set<String> newFields = new HashSet<>();
    for (ColumnFastFilter column : columns) {
      if (column.enabled) {
        newFields.add(column.name);
      }
    }
    // Equality is only logged; the same set is returned either way.
    if (newFields.equals(previousEnabledColumns)) {
      // Nothing is changed
      logger.debug("Fast filter columns are not changed, skipping saving");
    }
    return newFields;
  }

  private boolean skipColumn(String col) {
    switch (col) {
      case "_id":
      case "parent":
      case "group":
        return true;
    }
    return false;
  }

  /**
   * Per-column row model; enabled starts as the stored state and follows the checkbox.
   */
  private static class ColumnFastFilter {
    private final String name;
    private final String displayName;
    private boolean enabled;

    ColumnFastFilter(String name, String colDisplayName, boolean checked) {
      this.name = name;
      this.displayName = colDisplayName;
      this.enabled = checked;
    }
  }
}
