/*
 * Marks table rows that carry a code string, and names that code column.
 */
package com.obnoria.erp.data;

public interface CodeTable extends EmptyTable{

    String CODE = "code";

    String getCode();
}
