/*
 * Product multi-select contract: in mode 2, the selection screen applies price, pay-type and
 * customer codes from its launching intent's extras to the products model.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.os.Bundle;

import com.obnoria.erp.activities.MultiSelectReference;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;

public interface ProductsMultiSelectReference extends MultiSelectReference {

	String EXTRA_PRICE = "extra_price";

	String EXTRA_PAY_TYPE = "extra_pay_type";

	String EXTRA_CUSTOMER_CODE = "extra_customer_code";

	ProductsReferenceModel getModel();

	/**
	 * Each extra is optional, and a missing key leaves the model's setting untouched; outside mode
	 * 2, nothing is read.
	 */
	default void setExtras() {
		if (getActivity().getMode() == 2) {
			Bundle bundle = getActivity().getIntent().getExtras();

			String priceCode = bundle.getString(EXTRA_PRICE);
			if (priceCode != null) {
				getModel().selectPrice(priceCode);
			}
			String payTypeCode = bundle.getString(EXTRA_PAY_TYPE);
			if (payTypeCode != null) {
				getModel().selectPayType(payTypeCode);
			}
			String customerCode = bundle.getString(EXTRA_CUSTOMER_CODE);
			if (customerCode != null) {
				getModel().setDocCustomerCode(customerCode);
			}
		}
	}
}
