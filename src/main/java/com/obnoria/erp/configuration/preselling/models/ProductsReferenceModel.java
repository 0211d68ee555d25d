/*
 * Wraps one product row of a cursor and resolves its code, name, weight, pack coefficient and
 * price, and also adjusts the product table SQL templates. getPrice tries sources in a fixed
 * order: customer-specific columns with the cpd_ prefix, then a customer multiplier applied to the
 * default price, then the chosen price column, then the first price_ column. selectPrice and
 * selectPayType clear the cached column names, and getPriceColumnName reports which column the
 * last price came from. Callers must attachCursor before any row getter, and must call
 * setDocCustomerCode before building the parameterized template if the customer join is wanted.
 * The static on-balance filter is shared by every instance.
 */
package com.obnoria.erp.configuration.preselling.models;

import android.database.Cursor;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.OrderProductCountDialogSettings;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.models.MetadataWithTableState;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ProductsReferenceModel extends ReferenceModel {
    /**
     * Alias prefix for columns joined from customer_product_data by insertCustomerProductData;
     * getCustomerPrice reads them back under this prefix.
     */
    public static final String CUSTOMER_PRODUCT_DATA_PREFIX = "cpd_";
    /**
     * Joins "price", a price id and a pay type into column names; price id "2" with pay type "3"
     * gives "price_2_3".
     */
    public static final String PRICE_SEPARATOR = "_";

    private static final int ALL_ITEMS = 0;
    private static final int ITEMS_ON_BALANCE = 1;
    /**
     * Static, so setOnBalance changes the filter for every instance, and the filter is read each
     * time a SQL template is built.
     */
    private static int restFilter = ALL_ITEMS;//0-Все, 1-только остатки

    /**
     * The row that every getter reads from; detachCursor only drops this reference.
     */
    private Cursor record;
    private String selectedPrice = null;
    private String selectedPayType = null;
    /**
     * Column behind the last getPrice result; getPrice sets it to null at the start of each call.
     */
    private String priceColumnName;
    /**
     * Cached across calls and not cleared by selectPrice or selectPayType; getDefaultPrice rescans
     * if the cursor no longer has it.
     */
    private String defaultPriceColumnName = null;
    private String selectedPriceColumnName = null;
    /**
     * When non-null, only the parameterized getSqlTemplateForTable joins this customer's product
     * data.
     */
    private String docCustomerCode = null;

    public ProductsReferenceModel() {
        super(MetadataHelper.getReference("products"));
    }

    public ProductsReferenceModel(Reference reference) {
        super(reference);
    }

    public static class PriceInfo {
        public String presentation;
        public int decimalScale = 2;
        public String columnName;
        public double price;
    }

    public static boolean isOnBalanceEnabled() {
        return restFilter == ITEMS_ON_BALANCE;
    }

    public static void setOnBalance(boolean only) {
        if (only) {
            restFilter = ITEMS_ON_BALANCE;
        } else {
            restFilter = ALL_ITEMS;
        }
    }

    /**
     * Reads every column whose name starts with "price_" at the cursor's current row, in cursor
     * column order. It takes the display name and scale from the ref_products column settings.
     * When no setting matches, the column name is the presentation and the scale stays 2. Joined
     * cpd_price columns do not match the prefix.
     */
    public static List<PriceInfo> getAllPrices(Cursor cursor) {
        ArrayList<PriceInfo> result = new ArrayList<>();
        ColumnSettingsModel cm = new ColumnSettingsModel();
        List<ColumnSettings> cols = cm.getSettings(R.layout.ref_products, LiteErpOrmHelper.getTableName(ProductTable.class));
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String colname = cursor.getColumnName(i);
            if (colname.startsWith("price_")) {
                PriceInfo pd = new PriceInfo();
                pd.columnName = colname;
                pd.price = cursor.getDouble(i);
                for (ColumnSettings cs : cols) {
                    if (colname.equals(cs.getColumnName())) {
                        pd.presentation = cs.displayName;
                        pd.decimalScale = cs.getDecimalScale();
                        break;
                    }
                }
                if (pd.presentation == null) {
                    pd.presentation = colname;
                }
                result.add(pd);
            }
        }
        return result;
    }

    /**
     * True as soon as any additional-info setting is switched on; an empty settings map gives
     * false.
     */
    public static boolean isAdditionalDataSet() {
        OrderProductCountDialogSettings opcdSettings = (OrderProductCountDialogSettings) LiteErp.getSettings("ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS");
        Map<String, BoolSettingsItem> adInfoSet = opcdSettings.getSettingsScope();
        for (String item : adInfoSet.keySet()) {
            if (adInfoSet.get(item).getBoolStatus()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one "Display name: value" line per enabled setting whose column exists in the cursor,
     * in map key order. It returns null only when there are no settings at all, and an empty
     * string when none apply. It formats the value through the column settings when they exist,
     * and otherwise uses the raw string.
     */
    public static String getAdditionalInfoData(Cursor cursor) {
        OrderProductCountDialogSettings opcdSettings = (OrderProductCountDialogSettings) LiteErp.getSettings("ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS");
        Map<String, BoolSettingsItem> adInfoSet = opcdSettings.getSettingsScope();
        StringBuilder result = new StringBuilder();

        if (adInfoSet.size() == 0) {
            return null;
        }
        ColumnSettingsModel cm = new ColumnSettingsModel();
        List<ColumnSettings> cols = cm.getSettings(R.layout.ref_products_multiselect, LiteErpOrmHelper.getTableName(ProductTable.class));
        Collections.sort(cols);

        for (String colname : adInfoSet.keySet()) {
            if (adInfoSet.get(colname).getBoolStatus()) {
                int settingIndex = cursor.getColumnIndex(colname);
                if (settingIndex == -1) {
                    continue;
                }
                ColumnSettings curCol = null;
                for (ColumnSettings col : cols) {
                    if (colname.equals(col.getColumnName())) {
                        curCol = col;
                        break;
                    }
                }
                String r = (curCol != null ? Utils.getFormatData(curCol, cursor, settingIndex) : cursor.getString(settingIndex));
                String field = (curCol != null ? curCol.getDisplayName() : colname);
                result.append(String.format("%s: %s\n", field, r));
            }
        }
        return result.toString();
    }

    /**
     * Only the table state carries over into the new ProductsReferenceState.
     */
    public static ProductsReferenceState convertState(MetadataWithTableState state) {
        ProductsReferenceState newState = new ProductsReferenceState();
        newState.setTableState(state.getTableState());
        return newState;
    }

    public void attachCursor(Cursor cursor) {
        record = cursor;
    }

    public void detachCursor() {
        record = null;
    }

    /**
     * Clearing the cached column names makes the next getPrice resolve the column again for the
     * new id instead of reading the old one.
     */
    public void selectPrice(String priceId) {
        selectedPrice = priceId;
        selectedPriceColumnName = null;
        priceColumnName = null;
    }

    public void selectPayType(String payType) {
        selectedPayType = payType;
        selectedPriceColumnName = null;
        priceColumnName = null;
    }

    /**
     * A missing or closed cursor raises NullPointerException. getPrice catches it around
     * getSelectedPrice but not around getCustomerPrice, so getPrice itself throws when there is no
     * cursor.
     */
    private void checkRecordCursor() {
        if (record == null || record.isClosed()) {
            throw new NullPointerException("Cursor isn't set or closed");
        }
    }

    /**
     * Tries "cpd_price_<payType>" first, then "cpd_price". A missing, NULL or zero value defers to
     * the multiplier. With pay type "1", the method reads cpd_price_1 if it is present and
     * cpd_price otherwise.
     */
    private Double getCustomerPrice() {
        checkRecordCursor();

        int index;
        String name = CUSTOMER_PRODUCT_DATA_PREFIX + "price" + PRICE_SEPARATOR + selectedPayType;
        if ((index = record.getColumnIndex(name)) < 0) {
            name = CUSTOMER_PRODUCT_DATA_PREFIX + "price";
            index = record.getColumnIndex(name);
        }
        Double price;
        if (index >= 0 && !record.isNull(index)) {
            price = record.getDouble(index);
            if (price == 0d) {
                return getCustomerPriceByMultiplier();
            }
            // Recorded only for a non-zero customer price; the multiplier path leaves the default
            // column name in its place.
            priceColumnName = name;
        } else {
            return getCustomerPriceByMultiplier();
        }

        return price;
    }

    /**
     * Returns null when the multiplier column is missing, NULL or zero. Otherwise it multiplies
     * the default price by it, so a default of 100 and a multiplier of 0.9 give 90.
     */
    private Double getCustomerPriceByMultiplier() {
        String name = CUSTOMER_PRODUCT_DATA_PREFIX + "price_multiplier";
        int index = record.getColumnIndex(name);
        Double mult;
        if (index >= 0 && !record.isNull(index)) {
            mult = record.getDouble(index);
            if (mult == 0d) {
                return null;
            }
        } else {
            return null;
        }

        return getDefaultPrice() * mult;
    }

    /**
     * Resolves "price_<id>_<payType>" and falls back to "price_<id>", caching the choice until
     * selectPrice or selectPayType runs. It throws when no price id is set or when the column is
     * absent, and getPrice turns both cases into the default price.
     */
    private double getSelectedPrice() {
        checkRecordCursor();

        if (selectedPrice == null) {
            throw new NullPointerException("Price isn't set");
        }

        if (selectedPriceColumnName == null) {
            selectedPriceColumnName = "price" + PRICE_SEPARATOR + selectedPrice + PRICE_SEPARATOR + selectedPayType;
            // With id "3" and pay type "2", the method uses price_3_2 if the cursor has it and
            // price_3 otherwise.
            if (record.getColumnIndex(selectedPriceColumnName) < 0) {
                selectedPriceColumnName = "price" + PRICE_SEPARATOR + selectedPrice;
            }
        }
        // The cached name is looked up again on each call because a different cursor may be
        // attached.
        int i = record.getColumnIndex(selectedPriceColumnName);
        if (i < 0) {
            throw new IllegalArgumentException("Selected price isn't found in cursor");
        }
        priceColumnName = selectedPriceColumnName;

        return record.getDouble(i);
    }

    /**
     * The source order is customer price, selected price, then default price. Resetting
     * priceColumnName first means getPriceColumnName reflects only this call.
     */
    public double getPrice() {
        priceColumnName = null;
        Double res = getCustomerPrice();
        if (res != null) {
            return res;
        }

        try {
            return getSelectedPrice();
        } catch (NullPointerException e) {
            return getDefaultPrice();
        } catch (IllegalArgumentException e) {
            return getDefaultPrice();
        }
    }

    /**
     * Picks the first column named "price_..." and caches it. If a later cursor lacks the cached
     * column, it clears the cache and scans once more; that scan either finds a column in the
     * current cursor or throws. The NullPointerException for a cursor without price columns is not
     * caught in the multiplier or fallback paths.
     */
    private double getDefaultPrice() {
        if (defaultPriceColumnName == null) {
            for (int i = 0; i < record.getColumnCount(); i++) {
                String colname = record.getColumnName(i);
                if (colname.startsWith("price" + PRICE_SEPARATOR)) {
                    defaultPriceColumnName = colname;
                    break;
                }
            }
            if (defaultPriceColumnName == null) {
                throw new NullPointerException("No price fields are found in cursor");
            }
        }

        int i = record.getColumnIndex(defaultPriceColumnName);
        if (i < 0) {
            defaultPriceColumnName = null;
            return getDefaultPrice();
        }
        priceColumnName = defaultPriceColumnName;

        return record.getDouble(i);
    }

    /**
     * Null until a getPrice call has found a column.
     */
    public String getPriceColumnName() {
        return priceColumnName;
    }

    /**
     * A missing code column throws, unlike getWeight, which returns null.
     */
    public String getCode() {
        checkRecordCursor();

        int i = record.getColumnIndex("code");
        if (i < 0) {
            throw new IllegalArgumentException("Code field isn't found in cursor");
        }
        return record.getString(i);
    }

    public String getName() {
        checkRecordCursor();

        int i = record.getColumnIndex("name");
        if (i < 0) {
            throw new IllegalArgumentException("Name field isn't found in cursor");
        }

        return record.getString(i);
    }

    /**
     * Null only when the cursor has no weight column.
     */
    public Double getWeight() {
        checkRecordCursor();

        int i = record.getColumnIndex("weight");
        if (i < 0) {
            return null;
        }
        return record.getDouble(i);
    }

    /**
     * Returns 1 unless the pack-input setting is on; when it is on, it returns the packaging
     * value, with 0 also mapped to 1. Packaging 12 gives 12. When the setting is on and there is
     * no packaging column, getColumnIndexOrThrow throws.
     */
    double getDefaultKoef() {
        checkRecordCursor();

        OrderDocumentSettings orderSettings = (OrderDocumentSettings) LiteErp.getConfiguration().getSettingsManager().getSettingsInstance("ORDER_DOCUMENT_SETTINGS");
        if (orderSettings.getSettingsItem(OrderDocumentSettings.INPUT_PRODUCTS_IN_PACK).getBoolStatus()) {
            int i = record.getColumnIndexOrThrow("packaging");
            double packaging = record.getDouble(i);
            if (packaging == 0) {
                return 1d;
            } else {
                return packaging;
            }
        } else {
            return 1d;
        }
    }

    /**
     * This variant gets the balance filter but never the customer join.
     */
    @Override
    public String getSqlTemplateForTable() {
        return appendFilterConditionsIfNeeded(super.getSqlTemplateForTable());
    }

    @Override
    public String getSqlTemplateForTable(String filterParameter, long selectedFolder, String[] restrictedFields) {
        String tmpl = super.getSqlTemplateForTable(filterParameter, selectedFolder, restrictedFields);
        if (docCustomerCode != null) {
            tmpl = insertCustomerProductData(tmpl);
        }

        return appendFilterConditionsIfNeeded(tmpl);
    }

    @Override
    public String getSqLTemplateWithoutHierarchy(String select) {
        return appendFilterConditionsIfNeeded(super.getSqLTemplateWithoutHierarchy(select));
    }

    /**
     * Returns the template unchanged when customer_product_data is missing or empty. Otherwise it
     * selects every column except _id, customer_code and product_code as cpd_<col>. For columns
     * price and price_multiplier, it inserts ", cpd.price AS cpd_price,cpd.price_multiplier AS
     * cpd_price_multiplier" before the first " FROM". It adds a LEFT JOIN before the first "
     * WHERE", so the template must contain both markers.
     */
    private String insertCustomerProductData(String tmpl) {
        if (!SQLiteHelper.isTableExist("customer_product_data") || SQLiteHelper.isTableEmpty("customer_product_data")) {
            return tmpl;
        }
        String[] cols = SQLiteHelper.getColumnNames("customer_product_data");
        StringBuilder sel = new StringBuilder();
        boolean first = true;
        for (String col : cols) {
            if (col.equals("_id") || col.equals("customer_code") || col.equals("product_code")) {
                continue;
            }
            if (!first) {
                sel.append(',');
            }
            sel.append("cpd.");
            sel.append(col);
            sel.append(" AS ");
            sel.append(CUSTOMER_PRODUCT_DATA_PREFIX);
            sel.append(col);
            first = false;
        }

        int i = tmpl.indexOf(" FROM");
        int j = tmpl.indexOf(" WHERE");
        // The LEFT JOIN keeps products with no customer row; their cpd_ columns are NULL, which
        // getCustomerPrice treats as missing. Single quotes are doubled to keep the code inside
        // the SQL literal, so O'Neil becomes O''Neil.
        tmpl = tmpl.substring(0, i) + ", " + sel + tmpl.substring(i, j) + " LEFT JOIN customer_product_data AS cpd ON cpd.customer_code='" + docCustomerCode.replace("'", "''") + "' AND cpd.product_code=ref_products.code" + tmpl.substring(j);

        return tmpl;
    }

    public void setDocCustomerCode(String docCustomerCode) {
        this.docCustomerCode = docCustomerCode;
    }

    /**
     * Concatenated to the end, so the template must finish inside its WHERE conditions. Rows whose
     * "group" value is non-zero pass whatever the rest condition says.
     */
    private String appendFilterConditionsIfNeeded(String tmpl) {
        String clause = getFilterConditions();
        if (!clause.isEmpty()) {
            tmpl += " AND (" + clause + " OR \"group\" != 0)";
        }
        return tmpl;
    }

    /**
     * Empty unless on-balance mode is set and ref_products has a rest column; an empty clause
     * leaves the templates unchanged.
     */
    private String getFilterConditions() {
        String clause = "";
        if (restFilter == ITEMS_ON_BALANCE && SQLiteHelper.hasColumn("ref_products", "rest")) {
            clause = "rest > 0";
        }
        return clause;
    }
}
