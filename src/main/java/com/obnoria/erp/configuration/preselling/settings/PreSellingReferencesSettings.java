/*
 * Extends the reference settings dialog with product gallery options: the product view type, the
 * column and direction used to sort the gallery, and whether route customers are highlighted.
 * Defaults and loaded values are applied after the base class handles its own data. The dialog
 * controls are filled from the fields before the base views. The sorting column spinner shows
 * display names but the fields store column names, so the column map is kept on the spinner as its
 * tag and used by onOkClicked to translate the chosen name back.
 */
package com.obnoria.erp.configuration.preselling.settings;

import android.os.Build;
import android.provider.BaseColumns;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.settings.ReferencesSettings;
import com.obnoria.erp.settings.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreSellingReferencesSettings extends ReferencesSettings {


    /**
     * Values of gallerySortingDirection; the direction check box maps checked to ASC and unchecked
     * to DESC.
     */
    public static final int DESC = 0;
    public static final int ASC = 1;
    /**
     * Position in the view type spinner; the default is 0, the first entry.
     */
    private int productsViewType;
    private String gallerySortingColumn;
    private int gallerySortingDirection;

    private boolean highlightRouteCustomers;

    public int getProductsViewType() {
        return productsViewType;
    }

    public void setProductsViewType(int productsViewType) {
        this.productsViewType = productsViewType;
    }

    public String getGallerySortingColumn() {
        return gallerySortingColumn;
    }

    public void setGallerySortingColumn(String gallerySortingColumn) {
        this.gallerySortingColumn = gallerySortingColumn;
    }

    public int getGallerySortingDirection() {
        return gallerySortingDirection;
    }

    public void setGallerySortingDirection(int gallerySortingDirection) {
        this.gallerySortingDirection = gallerySortingDirection;
    }

    public boolean isHighlightRouteCustomers() {
        return highlightRouteCustomers;
    }

    public void setHighlightRouteCustomers(boolean highlightRouteCustomers) {
        this.highlightRouteCustomers = highlightRouteCustomers;
    }

    @Override
    protected void fillDefaultData() {
        super.fillDefaultData();

        productsViewType = 0;
        gallerySortingColumn = BaseColumns._ID;
        gallerySortingDirection = ASC;
        highlightRouteCustomers = false;
    }

    @Override
    protected void fillWithData(Settings settings) {
        super.fillWithData(settings);
        // A loaded plain ReferencesSettings resets the view type and sorting to defaults but
        // leaves highlightRouteCustomers as it was. Any other value, null included, leaves all
        // four fields unchanged here.
        if (settings instanceof PreSellingReferencesSettings) {
            PreSellingReferencesSettings sSettings = (PreSellingReferencesSettings) settings;
            productsViewType = sSettings.getProductsViewType();
            gallerySortingDirection = sSettings.getGallerySortingDirection();
            gallerySortingColumn = sSettings.getGallerySortingColumn();
            highlightRouteCustomers = sSettings.isHighlightRouteCustomers();
        } else if (settings instanceof ReferencesSettings) {
            productsViewType = 0;
            gallerySortingColumn = BaseColumns._ID;
            gallerySortingDirection = ASC;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.settings_references;
    }

    @Override
    protected void initViews(ViewGroup layout) {
        Spinner typeSpinner = layout.findViewById(R.id.view_type);
        typeSpinner.setSelection(productsViewType);

        Map<String, String> fieldsList = getProductColumns();

        Spinner spinner = layout.findViewById(R.id.sorting_column);
        // The spinner list follows the map's insertion order, which lets getIndex turn a column
        // name into a spinner position.
        ArrayList<String> list = new ArrayList<>(fieldsList.values());
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, list);

        adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The column map travels with the spinner so onOkClicked can map the selected display name
        // back to its column.
        spinner.setTag(fieldsList);
        // getIndex gives -1 when the stored column is not among the listed ones.
        spinner.setSelection(getIndex(fieldsList, gallerySortingColumn));

        CheckBox checkBox = layout.findViewById(R.id.sorting_direction);
        // The box is set only for ascending order; for DESC it keeps the state it has in the
        // layout.
        if (gallerySortingDirection == ASC)
            checkBox.setChecked(true);

        ((CheckBox) layout.findViewById(R.id.highlight_route_customers)).setChecked(highlightRouteCustomers);

        // The base views are initialised after the gallery controls.
        super.initViews(layout);
    }

    private Map<String, String> getProductColumns() {
        final String tableName = "ref_products";
        // From Android 9 (API 28) on, only _id, code and name are offered, instead of reading
        // every table column.
        String[] tableColumnNames = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? new String[]{BaseColumns._ID, "code", "name"}
                : SQLiteHelper.getColumnNames(tableName);

        ColumnSettingsModel settingsModel = new ColumnSettingsModel();
        final int layout_id = ProductTable.LAYOUT_ID;
        // Column settings for the products layout supply display names; a column without one keeps
        // its raw name.
        List<ColumnSettings> columnSettings = settingsModel.getSettings(layout_id, "ref_products");

        // A LinkedHashMap keeps the column order, so spinner positions match map positions.
        Map<String, String> map = new LinkedHashMap<>();
        for (String columnName : tableColumnNames) {
            // skip group and parent columns
            if (("group".equals(columnName) || "parent".equals(columnName)))
                continue;

            String displayName = columnName;
            // The first matching column setting wins, and its display name is used even when
            // empty.
            for (ColumnSettings colSettings : columnSettings) {
                if (columnName.equals(colSettings.getColumnName())) {
                    displayName = colSettings.displayName;
                    break;
                }
            }
            map.put(columnName, displayName);
        }

        return map;
    }

    /**
     * Returns the zero-based position of keyToFind in the map's iteration order, or -1 if absent.
     * For the keys {_id, code, name} and "code", it returns 1.
     */
    private int getIndex(Map<String, String> map, String keyToFind) {
        int i = 0;

        for (String key : map.keySet()) {
            if (key.equals(keyToFind))
                return i;
            i++;
        }

        return -1;
    }

    @Override
    protected void onOkClicked() {
        Spinner typeSpinner = layout.findViewById(R.id.view_type);
        productsViewType = typeSpinner.getSelectedItemPosition();

        Spinner sortingColumnSpinner = layout.findViewById(R.id.sorting_column);
        Map<String, String> fieldsList = (Map<String, String>) sortingColumnSpinner.getTag();
        String value = (String) sortingColumnSpinner.getSelectedItem();
        // Starting from _id means a selection with no matching display name sorts by id. When two
        // columns share a display name, the first one in map order is chosen.
        gallerySortingColumn = BaseColumns._ID;
        for (Map.Entry<String, String> entry : fieldsList.entrySet()) {
            if (entry.getValue().equals(value)) {
                gallerySortingColumn = entry.getKey();
                break;
            }
        }

        CheckBox checkBox = layout.findViewById(R.id.sorting_direction);
        if (checkBox.isChecked()) {
            gallerySortingDirection = ASC;
        } else {
            gallerySortingDirection = DESC;
        }

        highlightRouteCustomers = ((CheckBox) layout.findViewById(R.id.highlight_route_customers)).isChecked();

        // All gallery fields are updated before the base handler runs.
        super.onOkClicked();
    }

}
