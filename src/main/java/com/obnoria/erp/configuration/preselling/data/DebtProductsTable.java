/*
 * ORMLite entity for doc_debts_products rows, each a product line with code, number, name, price,
 * count, koef, discount and sum. The setters take primitives, store them boxed and return this, so
 * calls can be chained. The getters return the boxed values, which stay null until set. The column
 * settings are built by a protected helper that takes the layout and table name, so a subclass can
 * reuse the same column set for another layout or table.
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

@DatabaseTable(tableName = DebtProductsTable.TABLE_NAME)
public class DebtProductsTable extends DocumentTableTable {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "doc_debts_products";
	public static final int LAYOUT_ID = R.layout.doc_debt;
	public static final String CODE = "code";
	public static final String COUNT = "count";
	public static final String KOEF = "koef";
	public static final String DISCOUNT = "discount";
	public static final String NAME = "name";
	public static final String NUM = "num";
	public static final String PRICE = "price";
	public static final String SUM = "sum";

	/**
	 * Only code is indexed and has an explicit column name; the other fields use their field
	 * names, which match the constants used in the column settings.
	 */
	@DatabaseField(columnName = CODE, index = true)
	private String code;

	@DatabaseField
	private Long num;
	@DatabaseField
	private String name;
	@DatabaseField
	private Double price;
	@DatabaseField
	private Double count;
	@DatabaseField
	private Double koef;
	@DatabaseField
	private Double discount;
	@DatabaseField
	private Double sum;

	public String getCode() {
		return code;
	}

	public DebtProductsTable setCode(String code) {
		this.code = code;
		return this;
	}

	public Long getNum() {
		return num;
	}

	/**
	 * Takes a primitive, so a null num cannot be restored through this setter; the same holds for
	 * every numeric setter below.
	 */
	public DebtProductsTable setNum(long num) {
		this.num = num;
		return this;
	}

	public String getName() {
		return name;
	}

	public DebtProductsTable setName(String name) {
		this.name = name;
		return this;
	}

	public Double getPrice() {
		return price;
	}

	public DebtProductsTable setPrice(double price) {
		this.price = price;
		return this;
	}

	public Double getCount() {
		return count;
	}

	public DebtProductsTable setCount(double count) {
		this.count = count;
		return this;
	}

	public Double getKoef() {
		return koef;
	}

	public DebtProductsTable setKoef(double koef) {
		this.koef = koef;
		return this;
	}

	public Double getDiscount() {
		return discount;
	}

	public DebtProductsTable setDiscount(double discount) {
		this.discount = discount;
		return this;
	}

	public Double getSum() {
		return sum;
	}

	public DebtProductsTable setSum(double sum) {
		this.sum = sum;
		return this;
	}

	/**
	 * Passes this class's layout and the table name resolved by the helper to the shared builder.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		return getDefaultColumnSettings(LAYOUT_ID,
				LiteErpOrmHelper.getTableName(DebtProductsTable.class));
	}

	/**
	 * Returns a new list of ten entries, with display order values 1 to 10 in the eighth argument,
	 * so a caller can change it without affecting other calls.
	 */
	protected static List<DefaultColumnSettings> getDefaultColumnSettings(
			int layoutId, String tableName) {
		List<DefaultColumnSettings> settings = new ArrayList<DefaultColumnSettings>();
		settings.add(new DefaultColumnSettings(tableName, layoutId, "_id",
				R.string.column_id, 20, false, true, 1, 1,
				1));
		settings.add(new DefaultColumnSettings(tableName, layoutId, CODE,
				R.string.column_code, 50, false, false, 2, 1,
				0));
		settings.add(new DefaultColumnSettings(tableName, layoutId, NUM,
				R.string.column_num, 20, true, false, 3, 1,
				0));
		settings.add(new DefaultColumnSettings(tableName, layoutId, NAME,
				R.string.column_name, 220, true, false, 4,
				0, 0, true,
				false));
		// Count and koef are set to decimal scale 0, unlike price, discount and sum, which keep
		// the constructor defaults.
		settings.add(new DefaultColumnSettings(tableName, layoutId, COUNT,
				R.string.column_count, 60, true, false, 5, 1,
				2).setDecimalScale(0));
		settings.add(new DefaultColumnSettings(tableName, layoutId, KOEF,
				R.string.column_koef, 50, true, false, 6, 1,
				2).setDecimalScale(0));
		settings.add(new DefaultColumnSettings(tableName, layoutId, PRICE,
				R.string.column_price, 60, true, false, 7, 2,
				2));
		settings.add(new DefaultColumnSettings(tableName, layoutId, DISCOUNT,
				R.string.column_discount, 60, true, false, 8, 2,
				2));
		settings.add(new DefaultColumnSettings(tableName, layoutId, SUM,
				R.string.column_sum, 80, true, false, 9, 2,
				2));
		// doc_id has no field or constant in this class.
		settings.add(new DefaultColumnSettings(tableName, layoutId, "doc_id",
				R.string.column_doc_id, 50, false, false, 10, 0, 1));
		return settings;
	}
}
