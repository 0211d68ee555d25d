/*
 * Metadata entry for a document type: its table class, a prefix string and two lists of document
 * names, base documents and inherit documents. The lists hold names only. getBaseDocument and
 * getInheritDocument turn an index into a Document by asking MetadataHelper at call time, so a
 * name that was never registered is caught only there or by MetadataValidator.
 */
package com.obnoria.erp.metadata;

import com.obnoria.erp.helpers.MetadataHelper;

import java.util.ArrayList;
import java.util.List;

public class Document extends MetadataWithTable {

    /**
     * Created on the first add, so it stays null for a document with no base documents, and
     * callers of getBaseDocuments must handle null.
     */
    private List<String> baseDocuments;
    private List<String> inheritDocuments;
    private String prefix;


    public Document() {
        super(MetadataType.DOCUMENT);
    }

    public void addBaseDocument(String baseDocumentName) {
        if (baseDocuments == null) {
            baseDocuments = new ArrayList<>();
        }
        baseDocuments.add(baseDocumentName);
    }

    public void addInheritDocument(String inheritDocumentName) {
        if (inheritDocuments == null) {
            inheritDocuments = new ArrayList<>();
        }
        inheritDocuments.add(inheritDocumentName);
    }

    public List<String> getBaseDocuments() {
        return baseDocuments;
    }

    public int getBaseDocumentsCount() {
        if (baseDocuments == null) {
            return 0;
        }
        return baseDocuments.size();
    }

    public List<String> getInheritDocuments() {
        return inheritDocuments;
    }

    /**
     * Throws NullPointerException when no base document was ever added, and the list's
     * IndexOutOfBoundsException for an index outside the list.
     */
    public Document getBaseDocument(int index) {
        if (baseDocuments == null) {
            throw new NullPointerException("No base documents are initialized for " + getName());
        }
        return MetadataHelper.getDocument(baseDocuments.get(index));
    }

    public Document getInheritDocument(int index) {
        if (inheritDocuments == null) {
            throw new NullPointerException("No inherit documents are initialized for " + getName());
        }
        return MetadataHelper.getDocument(inheritDocuments.get(index));

    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
