/*
 * Defines three admin-only switches for payment documents: forbidding edits of saved documents,
 * deletion of unsent ones, and edits of sent ones. Each defaults to off. The getters read the
 * merged map through the base class and answer false for a missing key.
 */
package com.obnoria.erp.configuration.preselling.settings;

import com.obnoria.erp.R;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.util.HashMap;
import java.util.Map;

public class PaymentDocumentSettings extends BooleanListSettingsBase {
    private static final long serialVersionUID = 1L;

    /**
     * These strings are the keys under which values are stored and merged. Renaming one leaves the
     * old stored value behind, while the new key starts off.
     */
    protected static String FORBID_EDIT_SAVED = "FORBID_EDIT_SAVED";
    protected static String FORBID_DELETE_NOT_SEND = "FORBID_DELETE_NOT_SEND";
    protected static String FORBID_EDIT_SENT_DOCUMENT = "FORBID_EDIT_SENT_DOCUMENT";

    protected Map<String, BoolSettingsItem> settings;

    public int getSettingsTitle() {
        return R.string.payment_document_settings_title;
    }


    @Override
    protected Map<String, BoolSettingsItem> getAllSettingsScope() {
        Map<String, BoolSettingsItem> settings = new HashMap<>();
        settings.put(FORBID_EDIT_SAVED, new BoolSettingsItem(false, R.string.forbid_change_saved_document));
        settings.put(FORBID_DELETE_NOT_SEND, new BoolSettingsItem(false, R.string.forbid_delete_not_sended_documents));
        settings.put(FORBID_EDIT_SENT_DOCUMENT, new BoolSettingsItem(false, R.string.forbid_edit_sent_document));
        return settings;
    }


    public boolean isForbidEditSaved() {
        return getSettingsValue(FORBID_EDIT_SAVED, false);
    }

    public boolean isForbidDeleteNotSend() {
        return getSettingsValue(FORBID_DELETE_NOT_SEND, false);
    }

    public boolean isForbidEditSentDocument() {
        return getSettingsValue(FORBID_EDIT_SENT_DOCUMENT, false);
    }

    @Override
    public boolean isAdminSettings() {
        return true;
    }

}
