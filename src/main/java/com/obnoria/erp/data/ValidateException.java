/*
 * Checked exception with a message, declared by Validated.validate for a failed table check.
 */
package com.obnoria.erp.data;

public class ValidateException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidateException(String string) {
		super(string);
	}

}
