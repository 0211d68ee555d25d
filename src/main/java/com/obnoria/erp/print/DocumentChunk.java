/*
 * Collects the tag map a form template is filled with. Plain values go in with setTag, a single
 * record becomes a nested map under its variable, and detail rows, read by _id, are appended as
 * maps to a list. When a column settings id is given, decimal columns also get a locale-formatted
 * copy under the column name plus DISPLAY_SUFFIX.
 */
package com.obnoria.erp.print;

import android.database.Cursor;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.helpers.ChunkHelper;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.models.ColumnSettingsModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DocumentChunk {
  public static final String DISPLAY_SUFFIX = "_display";

  /**
   * Mutable and returned as is by getTags, so the renderer sees every change made before
   * rendering.
   */
  private final Map<String, Object> tags = new HashMap<>();

  public Map<String, Object> getTags() {
    return tags;
  }

  public void setTableRecord(String varName, EmptyTable data, int columnSettingsId) {
    // The local map shadows the field, so display tags go into this nested record map and not into
    // the top level.
    Map<String, Object> tags = LiteErpOrmHelper.getColumnsValues(data);
    String tableName = LiteErpOrmHelper.getTableName(data.getClass());
    addDisplayTags(tags, tableName, columnSettingsId);
    this.tags.put(varName, tags);
  }

  public void setTag(String varName, Object value) {
    tags.put(varName, value);
  }

  public void addSubTableRecord(
      String varName, String tableName, long id, int columnSettingsId) {
    // The variable must be unused or already hold the list from earlier calls; the list is created
    // on first use and keeps rows in call order.
    List<Map<String, Object>> data = (List<Map<String, Object>>) tags.get(varName);

    if (data == null) {
      data = new ArrayList<>();
      tags.put(varName, data);
    }

    Map<String, Object> tags = createTags(tableName, id);
    addDisplayTags(tags, tableName, columnSettingsId);
    data.add(tags);
  }

  /**
   * Only the first row is used; a missing id throws IllegalStateException, and the cursor is
   * closed either way.
   */
  private Map<String, Object> createTags(String tableName, long id) {
    try (Cursor cursor =
        LiteErpOrmHelper.getInstance()
            .getReadableDatabase()
            .rawQuery("SELECT * FROM " + tableName + " WHERE _id=?", new String[]{Long.toString(id)})) {
      if (!cursor.moveToFirst()) {
        throw new IllegalStateException(
            "Record with ID " + id + " isn't found in table " + tableName);
      }

      return ChunkHelper.getCursorTags(cursor);
    }
  }

  private void addDisplayTags(Map<String, Object> tags, String tableName, int columnSettingsId) {
    if (tableName == null || columnSettingsId == 0) {
      return;
    }

    List<ColumnSettings> columnSettingsList =
        new ColumnSettingsModel().getSettings(columnSettingsId, tableName);
    for (ColumnSettings columnSettings : columnSettingsList) {
      // only decimal columns get a formatted display value
      if (columnSettings.getType() != 2) {
        continue;
      }

      String columnName = columnSettings.getColumnName();
      Object value = tags.get(columnName);
      if (value == null) {
        continue;
      }

      BigDecimal decimal = toBigDecimal(value);
      if (decimal == null) {
        continue;
      }

      tags.put(columnName + DISPLAY_SUFFIX,
          formatDecimal(decimal, columnSettings.getDecimalScale()));
    }
  }

  /**
   * Numbers go through their double value, other values through toString; an unparseable value
   * returns null, so that column just gets no display tag.
   */
  private BigDecimal toBigDecimal(Object value) {
    if (value instanceof Number) {
      return BigDecimal.valueOf(((Number) value).doubleValue());
    }

    try {
      return new BigDecimal(value.toString());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private String formatDecimal(BigDecimal value, int decimalScale) {
    BigDecimal formatted;
    // A negative scale means free precision: e.g. the double sum 0.30000000000000004 rounds to
    // 0.3000000000 and strips to 0.3, and 100 strips to 1E+2, whose negative scale gives zero
    // fraction digits.
    if (decimalScale < 0) {
      formatted = value
          .setScale(11, RoundingMode.HALF_UP)
          .setScale(10, RoundingMode.HALF_UP)
          .stripTrailingZeros();
    } else {
      // Rounding first to 10 places settles double noise the same way, e.g. 3.4499999999999997
      // gives 3.45 at scale 2, while real digits stay: 2.6749 gives 2.67.
      formatted = value
          .setScale(10, RoundingMode.HALF_UP)
          .setScale(decimalScale, RoundingMode.HALF_UP);
    }
    int fractionDigits = Math.max(0, formatted.scale());

    NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
    if (format instanceof DecimalFormat) {
      DecimalFormat decimalFormat = (DecimalFormat) format;
      decimalFormat.setGroupingUsed(true);
      decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
      // A fixed scale keeps trailing zeros, e.g. 1234.5 at scale 2 shows as 1,234.50 in US
      // English, while free precision shows only the digits left after stripping.
      decimalFormat.setMinimumFractionDigits(decimalScale >= 0 ? fractionDigits : 0);
      decimalFormat.setMaximumFractionDigits(fractionDigits);
      return decimalFormat.format(formatted);
    }

    return formatted.toPlainString();
  }
}
