/*
 * Checks a parsed MetadataManager for consistency and logs every problem found rather than
 * stopping at the first. References, documents and journals are checked in turn. Each entry's
 * classes must extend the expected base classes, and every name it points at must exist in the
 * same manager. validate stores the manager in a field that the three private passes read, so one
 * instance should not serve overlapping calls.
 */
package com.obnoria.erp.metadata;

import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.activities.GalleryReferenceActivity;
import com.obnoria.erp.activities.JournalActivity;
import com.obnoria.erp.activities.ReferenceActivity;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.managers.MetadataManager;
import com.obnoria.erp.models.DocumentModel;
import com.obnoria.erp.models.JournalModel;
import com.obnoria.erp.models.ReferenceModel;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataValidator {

    private static final Logger logger = LoggerFactory.getLogger(MetadataValidator.class);

    private MetadataManager metadata;


    /**
     * Uses & instead of && so all three passes run and log their errors even after one fails; the
     * result is true only if every pass returns true.
     */
    public boolean validate(MetadataManager metadata) {
        this.metadata = metadata;
        return validateReferences()
                & validateDocuments()
                & validateJournals();
    }

    private boolean validateReferences() {
        boolean isMetadataValid = true;
        Collection<Reference> references = metadata.getReferences().values();
        for (Reference ref : references) {
            // Both class checks run, again with &, so a bad model class does not hide a bad
            // activity class; the activity may extend either of the two reference activity bases.
            isMetadataValid &=
                    checkClassHierarchy(ref.getModelClass(), ReferenceModel.class)
                            & checkClassHierarchy(ref.getActivityClass(), ReferenceActivity.class, GalleryReferenceActivity.class);
            Class<? extends EmptyTable> tableClass = ref.getTableClass();
            // A reference needs either a table class extending ReferenceTable or a table name that
            // getTableName returns non-empty; with neither, it is invalid.
            if (tableClass != null) {
                isMetadataValid &= checkClassHierarchy(tableClass, ReferenceTable.class);
            } else if (ref.getTableName() == null || "".equals(ref.getTableName())) {
                logger.error("Table class and table name are not set. One of them should be set.");
                isMetadataValid = false;
            }

            String parentReferenceName = ref.getParentReferenceName();
            // A null parent name means no parent; a non-null one must be a key in the reference
            // map.
            if (parentReferenceName != null && metadata.getReferences().get(parentReferenceName) == null) {
                logger.error("Parent reference '{}' isn't found in metadata", ref.getParentReferenceName());
                isMetadataValid = false;
            }
        }
        return isMetadataValid;
    }

    private boolean validateDocuments() {
        boolean isMetadataValid = true;
        Collection<Document> documents = metadata.getDocuments().values();
        for (Document doc : documents) {
            // Documents have no table-name fallback, so an unset table class fails here.
            isMetadataValid &=
                    checkClassHierarchy(doc.getModelClass(), DocumentModel.class)
                            & checkClassHierarchy(doc.getActivityClass(), DocumentActivity.class)
                            & checkClassHierarchy(doc.getTableClass(), DocumentTable.class);
            // The name lists stay null when the document had no such child elements, hence the
            // null checks.
            if (doc.getBaseDocuments() != null) {
                for (String baseDocumentName : doc.getBaseDocuments()) {
                    if (metadata.getDocuments().get(baseDocumentName) == null) {
                        logger.error("Base document '{}' for document '{}' isn't found in metadata", baseDocumentName, doc.getName());
                        isMetadataValid = false;
                    }
                }
            }

            if (doc.getInheritDocuments() != null) {
                for (String inheritDocument : doc.getInheritDocuments()) {
                    if (metadata.getDocuments().get(inheritDocument) == null) {
                        logger.error("Inherit document '{}' for document '{}' isn't found in metadata", inheritDocument, doc.getName());
                        isMetadataValid = false;
                    }
                }
            }
        }
        return isMetadataValid;
    }

    private boolean validateJournals() {
        boolean isMetadataValid = true;
        Collection<Journal> journals = metadata.getJournals().values();
        for (Journal jour : journals) {
            isMetadataValid &=
                    checkClassHierarchy(jour.getModelClass(), JournalModel.class)
                            & checkClassHierarchy(jour.getActivityClass(), JournalActivity.class);
            // Journal document names come from a comma split without trimming, so each piece,
            // spaces included, must match a document key exactly.
            for (String documentName: jour.getDocumentNames()) {
                if (metadata.getDocuments().get(documentName) == null) {
                    logger.error("Document '{}' for journal '{}' isn't found in metadata", documentName, jour.getName());
                    isMetadataValid = false;
                }
            }
        }
        return isMetadataValid;
    }

    /**
     * Returns true when derived is non-null and equals, extends or implements at least one of the
     * bases; otherwise it logs one error naming derived and all bases. A null derived always
     * fails, so an unset class counts as an error.
     */
    private boolean checkClassHierarchy(Class<?> derived, Class<?>... bases) {
        boolean result = false;
        for (Class<?> base : bases) {
            if (derived != null && base.isAssignableFrom(derived)) {
                result = true;
            }
        }
        if (!result) {
            logger.error("Class {} should be assignable from {}", derived == null ? null : derived.getName(), Arrays.toString(bases));
        }
        return result;
    }

}
