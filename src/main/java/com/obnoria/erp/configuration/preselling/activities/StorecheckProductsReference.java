/*
 * Holds the identifier shared by the storecheck product reference screens.
 */
package com.obnoria.erp.configuration.preselling.activities;

public interface StorecheckProductsReference {
    String UNIQUE_IDENTIFIER = "storecheck_products";
}
