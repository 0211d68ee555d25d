package com.obnoria.erp.metadata;

import com.obnoria.erp.helpers.MetadataHelper;

/**
 * Journal metadata: lists the documents it shows by name; they are resolved through
 * MetadataHelper when asked for.
 */
public class Journal extends MetadataBase {

    private String[] documentNames = new String[0];

    public Journal() {
        super(MetadataType.JOURNAL);
    }

    public String[] getDocumentNames() {
        return documentNames;
    }

    public void setDocumentNames(String[] documentNames) {
        this.documentNames = documentNames == null ? new String[0] : documentNames;
    }

    /**
     * The first listed document, or null when the journal lists none or the name is unknown.
     */
    public Document getFirstDocument() {
        if (documentNames.length == 0) {
            return null;
        }
        return MetadataHelper.getDocument(documentNames[0]);
    }
}
