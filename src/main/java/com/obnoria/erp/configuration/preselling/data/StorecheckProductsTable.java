/*
 * Maps the product lines of a storecheck document (code, name, line number, price, count) on top
 * of the shared document-table base class. It also gives the default column settings for the
 * storecheck layout, through an overload that takes the layout and table name as arguments.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.R;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.DocumentTableTable;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = StorecheckProductsTable.TABLE_NAME)
public class StorecheckProductsTable extends DocumentTableTable {

	public static final String TABLE_NAME = "doc_storechecks_products";
	public static final String CODE = "code";
	public static final String NAME = "name";
	public static final String NUM = "num";
	public static final String PRICE = "price";
	public static final String COUNT = "count";

	public static final int LAYOUT_ID = R.layout.doc_storecheck;

	private static final long serialVersionUID = 1L;

	/**
	 * Indexed, since lines are looked up by product code.
	 */
	@DatabaseField(columnName = CODE, index = true)
	private String code;

	@DatabaseField
	private String name;

	/**
	 * A wrapper type, so it reads as null until setNum is called, even though the setter takes a
	 * primitive.
	 */
	@DatabaseField
	private Long num;

	@DatabaseField
	private Double price;

	@DatabaseField
	private Double count;

	public String getCode() {
		return code;
	}

	public StorecheckProductsTable setCode(String code) {
		this.code = code;
		return this;
	}

	public Long getNum() {
		return num;
	}

	/**
	 * Takes a primitive, so callers cannot clear the value through this setter.
	 */
	public StorecheckProductsTable setNum(long num) {
		this.num = num;
		return this;
	}

	public String getName() {
		return name;
	}

	public StorecheckProductsTable setName(String name) {
		this.name = name;
		return this;
	}

	public Double getPrice() {
		return price;
	}

	public StorecheckProductsTable setPrice(Double price) {
		this.price = price;
		return this;
	}

	public Double getCount() {
		return count;
	}

	public StorecheckProductsTable setCount(Double count) {
		this.count = count;
		return this;
	}

	/**
	 * Uses the table name from the class's own table annotation and the storecheck layout.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		return getDefaultColumnSettings(LAYOUT_ID, LiteErpOrmHelper.getTableName(StorecheckProductsTable.class));
	}

	/**
	 * This overload is protected and static, so subclasses can reuse the same seven columns for
	 * another layout or table name. Positions run from 1 to 7 in list order.
	 */
	protected static List<DefaultColumnSettings> getDefaultColumnSettings(int layoutId, String tableName) {
		List<DefaultColumnSettings> result = new ArrayList<DefaultColumnSettings>();
		result.add(new DefaultColumnSettings(tableName, layoutId, "_id", R.string.column_id, 20, false, true, 1, 1, 1));
		result.add(new DefaultColumnSettings(tableName, layoutId, CODE, R.string.column_code, 50, false, false, 2, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, NUM, R.string.column_num, 20, true, false, 3, 1, 0));
		result.add(new DefaultColumnSettings(tableName, layoutId, NAME, R.string.column_name, 140, true, false, 4, 0, 0, true, false));
		// Shown with no decimal places.
		result.add(new DefaultColumnSettings(tableName, layoutId, COUNT, R.string.column_count, 60, true, false, 5, 1, 2).setDecimalScale(0));
		result.add(new DefaultColumnSettings(tableName, layoutId, PRICE, R.string.column_price, 60, true, false, 6, 2, 2, false, false));
		result.add(new DefaultColumnSettings(tableName, layoutId, "doc_id", R.string.column_doc_id, 50, false, false, 7, 1, 1));
		return result;
	}

}
