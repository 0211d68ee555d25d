/*
 * Defines admin-only boolean switches for order documents, covering rest calculation, custom
 * prices, pack input, customer-only prices, expired debt, photo checks, route-only orders and
 * edits of sent documents. getAllSettingsScope lists all eight switches, each defaulting to off.
 * The base class merges them with stored values and shows them as check boxes. The typed getters
 * read the merged map and answer false when a key is missing. Under a LITE license the photo check
 * is hidden from the dialog.
 */
package com.obnoria.erp.configuration.preselling.settings;

import com.obnoria.erp.R;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderDocumentSettings extends BooleanListSettingsBase {
    private static final long serialVersionUID = 1L;

    // preSelling
    public static String ENABLE_CALCULATE_REST = "ENABLE_CACLULATE_REST";
    /**
     * These string values are the keys under which values are stored and merged. Changing one
     * leaves a value stored under the old key in the map, while the new key starts from its
     * default.
     */
    public static String ENABLE_SET_CUSTOM_PRICE = "ENABLE_SET_CUSTOM_PRICE";
    public static String INPUT_PRODUCTS_IN_PACK = "INPUT_PRODUCTS_IN_PACK";
    public static String HAS_CUSTOMER_ONLY_OWN_PRICES = "HAS_CUSTOMER_ONLY_OWN_PRICES";
    static String FORBID_NEW_WITH_EXPIRED_DEBT = "FORBID_NEW_WITH_EXPIRED_DEBT";
    static String CHECK_PHOTO = "CHECK_PHOTO";
    static String CREATE_ORDER_ONLY_FROM_ROUTE = "CREATE_ORDER_ONLY_FROM_ROUTE";
    static String FORBID_EDIT_SENT_DOCUMENT = "FORBID_EDIT_SENT_DOCUMENT";

    @Override
    public int getSettingsTitle() {
        return R.string.order_document_settings_title;
    }

    @Override
    protected Map<String, BoolSettingsItem> getAllSettingsScope() {
        Map<String, BoolSettingsItem> settings = new HashMap<>();

        // preSelling
        settings.put(ENABLE_CALCULATE_REST, new BoolSettingsItem(false, R.string.perform_rest_calculation));
        settings.put(ENABLE_SET_CUSTOM_PRICE, new BoolSettingsItem(false, R.string.allow_price_change));
        settings.put(INPUT_PRODUCTS_IN_PACK, new BoolSettingsItem(false, R.string.pickup_in_package));
        settings.put(HAS_CUSTOMER_ONLY_OWN_PRICES, new BoolSettingsItem(false, R.string.hard_price_link_to_customer));
        settings.put(FORBID_NEW_WITH_EXPIRED_DEBT, new BoolSettingsItem(false, R.string.disallow_select_customer_with_expired_debt));
        settings.put(CHECK_PHOTO, new BoolSettingsItem(false, R.string.check_photo_taking));
        settings.put(CREATE_ORDER_ONLY_FROM_ROUTE, new BoolSettingsItem(false, R.string.create_order_only_by_route));
        settings.put(FORBID_EDIT_SENT_DOCUMENT, new BoolSettingsItem(false, R.string.forbid_edit_sent_document));
        return settings;
    }

    @Override
    protected List<String> getSortedKeys() {
        List<String> keys = super.getSortedKeys();

        License license = LiteErp.getEnvironment().getLicense();
        if (license != null) {
            // Only the check box is removed; a CHECK_PHOTO value already in the map stays there,
            // and isCheckPhoto still returns it. Without a license, every key is shown.
            if (license.getType() == LicenseType.LITE) {
                // disallow use settings check_photo for lite version
                keys.remove(CHECK_PHOTO);
            }
        }

        return keys;
    }

    public boolean isForbidNewWithExpiredDebt() {
        // Like the other getters, this answers false when the key has no item.
        return getSettingsValue(FORBID_NEW_WITH_EXPIRED_DEBT, false);
    }

    public boolean isCheckPhoto() {
        return getSettingsValue(CHECK_PHOTO, false);
    }

    public boolean isCreateOrderOnlyFromRoute() {
        return getSettingsValue(CREATE_ORDER_ONLY_FROM_ROUTE, false);
    }


    public boolean isForbidEditSentDocument() {
        return getSettingsValue(FORBID_EDIT_SENT_DOCUMENT, false);
    }

    @Override
    public boolean isAdminSettings() {
        // Marks these settings as admin settings, whereas InfoSettings returns false.
        return true;
    }
}
