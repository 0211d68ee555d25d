/*
 * Binds the shared ValueListTable structure to the vl_pay_types table and adds no fields of its
 * own.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.ValueListTable;

@DatabaseTable(tableName = "vl_pay_types")
public class PayTypesTable extends ValueListTable{

    private static final long serialVersionUID = 1L;

}
