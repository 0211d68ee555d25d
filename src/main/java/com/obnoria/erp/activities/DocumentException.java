package com.obnoria.erp.activities;

/**
 * Raised when a document or its lines cannot be created, opened, saved or deleted.
 * Unchecked, so call sites that neither catch nor declare it still compile.
 */
public class DocumentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DocumentException(String message) {
		super(message);
	}

}
