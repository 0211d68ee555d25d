/*
 * ORMLite entity for customer_product_data rows, keyed by a generated _id and indexed by customer
 * code and product code. Only those two codes are mapped as fields here; the price, multiplier and
 * order-count constants name columns that no field in this class backs. validate passes this class
 * and a scheme to LiteErpOrmHelper, which checks that the columns are present.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.ValidateException;
import com.obnoria.erp.data.Validated;
import com.obnoria.erp.helpers.LiteErpOrmHelper;

@DatabaseTable(tableName = CustomerProductDataTable.TABLE_NAME)
public class CustomerProductDataTable implements EmptyTable, Validated {
	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "customer_product_data";
	@DatabaseField(generatedId = true, columnName = "_id")
	private long _id;
	@DatabaseField(index = true, columnName = "customer_code")
	private String customerCode;
	@DatabaseField(index = true, columnName = "product_code")
	private String productCode;
	/**
	 * Column names with no field here, used by code that reads these columns directly.
	 */
	public static final String PRICE = "price";
	public static final String PRICE_MULTIPLIER = "price_multiplier";
	public static final String PREVIOUS_ORDER_COUNT = "order_count";
	public static final String PREVIOUS_ORDER_COUNT2 = "preorder_count";
	public static final String CUSTOMER_CODE = "customer_code";
	public static final String PRODUCT_CODE = "product_code";
	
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

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	@Override
	public void validate(String scheme) throws ValidateException {
		LiteErpOrmHelper.validateAllColumnsPresence(getClass(), scheme);
	}
}
