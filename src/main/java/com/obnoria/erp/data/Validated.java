/*
 * Contract for rows that can check themselves against a named database table.
 */
package com.obnoria.erp.data;

public interface Validated {
	abstract void validate(String tableName) throws ValidateException;
}
