/*
 * ORMLite entity for doc_debts documents. It adds trade point, delivery, delivery type, sum, cat
 * price, pay type and info columns to the customer document, plus a debt value read from
 * additional fields. The setters return this for chaining. getDefaultColumnSettings lists 17
 * columns for the journal layout, mixing columns not declared here, such as number and date_time,
 * with this class's fields. The imported R is the liteerp one that supplies the layout, so the
 * string titles from com.obnoria.erp.R are written fully qualified.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = DebtTable.TABLE_NAME)
public class DebtTable extends DocumentWithCustomerTable {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "doc_debts";
	public static final String TRADE_POINT = "trade_point";
	public static final String SUM = "sum";
	public static final String CAT_PRICE = "cat_price";
	public static final String DELIVERY = "delivery";
	public static final String DELIVERY_TYPE = "delivery_type";
	public static final String PAY_TYPE = "pay_type";
	public static final String DEBT = "debt";
	public static final int LAYOUT_ID = R.layout.journal;
	public static final String INFO = "info";

	@DatabaseField
	private String trade_point;

	/**
	 * Primitive long, so an unset delivery reads as 0; its column entry uses the same last
	 * argument, 3, as date_time and save_date_time.
	 */
	@DatabaseField
	private long delivery;

	@DatabaseField
	private String delivery_type;

	@DatabaseField
	private Double sum;

	@DatabaseField
	private String cat_price;
	@DatabaseField
	private String pay_type;
	@DatabaseField
	private String info;

	public String getInfo() {
		return info;
	}

	public DebtTable setInfo(String info) {
		this.info = info;
		return this;
	}

	public DebtTable setSum(double sum) {
		this.sum = sum;
		return this;
	}

	/**
	 * A null sum reads as 0, unlike InvoiceTable.getSum, which returns the boxed value.
	 */
	public double getSum() {
		return sum == null ? 0 : sum;
	}

	public DebtTable setTradePoint(double sum) {
		this.sum = sum;
		return this;
	}

	public String getTradePoint() {
		return trade_point;
	}

	public DebtTable setTradePoint(String tradePoint) {
		this.trade_point = tradePoint;
		return this;
	}

	public String getCatPrice() {
		return cat_price;
	}

	public DebtTable setCatPrice(String catPrice) {
		this.cat_price = catPrice;
		return this;
	}

	public String getPayType() {
		return pay_type;
	}

	public DebtTable setPayType(String payType) {
		this.pay_type = payType;
		return this;
	}

	public long getDelivery() {
		return delivery;
	}

	public DebtTable setDelivery(long delivery) {
		this.delivery = delivery;
		return this;
	}

	public String getDeliveryType() {
		return delivery_type;
	}

	public DebtTable setDeliveryType(String deliveryType) {
		this.delivery_type = deliveryType;
		return this;
	}

	/**
	 * Comes from additional fields rather than a mapped column, and may be null, unlike getSum.
	 */
	public Double getDebt() {
		return getAdditionalFieldDouble(DEBT);
	}

	/**
	 * Builds a new list on each call, with display order values 1 through 17 in the eighth
	 * argument.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		String tableName = LiteErpOrmHelper.getTableName(DebtTable.class);
		List<DefaultColumnSettings> settings = new ArrayList<DefaultColumnSettings>();
		int layoutID = LAYOUT_ID;
		settings.add(new DefaultColumnSettings(tableName, layoutID, "_id",
				com.obnoria.erp.R.string.column_id, 20, false, true, 1, 1,
				1));

		settings.add(new DefaultColumnSettings(tableName, layoutID, "number",
				com.obnoria.erp.R.string.column_number, 60, true, false, 2, 1,
				0));

		settings.add(new DefaultColumnSettings(tableName, layoutID, "date_time",
				com.obnoria.erp.R.string.column_date, 80, true, false, 3, 1,
				3));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				"save_date_time", com.obnoria.erp.R.string.column_save_date, 100, false, false,
				4, 1, 3));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				CUSTOMER_CODE, com.obnoria.erp.R.string.column_customer_code, 60, false, false,
				5, 1, 0));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				CUSTOMER_NAME, com.obnoria.erp.R.string.column_customer_name, 100, true, false,
				6, 0, 0,
				true, true));

		settings.add(new DefaultColumnSettings(tableName, layoutID, SUM,
				com.obnoria.erp.R.string.column_sum, 80, true, false, 7, 2,
				2));

		settings.add(new DefaultColumnSettings(tableName, layoutID, DEBT,
				com.obnoria.erp.R.string.column_debt, 60, true, false, 8, 2,
				2));

		settings.add(new DefaultColumnSettings(tableName, layoutID, TRADE_POINT,
				com.obnoria.erp.R.string.column_trade_point, 100, false, false, 9, 1,
				0));

		settings.add(new DefaultColumnSettings(tableName, layoutID, CAT_PRICE,
				com.obnoria.erp.R.string.column_cat_price, 100, false, false, 10, 1,
				0));

		// discount and sum_no_discount have no field or constant in this class.
		settings.add(new DefaultColumnSettings(tableName, layoutID, "discount",
				com.obnoria.erp.R.string.column_discount, 80, true, false, 11, 2,
				2));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				"sum_no_discount", com.obnoria.erp.R.string.column_sum_no_discount, 80, false,
				false, 12, 2, 2));

		settings.add(new DefaultColumnSettings(tableName, layoutID, PAY_TYPE,
				com.obnoria.erp.R.string.column_pay_type, 100, false, false, 13, 1,
				0));

		settings.add(new DefaultColumnSettings(tableName, layoutID, DELIVERY,
				com.obnoria.erp.R.string.column_delivery_date, 100, false, false, 14, 1,
				3));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				DELIVERY_TYPE, com.obnoria.erp.R.string.column_delivery_type, 100, false,
				false, 15, 1, 0));

		settings.add(new DefaultColumnSettings(tableName, layoutID, INFO,
				com.obnoria.erp.R.string.column_info, 100, true, false, 16,
				0, 0, true,
				false));

		// send_status is named by a literal here, with no field or constant in this class.
		settings.add(new DefaultColumnSettings(tableName, layoutID, "send_status",
				com.obnoria.erp.R.string.column_send_status, 80, false, false, 17, 1,
				0));

		return settings;
	}
}
