/*
 * Looks up documents, references and journals by name in the maps held by the metadata manager
 * reached through LiteErp, and finds a journal from the one document it covers. Each call reads
 * the manager's maps afresh.
 */
package com.obnoria.erp.helpers;

import com.obnoria.erp.metadata.Document;
import com.obnoria.erp.metadata.Journal;
import com.obnoria.erp.metadata.Reference;

import java.util.Collection;
import java.util.Map;

public class MetadataHelper {

    public static Journal getJournalByDocName(String documentName) {
        if(documentName == null)
            throw new IllegalArgumentException("documentName can't be null");
        Collection<Journal> journals = LiteErp.getMetadataManager().getJournals().values();
        for(Journal journal : journals) {
            // A journal matches only when it lists exactly one document name. A journal that lists
            // this name among others is skipped, and null is returned when no journal matches.
            if(journal.getDocumentNames().length == 1 && documentName.equals(journal.getDocumentNames()[0]))
                return journal;
        }
        return null;
    }
    public static Document getDocument(String name){
        Map<String, Document> documentMap =  LiteErp.getMetadataManager().getDocuments();
        return documentMap.get(name);
    }
    public static Reference getReference(String name){
        Map<String, Reference> referenceMap =  LiteErp.getMetadataManager().getReferences();
        return referenceMap.get(name);
    }
    public static Journal getJournal(String name){
        Map<String, Journal> journalMap =  LiteErp.getMetadataManager().getJournals();
        return journalMap.get(name);
    }
}
