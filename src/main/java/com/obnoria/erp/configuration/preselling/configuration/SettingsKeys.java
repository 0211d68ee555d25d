/*
 * Adds three settings key strings, for order, payment and print-entry settings, to the inherited
 * SettingsKeys constants.
 */
package com.obnoria.erp.configuration.preselling.configuration;

import com.obnoria.erp.configuration.Keys;

public interface SettingsKeys extends Keys.SettingsKeys {
	String ORDER_DOCUMENT_SETTINGS = "ORDER_DOCUMENT_SETTINGS";
	String PAYMENT_DOCUMENT_SETTINGS = "PAYMENT_DOCUMENT_SETTINGS";
	String PRINT_ENTRIES_SETTINGS = "PRINT_ENTRIES_SETTINGS";
}
