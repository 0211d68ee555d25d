/*
 * Applies named sections of key/value pairs to the preselling settings objects held by LiteErp,
 * then saves whichever object was changed. For each section it knows, setSettings fetches the
 * shared settings object by its registry name, walks the pairs, and routes each key either to a
 * typed setter or to a boolean item looked up by key. Sections it does not know go to the base
 * SettingsLoader. The two setBoolSettingItem overloads do the lookup-and-set for boolean-list
 * settings. Booleans come from Boolean.parseBoolean, so any text other than "true" in any letter
 * case becomes false.
 */
package com.obnoria.erp.configuration.preselling.settings;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.settings.DialogSaveSettings;
import com.obnoria.erp.settings.SettingsLoader;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PresellingSettingsLoader extends SettingsLoader {
	private static final Logger logger = LoggerFactory.getLogger(PresellingSettingsLoader.class);
	
	@Override
	protected void setSettings(String section, List<BasicNameValuePair> settings) {
		// Stays null on the default branch, so the save at the end runs only for sections handled
		// in this switch.
		DialogSaveSettings settingsItem = null;
		switch (section) {
			case "product-count-dialog-info-fields":
				// The registry key string must match the one the object is registered under
				// exactly, spelling included, or the cast and the scope lookup below act on the
				// wrong object.
				OrderProductCountDialogSettings orderProductSettings = (OrderProductCountDialogSettings) LiteErp.getSettings("ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS");
				settingsItem = orderProductSettings;
				for (BasicNameValuePair setting : settings) {
					String key = setting.getName();
					String value = setting.getValue();

					// The incoming key is used directly as the scope map key, so the set of
					// accepted fields is whatever the scope holds rather than a fixed list; the
					// cast assumes every scope entry is a BoolSettingsItem.
					BoolSettingsItem item = (BoolSettingsItem) orderProductSettings.getSettingsScope().get(key);
					if (null != item) {
						item.setBoolStatus(Boolean.parseBoolean(value));
					} else {
						// An unknown field is only logged, and the remaining pairs of the section
						// are still applied and saved.
						logger.warn("Field with name {} isn't found in product count additional info settings", key);
					}
				}

				break;

			case "references":
				PreSellingReferencesSettings referenceSettings = (PreSellingReferencesSettings) LiteErp.getSettings("REFERENCE_SETTINGS");
				settingsItem = referenceSettings;
				for (BasicNameValuePair setting : settings) {
					String key = setting.getName();
					String value = setting.getValue();
					// Keys matching no case are ignored without a log entry, unlike the
					// product-count section, which warns.
					switch (key) {
						case "view-type":
							// Integer.parseInt throws NumberFormatException on non-numeric text
							// such as "grid", which aborts the whole section before save runs.
							referenceSettings.setProductsViewType(Integer.parseInt(value));
							break;
						case "back-hierarchy-up":
							referenceSettings.setBackHierarchyUp(Boolean.parseBoolean(value));
							break;
						case "show-parents-in-details":
							referenceSettings.setShowParentsInDetails(Boolean.parseBoolean(value));
							break;
						case "recursive-filter":
							referenceSettings.setRecursiveFilter(Boolean.parseBoolean(value));
							break;
					}
				}

				break;
			case "document-order":
				OrderDocumentSettings orderDocumentSettings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
				settingsItem = orderDocumentSettings;
				for (BasicNameValuePair setting : settings) {
					String key = setting.getName();
					String value = setting.getValue();
					switch (key) {
						case "products-in-package":
							// Each file key maps to a constant item key; for example, the pair
							// ("check-photo", "TRUE") sets CHECK_PHOTO to true, while
							// ("check-photo", "yes") sets it to false.
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.INPUT_PRODUCTS_IN_PACK, value);
							break;

						case "forbid-new-document-with-expired-debt":
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.FORBID_NEW_WITH_EXPIRED_DEBT, value);
							break;

						case "forbid-edit-sent-document":
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.FORBID_EDIT_SENT_DOCUMENT, value);
							break;

						case "customer-own-prices-only":
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.HAS_CUSTOMER_ONLY_OWN_PRICES, value);
							break;
							
						case "check-photo":
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.CHECK_PHOTO, value);
							break;
						case "calculate-rest":
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.ENABLE_CALCULATE_REST, value);
							break;
						case "set-custom-price":
							setBoolSettingItem(orderDocumentSettings, OrderDocumentSettings.ENABLE_SET_CUSTOM_PRICE, value);
							break;
					}
				}
				break;
			case "document-payment":
				PaymentDocumentSettings paymentDocumentSettings = (PaymentDocumentSettings) LiteErp.getSettings("PAYMENT_DOCUMENT_SETTINGS");
				settingsItem = paymentDocumentSettings;
				for (BasicNameValuePair setting : settings) {
					String key = setting.getName();
					String value = setting.getValue();
					switch (key) {
						case "forbid-edit-saved":
							setBoolSettingItem(paymentDocumentSettings, PaymentDocumentSettings.FORBID_EDIT_SAVED, value);
							break;
						case "forbid-delete-not-sent":
							setBoolSettingItem(paymentDocumentSettings, PaymentDocumentSettings.FORBID_DELETE_NOT_SEND, value);
							break;

						// Same file key as in the order section, but here it sets the payment
						// settings' own item.
						case "forbid-edit-sent-document":
							setBoolSettingItem(paymentDocumentSettings, PaymentDocumentSettings.FORBID_EDIT_SENT_DOCUMENT, value);
							break;
					}
				}
				break;
			default:
				super.setSettings(section, settings);
				settingsItem = null;
				break;
		}
		// One save per section call, after all its pairs are applied, so the changes are stored
		// together.
		if (null != settingsItem) {
			settingsItem.save();
		}
	}

	/**
	 * Parses with Boolean.parseBoolean, so a null value or anything but "true" (ignoring case)
	 * stores false.
	 */
	protected void setBoolSettingItem(BooleanListSettingsBase settings, String settingItemKey, String value) {
		setBoolSettingItem(settings, settingItemKey, Boolean.parseBoolean(value));
	}

	/**
	 * When the key has no item, it logs at error level and leaves the settings unchanged instead
	 * of throwing, so one bad constant does not stop the other pairs.
	 */
	protected void setBoolSettingItem(BooleanListSettingsBase settings, String settingItemKey, boolean value) {
		BoolSettingsItem settingItem = settings.getSettingsItem(settingItemKey);
		if (null == settingItem) {
			logger.error("BoolSettingItem with key {} isn't found in settings {}", settingItemKey, settings);
			return;
		}
		settingItem.setBoolStatus(value);
	}
}
