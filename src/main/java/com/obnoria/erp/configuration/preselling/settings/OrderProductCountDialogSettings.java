/*
 * Lets the user choose, by check box, which product table columns are shown as extra information.
 * The selectable items are built from the columns of the ref_products table, minus parent and
 * group. Each item is labelled with its configured display name and defaults to off. The inherited
 * merge keeps stored choices, and the check box list puts price columns first.
 */
package com.obnoria.erp.configuration.preselling.settings;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderProductCountDialogSettings extends BooleanListSettingsBase {
    private static final long serialVersionUID = 1L;

    @Override
    public int getSettingsTitle() {
        return R.string.additional_info_settings_title;
    }

    @Override
    protected Map<String, BoolSettingsItem> getAllSettingsScope() {
        ColumnSettingsModel settingsModel = new ColumnSettingsModel();
        final String tableName = LiteErpOrmHelper.getTableName(ProductTable.class);
        // Display names configured for the products layout and table, looked up per column below.
        List<ColumnSettings> columnSettingses = settingsModel.getSettings(R.layout.ref_products, tableName);

        Map<String, BoolSettingsItem> settings = new HashMap<>();

        String[] colNames = SQLiteHelper.getColumnNames("ref_products");
        for (String field : colNames) {
            // The containsKey check keeps the first entry if a column name repeats.
            if (settings.containsKey(field) || skipField(field)) {
                continue;
            }

            ColumnSettings columnSetting = ColumnSettingsModel.getSettingsByColumnId(columnSettingses, field);
            String displayName = null;

            // An empty configured display name also falls back to the raw column name, so a column
            // "code" with display name "" is listed as "code".
            if (columnSetting != null && !columnSetting.displayName.isEmpty()) {
                displayName = columnSetting.displayName;
            } else { // if no settings are provided for this field, use its column name instead
                displayName = field;
            }

            BoolSettingsItem item = new BoolSettingsItem(false, displayName);
            settings.put(field, item);
        }

        return settings;
    }

    // price columns first, then the rest, each part by description
    @Override
    protected List<String> getSortedKeys() {
        List<String> keys = new ArrayList<>(settings.keySet());
        // Keys beginning with price_ sort before all others whatever their description. For
        // example, price_b "Bulk", name "Article" and price_a "Retail" end up ordered price_b,
        // price_a, name.
        Collections.sort(keys, (key1, key2) -> {

            BoolSettingsItem item1 = settings.get(key1);
            BoolSettingsItem item2 = settings.get(key2);

            String description1 = item1.getDescription();
            String description2 = item2.getDescription();

            if (key1.startsWith("price_") && key2.startsWith("price_")) {
                return description1.compareTo(description2);
            }

            if (key1.startsWith("price_")) {
                return -1;
            }

            if (key2.startsWith("price_")) {
                return 1;
            }

            return description1.compareTo(description2);
        });
        return keys;
    }

    /**
     * A linear match against the two excluded column names; it returns false for any other field.
     */
    private boolean skipField(String field) {
        final String[] fieldsToSkip = {
                "parent",
                "group"
        };

        boolean skip = false;
        for (String fieldToSkip : fieldsToSkip) {
            if (fieldToSkip.equals(field)) {
                skip = true;
                break;
            }
        }
        return skip;
    }
}
