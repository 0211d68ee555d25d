/*
 * Maps the inherited ValueListTable layout to the vl_cat_prices table and adds no columns of its
 * own.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.ValueListTable;

@DatabaseTable(tableName = "vl_cat_prices")
public class CatPricesTable extends ValueListTable {
	private static final long serialVersionUID = 1L;
}
