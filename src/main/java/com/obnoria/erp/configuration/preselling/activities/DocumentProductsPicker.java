package com.obnoria.erp.configuration.preselling.activities;

import android.os.Bundle;

import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.activities.ReferenceActivity;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceState;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.MetadataHelper;

/**
 * Opens the products picker of a document in multi-select mode, in the form the user left it in:
 * the table or its gallery twin, as the state both save under "&lt;identifier&gt;state" says, or
 * on the first use as the products view type of the reference settings says.
 */
final class DocumentProductsPicker {
    /**
     * Request code and mode of the pickers: MultiSelectReference.getDocId requires mode 2.
     */
    static final int REQUEST_CODE = ReferenceActivity.MULTI_SELECT_MODE;

    private static final String EXTRA_VIEW_TYPE = "view_type";

    private DocumentProductsPicker() {
    }

    /**
     * @param tableReferenceName the table form, e.g. "order_products"; it is also the identifier
     *                           both forms keep their state under
     * @param extras             doc_id, doc_table_name, doc_fields and the price extras
     */
    static void start(MetadataBaseActivity activity, String tableReferenceName, Bundle extras) {
        String referenceName = tableReferenceName;
        Object state = LiteErp.getSession().getSerializable(tableReferenceName + MetadataBaseActivity.STATE);
        if (state == null) {
            PreSellingReferencesSettings settings = LiteErp.getSettings("REFERENCE_SETTINGS");
            int viewType = settings.getProductsViewType();
            // 1 (tiles) and 2 (pages) are the gallery forms
            if (viewType == 1 || viewType == 2) {
                referenceName = MyMetadata.getProductsReferenceSibling(tableReferenceName);
                extras.putInt(EXTRA_VIEW_TYPE, viewType);
            }
        } else if (state instanceof ProductsReferenceState
                && ((ProductsReferenceState) state).getViewType() != ProductsMultiselectTableReference.VIEW_TYPE_TABLE) {
            referenceName = MyMetadata.getProductsReferenceSibling(tableReferenceName);
        }
        activity.startActivityForResult(MetadataHelper.getReference(referenceName), REQUEST_CODE, extras);
    }
}
