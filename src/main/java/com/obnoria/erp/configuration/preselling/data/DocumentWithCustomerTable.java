/*
 * Abstract document base that adds customer code and customer name columns to SavedDocumentTable;
 * DebtTable and InvoiceTable build on it. The setters return this typed as this base class, so a
 * chain that also needs subclass setters must call those first.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.obnoria.erp.data.SavedDocumentTable;

public abstract class DocumentWithCustomerTable extends SavedDocumentTable {
	private static final long serialVersionUID = 1L;

	public static final String CUSTOMER_CODE = "customer_code";
	public static final String CUSTOMER_NAME = "customer_name";

	/**
	 * Only the customer code column is indexed.
	 */
	@DatabaseField(index = true)
	private String customer_code;

	@DatabaseField
	private String customer_name;

	public String getCustomerCode() {
		return customer_code;
	}

	public DocumentWithCustomerTable setCustomerCode(String customerCode) {
		this.customer_code = customerCode;
		return this;
	}

	public String getCustomerName() {
		return customer_name;
	}

	public DocumentWithCustomerTable setCustomerName(String customerName) {
		this.customer_name = customerName;
		return this;
	}
}
