/*
 * Abstract document base that adds an ORMLite-mapped trade_point column to the customer code and
 * name inherited from DocumentWithCustomerTable. Its setter returns this for chaining.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;

public abstract class DocumentWithCustomerTPTable extends
		DocumentWithCustomerTable {
	private static final long serialVersionUID = 1L;

	public static final String TRADE_POINT = "trade_point";
	
	@DatabaseField
	private String trade_point;

	public String getTradePoint() {
		return trade_point;
	}

	public DocumentWithCustomerTPTable setTradePoint(String tradePoint) {
		this.trade_point = tradePoint;
		return this;
	}
}
