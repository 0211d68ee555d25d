/*
 * Describes one set of default document form files to install into app storage. It holds the
 * preferences file that tracks them, the key for the installed version, the prefix for per-file
 * hash keys, the version bounds and the file names. pdfForms builds the only preset shown, and
 * DefaultDocumentFormsInstaller reads it through the getters.
 */
package com.obnoria.erp.configuration.preselling.configuration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class DefaultDocumentFormsBundle {
    private final String prefsName;
    private final String versionKey;
    private final String hashKeyPrefix;
    /**
     * An installed version below this is treated as untracked and gets a full reinstall.
     * currentVersion is the version written once an install or update completes.
     */
    private final int firstTrackedVersion;
    private final int currentVersion;
    private final List<String> files;

    DefaultDocumentFormsBundle(String prefsName,
                               String versionKey,
                               String hashKeyPrefix,
                               int firstTrackedVersion,
                               int currentVersion,
                               List<String> files) {
        this.prefsName = prefsName;
        this.versionKey = versionKey;
        this.hashKeyPrefix = hashKeyPrefix;
        this.firstTrackedVersion = firstTrackedVersion;
        this.currentVersion = currentVersion;
        // Wrapped so callers can't add or remove names through getFiles. It is a view, so the list
        // passed in must not be changed afterwards.
        this.files = Collections.unmodifiableList(files);
    }

    static DefaultDocumentFormsBundle pdfForms() {
        return new DefaultDocumentFormsBundle(
                "default_document_forms",
                "pdf_forms_version",
                "pdf_forms_hash_",
                2,
                3,
                Arrays.asList(
                        "pdf_forms.xml",
                        "order_invoice_uk.html",
                        "order_delivery_note_uk.html",
                        "order_invoice_ru.html",
                        "order_delivery_note_ru.html",
                        "order_invoice_en.html",
                        "order_delivery_note_en.html"
                ));
    }

    String getPrefsName() {
        return prefsName;
    }

    String getVersionKey() {
        return versionKey;
    }

    String getHashKeyPrefix() {
        return hashKeyPrefix;
    }

    int getFirstTrackedVersion() {
        return firstTrackedVersion;
    }

    int getCurrentVersion() {
        return currentVersion;
    }

    List<String> getFiles() {
        return files;
    }
}
