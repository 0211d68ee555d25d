/*
 * Document model whose table has customer fields; every new document starts with the session's
 * customer.
 */
package com.obnoria.erp.configuration.preselling.models;

import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTable;
import com.obnoria.erp.configuration.preselling.helpers.DocumentHelper;
import com.obnoria.erp.metadata.Document;
import com.obnoria.erp.models.DocumentModel;

public class DocumentWithCustomerModel extends DocumentModel
{
    public DocumentWithCustomerModel(Document documentMetadata)
    {
        super(documentMetadata);
    }

    @Override
    public DocumentWithCustomerTable getTable()
    {
        return (DocumentWithCustomerTable) super.getTable();
    }

    /**
     * super.newDocument must run first, so that getTable returns the fresh record that
     * setCustomerFromSession fills.
     */
    @Override
    public void newDocument() throws DocumentException
    {
        super.newDocument();
        DocumentHelper.setCustomerFromSession(getTable());
    }
}
