/*
 * Marker interface giving order product references the shared identifier "order_products".
 */
package com.obnoria.erp.configuration.preselling.activities;

public interface OrderProductsReference extends ProductsMultiSelectReference {

    String UNIQUE_IDENTIFIER = "order_products";
}
