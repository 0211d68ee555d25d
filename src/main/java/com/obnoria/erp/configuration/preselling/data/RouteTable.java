/*
 * Maps the routes table, holding a customer code and a generated _id, and validates a creation
 * script for it. The script must contain every mapped column plus either a date or a week-day
 * column. It also supplies the default display settings for the routes layout.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.R;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.data.Validated;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = RouteTable.TABLE_NAME)
public class RouteTable implements EmptyTable, Validated {
	public static final String TABLE_NAME = "routes";
	public static final String CUSTOMER_CODE = "customer_code";
	public static final String DATE = "date";
	public static final String WEEK_DAY = "week_day";
	/**
	 * Column name constant used in the default settings below.
	 */
	public static final String TRADE_POINT_VALUE = "trade_point_value";
	public static final int LAYOUT_ID = R.layout.routes;

	@DatabaseField(columnName = CUSTOMER_CODE)
	private String customerCode;

	/**
	 * Generated by the database on insert, so it stays 0 until the row is stored.
	 */
	@DatabaseField(generatedId = true, columnName = "_id")
	protected long _id;

	@Override
	public long getId() {
		return _id;
	}

	public String getCustomerCode() {
		return customerCode;
	}

	public void setCustomerCode(String customerCode) {
		this.customerCode = customerCode;
	}

	@Override
	public void validate(String creationSqlScript) throws ValidateException {
		// Runs first, so a missing mapped column fails here before the date check.
		LiteErpOrmHelper.validateAllColumnsPresence(getClass(), creationSqlScript);
		// either a date or a week day column is required
		try {
			// The week-day check runs only when the date check throws. One of the two is enough,
			// and a script with both passes on the first check.
			LiteErpOrmHelper.validateColumnsPresence(new String[] { DATE }, creationSqlScript);
		} catch (ValidateException e) {
			try {
				LiteErpOrmHelper.validateColumnsPresence(new String[] { WEEK_DAY }, creationSqlScript);
			} catch (ValidateException e1) {
				// When neither column is present, both helper exceptions are dropped and a single
				// localized message is thrown instead.
				throw new ValidateException(LiteErp.getAppContext().getString(R.string.routes_validation_date_exception));
			}
		}
	}

	/**
	 * Uses TABLE_NAME directly rather than asking the ORM helper. Pairs such as route_id and _id,
	 * debt and rest, and cat_price and catprice each get their own entry, and each pair shares a
	 * caption resource, so whichever of them the data contains is shown the same way.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		List<DefaultColumnSettings> result = new ArrayList<DefaultColumnSettings>();
		int layoutId = LAYOUT_ID;
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "route_id", R.string.column_id, 20, false, false, 1, 1, 1));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "_id", R.string.column_id, 20, false, false, 2, 1, 1));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "code", R.string.column_code, 50, true, false, 3, 1, 0));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "name", R.string.column_name, 200, true, false, 4, 0, 0, true, false));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, TRADE_POINT_VALUE, R.string.column_trade_point_value, 80, false, false, 5, 1, 0, false, false));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "trade_point", R.string.column_trade_point, 100, true, false, 6, 0, 0, true, false));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "parent", R.string.column_parent, 20, false, false, 7, 1, 0));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "group", R.string.column_group, 5, false, false, 8, 1, 1));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "debt", R.string.column_debt, 60, true, false, 9, 2, 2));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "rest", R.string.column_debt, 60, true, false, 10, 2, 2));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "expired_debt", R.string.column_expired_debt, 60, true, false, 11, 2, 2));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "cat_price", R.string.column_cat_price, 80, true, false, 12, 1, 0));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "catprice", R.string.column_cat_price, 80, true, false, 13, 1, 0));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "color", R.string.column_color, 50, false, false, 14, 1, 1));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "photo_required", R.string.column_photo, 10, false, false, 15, 0, 1));
		result.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "doc_exists", R.string.column_doc_exists, 10, false, false, 16, 1, 1));
		return result;
	}
}
