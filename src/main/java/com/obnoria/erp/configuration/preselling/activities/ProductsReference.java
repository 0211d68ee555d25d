package com.obnoria.erp.configuration.preselling.activities;

import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;

/**
 * Shared by the gallery and table forms of the products references.
 */
public interface ProductsReference {

    ProductsReferenceModel getModel();
}
