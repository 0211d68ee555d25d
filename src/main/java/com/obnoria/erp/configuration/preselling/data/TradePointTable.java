/*
 * Stores trade points as a value list in vl_trade_points, extending ValueListTable with one
 * customer_code text column; CUSTOMER_CODE names that column, and setCustomerCode returns the
 * instance for chaining.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.ValueListTable;

@DatabaseTable(tableName = TradePointTable.TABLE_NAME)
public class TradePointTable extends ValueListTable{
    public static final String TABLE_NAME = "vl_trade_points";
    public static final String CUSTOMER_CODE = "customer_code";

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String customer_code;

    public String getCustomerCode() {
        return customer_code;
    }

    public TradePointTable setCustomerCode(String customer_code) {
        this.customer_code = customer_code;
        return this;
    }
}
