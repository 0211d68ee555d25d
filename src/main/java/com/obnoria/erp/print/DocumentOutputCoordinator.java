/*
 * Single entry point for document output. One eagerly created instance owns the forms catalog, a
 * print action, and two PDF actions that differ only in what happens to the finished file: sharing
 * or previewing. Each output call packs its arguments into a DocumentOutputRequest and hands it to
 * the matching action; printing passes no document number.
 */
package com.obnoria.erp.print;

import com.obnoria.erp.activities.DocumentActivity;

import java.util.List;
import java.util.Locale;

public class DocumentOutputCoordinator {
  private static final DocumentOutputCoordinator instance = new DocumentOutputCoordinator();

  private final DocumentFormsCatalog formsCatalog;
  private final PrintDocumentAction printDocumentAction;
  /**
   * Both PDF actions use one static background executor, so share and preview jobs run one after
   * another.
   */
  private final PdfDocumentAction sharePdfDocumentAction;
  private final PdfDocumentAction previewPdfDocumentAction;

  public static DocumentOutputCoordinator getInstance() {
    return instance;
  }

  private DocumentOutputCoordinator() {
    formsCatalog = new DocumentFormsCatalog();
    printDocumentAction = new PrintDocumentAction();
    sharePdfDocumentAction = new PdfDocumentAction(new FileShareLauncher());
    previewPdfDocumentAction = new PdfDocumentAction(new FilePreviewLauncher());
  }

  /**
   * Pure pass-through; the caller picks PRINT or PDF_SHARE forms.
   */
  public List<DocumentFormDefinition> getForms(
      String document, Locale locale, DocumentOutputType outputType) {
    return formsCatalog.getForms(document, locale, outputType);
  }

  public void print(
      DocumentActivity activity, DocumentFormDefinition form, DocumentChunk documentChunk) {
    printDocumentAction.execute(new DocumentOutputRequest(activity, form, documentChunk, null));
  }

  public void sharePdf(
      DocumentActivity activity,
      DocumentFormDefinition form,
      DocumentChunk documentChunk,
      String documentNo) {
    sharePdfDocumentAction.execute(new DocumentOutputRequest(activity, form, documentChunk, documentNo));
  }

  public void previewPdf(
      DocumentActivity activity,
      DocumentFormDefinition form,
      DocumentChunk documentChunk,
      String documentNo) {
    previewPdfDocumentAction.execute(new DocumentOutputRequest(activity, form, documentChunk, documentNo));
  }
}
