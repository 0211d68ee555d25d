/*
 * Immutable description of one output form: its document, template file, presentation text,
 * optional language and output type, as built by DocumentFormsCatalog from the forms file.
 */
package com.obnoria.erp.print;

import java.io.File;

public class DocumentFormDefinition {
  private final String document;
  private final File file;
  private final String presentation;
  /**
   * Null or blank marks a form usable for any language.
   */
  private final String language;
  private final DocumentOutputType outputType;

  public DocumentFormDefinition(
      String document,
      File file,
      String presentation,
      String language,
      DocumentOutputType outputType) {
    this.document = document;
    this.file = file;
    this.presentation = presentation;
    this.language = language;
    this.outputType = outputType;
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

  public String getLanguage() {
    return language;
  }

  public DocumentOutputType getOutputType() {
    return outputType;
  }
}
