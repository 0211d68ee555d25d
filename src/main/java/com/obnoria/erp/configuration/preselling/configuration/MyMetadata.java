/*
 * Holds the string identifiers for references, documents and session values used by the
 * pre-selling configuration. It also pairs each product list view with its gallery view.
 */
package com.obnoria.erp.configuration.preselling.configuration;

public final class MyMetadata {
    //references
    public static final String REF_CUSTOMERS = "customers";

    public static final String REF_PRODUCTS_GALLERY = "products_gallery";
    public static final String REF_PRODUCTS_TABLE = "products";

    public static final String REF_ORDER_PRODUCTS_GALLERY = "order_products_gallery";
    public static final String REF_ORDER_PRODUCTS_TABLE = "order_products";

    public static final String REF_STORECHECK_PRODUCTS_GALLERY = "storecheck_products_gallery";
    public static final String REF_STORECHECK_PRODUCTS_TABLE = "storecheck_products";

    //documents
    public static final String DOC_ORDER = "order";
    public static final String DOC_STORECHECK = "storecheck";
    public static final String DOC_DEBT = "debt";
    public static final String DOC_INVOICE = "invoice";

    //begin session keys
    public static final String SESSION_TRADE_POINT_VALUE = "trade_point_id";
    public static final String SESSION_CUSTOMER_CODE = "customer_id";
    //end

    private MyMetadata() {
    }

    /**
     * Each of the three product references has a table identifier and a gallery identifier, and
     * the method returns the other member of the pair. For example, "order_products" gives
     * "order_products_gallery" and the reverse. Any other value, null included, matches no branch
     * and throws IllegalArgumentException carrying that value as its message.
     */
    public static String getProductsReferenceSibling(String tableIdentifier) {
        if (REF_PRODUCTS_TABLE.equals(tableIdentifier))
            return REF_PRODUCTS_GALLERY;
        else if (REF_PRODUCTS_GALLERY.equals(tableIdentifier))
            return REF_PRODUCTS_TABLE;

        if (REF_ORDER_PRODUCTS_TABLE.equals(tableIdentifier))
            return REF_ORDER_PRODUCTS_GALLERY;
        else if (REF_ORDER_PRODUCTS_GALLERY.equals(tableIdentifier))
            return REF_ORDER_PRODUCTS_TABLE;

        if (REF_STORECHECK_PRODUCTS_TABLE.equals(tableIdentifier))
            return REF_STORECHECK_PRODUCTS_GALLERY;
        else if (REF_STORECHECK_PRODUCTS_GALLERY.equals(tableIdentifier))
            return REF_STORECHECK_PRODUCTS_TABLE;

        throw new IllegalArgumentException(tableIdentifier);
    }
}
