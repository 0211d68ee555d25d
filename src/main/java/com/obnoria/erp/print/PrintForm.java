/*
 * Immutable record of one print form: the document it belongs to, its template file under the
 * app's files directory and the text shown to the user.
 */
package com.obnoria.erp.print;

import java.io.File;

public class PrintForm {

    private final String document;

    private final File file;

    private final String presentation;

    public PrintForm(String document, File file, String presentation) {
        this.document = document;
        this.file = file;
        this.presentation = presentation;
    }

    public String getDocument() {
        return document;
    }

    public File getFile() {
        return file;
    }

    public String getPresentation() {
        return presentation;
    }
}
