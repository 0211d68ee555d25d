/*
 * Describes the customer reference table through default grid column settings for its layout and
 * typed accessors over additional fields such as debt, expired debt and the photo flag. Debt and
 * cat price each have a current and a legacy column name, and both names appear in the column
 * settings. The debt accessors try the current name before the legacy one. A missing numeric value
 * reads as zero and a missing photo flag reads as false.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.R;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = CustomerTable.TABLE_NAME)
public class CustomerTable extends ReferenceTable {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "ref_customers";
	public static final String DEBT = "debt";
	public static final String DEBT_OLD = "rest";
	public static final String CAT_PRICE = "cat_price";
	public static final String CAT_PRICE_OLD = "catprice";
	public static final String EXPIRED_DEBT = "expired_debt";
	public static final String COLOR = "color";
	public static final String PHOTO_REQUIRED = "photo_required";
	public static final int LAYOUT_ID = R.layout.ref_customers;
	public static final String IN_ROUTE = "in_route";

	/**
	 * Builds a new list on each call, with one entry per column and display order values 1 through
	 * 13 in the eighth argument.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		List<DefaultColumnSettings> settings = new ArrayList<DefaultColumnSettings>();
		String tableName = LiteErpOrmHelper.getTableName(CustomerTable.class);
		int layoutID = LAYOUT_ID;
		settings.add(new DefaultColumnSettings(tableName, layoutID, "_id",
				R.string.column_id, 20, false, false, 1, 1,
				1));
		settings.add(new DefaultColumnSettings(tableName, layoutID, "code",
				R.string.column_code, 50, true, false, 2, 1,
				0));
		settings.add(new DefaultColumnSettings(tableName, layoutID, "name",
				R.string.column_name, 200, true, false, 3,
				0, 0, true,
				false));
		settings.add(new DefaultColumnSettings(tableName, layoutID, "parent",
				R.string.column_parent, 20, false, false, 4, 1,
				0));
		settings.add(new DefaultColumnSettings(tableName, layoutID, "group",
				R.string.column_group, 5, false, false, 5, 1,
				1));
		// Both debt columns share the column_debt title, so whichever one the data holds shows
		// under the same heading; cat price does the same.
		settings.add(new DefaultColumnSettings(tableName, layoutID, DEBT,
				R.string.column_debt, 60, true, false, 6, 2,
				2));
		settings.add(new DefaultColumnSettings(tableName, layoutID, DEBT_OLD,
				R.string.column_debt, 60, true, false, 7, 2,
				2));
		settings.add(new DefaultColumnSettings(tableName, layoutID,
				EXPIRED_DEBT, R.string.column_expired_debt, 60, true, false, 8,
				2, 2));
		settings.add(new DefaultColumnSettings(tableName, layoutID, CAT_PRICE,
				R.string.column_cat_price, 80, true, false, 9, 1,
				0));
		settings.add(new DefaultColumnSettings(tableName, layoutID,
				CAT_PRICE_OLD, R.string.column_cat_price, 80, true, false, 10,
				1, 0));
		settings.add(new DefaultColumnSettings(tableName, layoutID, COLOR,
				R.string.column_color, 50, false, false, 11, 1,
				1));
		settings.add(new DefaultColumnSettings(tableName, layoutID,
				PHOTO_REQUIRED, R.string.column_photo, 50, false, false, 12, 1,
				1));
		settings.add(new DefaultColumnSettings(tableName, layoutID,
				IN_ROUTE, R.string.column_in_route, 10, false, false, 13, 1,
				1));
		return settings;
	}

	// Writes the legacy column when the current one is missing.
	public void setDebt(double value) {
		if (!setAdditionalField(DEBT, value)) {
			setAdditionalField(DEBT_OLD, value);
		}
	}
	
	public double getDebt() {
		// DEBT is listed before DEBT_OLD, the same order in which setDebt tries them, and a null
		// result becomes 0.
		Double value = (Double) getAdditionalFieldObject(new String[] { DEBT, DEBT_OLD },
				Double.class);
		 return value == null ? 0 : value;
	}

	public double getExpiredDebt() {
		// A null from the helper yields 0.0, so callers never see a missing expired debt.
		Double ex_debt = getAdditionalFieldDouble(EXPIRED_DEBT);
		if (ex_debt == null)
			return 0.0D;
		return ex_debt.doubleValue();
	}

	public void setExpiredDebt(double debt) {
		setAdditionalField(EXPIRED_DEBT, debt);
	}

	public boolean isPhotoRequired() {
		Boolean photo_required = getAdditionalFieldBoolean(PHOTO_REQUIRED);
		// Only a stored true returns true; null and false both give false.
		return (photo_required != null) && (photo_required.booleanValue());
	}
}
