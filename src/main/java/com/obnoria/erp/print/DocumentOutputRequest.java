/*
 * Immutable bundle of everything one output job needs: the activity for UI and files, the form,
 * the filled tags and a document number.
 */
package com.obnoria.erp.print;

import com.obnoria.erp.activities.DocumentActivity;

public class DocumentOutputRequest {
  private final DocumentActivity activity;
  private final DocumentFormDefinition form;
  private final DocumentChunk documentChunk;
  /**
   * Null for printing; the PDF actions add it, sanitized, to the file name.
   */
  private final String documentNumber;

  public DocumentOutputRequest(
      DocumentActivity activity,
      DocumentFormDefinition form,
      DocumentChunk documentChunk,
      String documentNumber) {
    this.activity = activity;
    this.form = form;
    this.documentChunk = documentChunk;
    this.documentNumber = documentNumber;
  }

  public DocumentActivity getActivity() {
    return activity;
  }

  public DocumentFormDefinition getForm() {
    return form;
  }

  public DocumentChunk getDocumentChunk() {
    return documentChunk;
  }

  public String getDocumentNumber() {
    return documentNumber;
  }
}
