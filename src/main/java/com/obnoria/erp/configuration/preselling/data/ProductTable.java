/*
 * Describes the product reference table and its default column layouts, and checks that a supplied
 * table-creation script has the columns the app relies on. validate checks a fixed set of columns
 * plus at least one price column. The two getDefaultColumnSettings methods build fixed lists of
 * display settings for the plain list and the multiselect layouts, and both end with the same nine
 * price columns. initializeCatPricesColumnSettings reads the table's real price columns and saves
 * a captioned setting for each one that has no setting yet and has a matching category price.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.models.ColumnSettingsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@DatabaseTable(tableName = ProductTable.TABLE_NAME)
public class ProductTable extends ReferenceTable {

	public static final String TABLE_NAME = "ref_products";
	public static final String MEASURE_UNIT = "measure_unit";
	public static final String PACKAGING = "packaging";
	public static final String REST = "rest";
	public static final String WEIGHT = "weight";
	/**
	 * Prefix of the price columns. validate matches it case-sensitively with startsWith, while
	 * initializeCatPricesColumnSettings lowercases the column name and uses contains, so a column
	 * like "Price_Retail" counts only in the latter.
	 */
	public static final String PRICE_PREFIX = "price_";

	/**
	 * Layout for the plain product list; the multiselect layout below has its own column set.
	 */
	public static final int LAYOUT_ID = R.layout.ref_products;
	public static final int LAYOUT_PRODUCTS_MULTISELECT_ID = R.layout.ref_products_multiselect;

	private static final long serialVersionUID = 1L;

	/**
	 * Packaging is mapped as its own column, while weight is read from the additional fields.
	 */
	@DatabaseField
	private Double packaging;

	public Double getPackaging() {
		return packaging;
	}

	public ProductTable setPackaging(Double packaging) {
		this.packaging = packaging;
		return this;
	}

	/**
	 * Weight has no mapped field here; it is read by column name through the inherited
	 * additional-field lookup.
	 */
	public Double getWeight() {
		return getAdditionalFieldDouble(WEIGHT);
	}

	@Override
	public void validate(String creationSqlScript) throws ValidateException {
		// These columns must all appear in the script, and any one missing raises the helper's
		// exception before the price check runs.
		LiteErpOrmHelper.validateColumnsPresence(new String[] { "_id", "code", "name", "parent", "group", PACKAGING }, creationSqlScript);
		// at least one price column is required
		String[] columnNames = SQLiteHelper.getColumnNames(creationSqlScript);
		// Returns on the first column that starts with "price_". For example, a script with
		// columns _id, code, name, parent, group, packaging and price_Retail passes, but one that
		// only adds "cost" reaches the throw.
		for (String columnName : columnNames) {
			if (columnName.startsWith(PRICE_PREFIX)) {
				return;
			}
		}
		throw new ValidateException("No field with prefix 'price_' is found in table " + TABLE_NAME);
	}

	/**
	 * Builds settings for the main product layout. The eighth constructor argument is the column
	 * position: fixed columns take 1 through 10, and the demo price columns continue from there.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		List<DefaultColumnSettings> result = new ArrayList<DefaultColumnSettings>();
		String tableName = LiteErpOrmHelper.getTableName(ProductTable.class);
		int layoutId = LAYOUT_ID;
		result.add(new DefaultColumnSettings(tableName, layoutId, "_id", R.string.column_id, 20, false, true, 1, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, "code", R.string.column_code, 50, true, false, 2, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "name", R.string.column_name, 200, true, false, 3, 0, 0, true, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "parent", R.string.column_parent, 20, false, false, 4, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "group", R.string.column_group, 5, false, false, 5, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, REST, R.string.column_rest, 70, true, false, 6, 1, 2).setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, PACKAGING, R.string.column_packaging, 70, true, false, 7, 1, 2).setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "color", R.string.column_color, 50, false, false, 8, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, MEASURE_UNIT, R.string.column_measure_unit, 30, true, false, 9, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, WEIGHT, R.string.column_weight, 60, true, false, 10, 2, 2));
		// Starts right after weight at 10. The helper's returned next position is not used,
		// because nothing follows the price columns.
		int position = 11;
		addColumnSettingsForDemoPrices(result, tableName, layoutId, position);
		return result;
	}

	/**
	 * Builds settings for the multiselect layout used when picking products for a document.
	 * Besides product columns, it includes names prefixed with doc_orders_products_,
	 * doc_storechecks_products_ and cpd_, so the layout's data must supply columns with those
	 * exact names.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettingsForOrderProductsReference() {
		List<DefaultColumnSettings> result = new ArrayList<DefaultColumnSettings>();
		String tableName = LiteErpOrmHelper.getTableName(ProductTable.class);
		int layoutId = LAYOUT_PRODUCTS_MULTISELECT_ID;
		result.add(new DefaultColumnSettings(tableName, layoutId, "_id", R.string.column_id, 20, false, true, 1, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, "code", R.string.column_code, 50, true, false, 2, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "name", R.string.column_name, 120, true, false, 3, 0, 0, true, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "parent", R.string.column_parent, 20, false, false, 4, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "group", R.string.column_group, 5, false, false, 5, 1, 1));
		// This one and the storecheck id column pass a literal caption instead of a string
		// resource.
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_orders_products__id", "doc_orders_products__id", 5, false, false, 6, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_orders_products_count", R.string.column_count, 80, true, false, 7, 1, 2)
				.setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_orders_products_price", R.string.column_price, 80, true, false, 8, 2, 2));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_orders_products_koef", R.string.column_koef, 5, false, false, 9, 1, 2).setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_storechecks_products__id", "doc_storechecks_products__id", 5, false, false, 10, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_storechecks_products_count", R.string.column_count, 80, true, false, 11, 1, 2)
				.setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_storechecks_products_price", R.string.column_price, 80, true, false, 12, 2, 2));

		result.add(new DefaultColumnSettings(tableName, layoutId, REST, R.string.column_rest, 70, true, false, 13, 1, 2).setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, PACKAGING, R.string.column_packaging, 70, true, false, 14, 1, 2).setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "cpd_price", R.string.column_spec_price, 70, true, false, 15, 2, 2));
		result.add(new DefaultColumnSettings(tableName, layoutId, "cpd_price_multiplier", R.string.column_spec_price_multiplier, 70, true, false, 16, 2, 2));
		result.add(new DefaultColumnSettings(tableName, layoutId, "cpd_order_count", R.string.column_preview_order_count, 70, true, false, 17, 1, 2)
				.setDecimalScale(0));
		// Shares its caption resource with cpd_order_count, so both columns show the same header.
		result.add(new DefaultColumnSettings(tableName, layoutId, "cpd_preorder_count", R.string.column_preview_order_count, 70, true, false, 18, 1, 2)
				.setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, "color", R.string.column_color, 50, false, false, 19, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, MEASURE_UNIT, R.string.column_measure_unit, 30, true, false, 20, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, WEIGHT, R.string.column_weight, 60, true, false, 21, 2, 2));
		// Continues after weight at 21, so the price columns take 22 through 30.
		int position = 22;
		addColumnSettingsForDemoPrices(result, tableName, layoutId, position);
		return result;
	}

	/**
	 * Appends the same nine price columns with literal captions, numbering them from the given
	 * position. Returns the next free position: starting at 11 gives positions 11 to 19 and
	 * returns 20.
	 */
	private static int addColumnSettingsForDemoPrices(List<DefaultColumnSettings> result, String tableName, int layoutId, int position) {
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Retail", "Retail", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Trade", "Trade", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Wholesale", "Wholesale", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Роздрібна", "Роздрібна", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Оптова", "Оптова", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_ВеликОпт", "Великий опт", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Розничная", "Розничная", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Оптовая", "Оптовая", 60, true, false, position++, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "price_Крупный", "Крупный опт", 60, true, false, position++, 2, 2, false, false));
		return position;
	}

	/**
	 * For each price-like column of the mapped product table that has no saved setting in this
	 * layout, it looks up the category price whose value equals the column name. If that price's
	 * presentation differs from the name, it saves a new setting captioned with the presentation.
	 */
	public static void initializeCatPricesColumnSettings(int layoutId) {
		String tableName = LiteErpOrmHelper.getTableName(ProductTable.class);
		String[] columnNames = LiteErpOrmHelper.getColumnNames(ProductTable.class);
		List<String> columnNamesForFiltering = new ArrayList<String>(
				Utils.filter(Arrays.asList(columnNames), ProductTable.PRICE_PREFIX, (x, y) -> x.toLowerCase().contains(y)));
		ColumnSettingsModel model = new ColumnSettingsModel();
		List<ColumnSettings> columnSettings = model.getSettings(layoutId, tableName);
		List<CatPricesTable> catPrices = OrderDocumentModel.getCategoriesPrices();
		// Position only advances when a setting is saved, so the new columns take consecutive
		// positions 8, 9, and so on, in column-name order.
		int position = 8;
		for (String columnName : columnNamesForFiltering) {
			// Columns that already have a setting are skipped, so repeated calls leave existing
			// settings alone.
			if (ColumnSettingsModel.getSettingsByColumnId(columnSettings, columnName) == null) {
				// A probe object that carries only the value used for matching.
				CatPricesTable toSelect = new CatPricesTable();
				toSelect.setValue(columnName);
				CatPricesTable catPrice = Utils.single(catPrices, toSelect, (x, y) -> y.getValue().equals(x.getValue()));
				// A missing match, or a presentation equal to the column name, saves nothing for
				// that column.
				if (catPrice != null && !columnName.equals(catPrice.getPresentation())) {
					model.saveColumnSettings(new ColumnSettings(tableName, layoutId, columnName, catPrice.getPresentation(), 90, true, true, position, 0, 2));
					position++;
				}
			}
		}
	}

}
