package com.obnoria.erp.configuration.preselling.activities;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.JournalActivity;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTable;
import com.obnoria.erp.dialogs.FilterTableDialog;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.metadata.Reference;

/**
 * Journal of pre-selling documents. Every pre-selling document is made out to a customer, so the
 * filter dialog offers the customer, picked from the customers reference, as its first field.
 */
public class Journal extends JournalActivity {

    @Override
    public void onFilterDialogInit(FilterTableDialog filterDialog) {
        Reference customers = MetadataHelper.getReference(MyMetadata.REF_CUSTOMERS);
        if (customers != null) {
            filterDialog.addReferenceItem(0, DocumentWithCustomerTable.CUSTOMER_CODE,
                    getString(R.string.filter_client_item), customers.getPresentation(), customers);
        }
    }
}
