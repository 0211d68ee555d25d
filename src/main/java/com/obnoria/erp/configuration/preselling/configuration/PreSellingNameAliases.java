/*
 * Maps the name "payment" to "invoice" and returns every other name unchanged; a null name throws,
 * because equals is called on it.
 */
package com.obnoria.erp.configuration.preselling.configuration;

import com.obnoria.erp.configuration.NameAliases;

public class PreSellingNameAliases extends NameAliases {
	@Override
	public String get(String name) {
		
		name = name.equals("payment") ? "invoice" : name;
		
		return  name;
	}
}
