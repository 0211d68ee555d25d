/*
 * Finds the forms for one document and output type. Each call reparses that type's config file,
 * keeps forms whose document equals the requested one, then narrows them by language. A parse
 * failure is logged, shown as a long toast and turned into an empty list, so callers simply see no
 * forms.
 */
package com.obnoria.erp.print;

import android.content.Context;
import android.widget.Toast;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DocumentFormsCatalog {
  private static final Logger logger = LoggerFactory.getLogger(DocumentFormsCatalog.class);

  public List<DocumentFormDefinition> getForms(
      String document, Locale locale, DocumentOutputType outputType) {
    List<DocumentFormDefinition> forms = new ArrayList<>();

    for (DocumentFormDefinition form : loadForms(outputType)) {
      // The requested document must not be null; forms whose document is null never match.
      if (document.equals(form.getDocument())) {
        forms.add(form);
      }
    }

    return filterByLocale(forms, locale);
  }

  private List<DocumentFormDefinition> loadForms(DocumentOutputType outputType) {
    Context context = LiteErp.getAppContext();
    try {
      return DocumentFormsParser.parseForms(
          context,
          getConfigFileName(outputType),
          (document, file, presentation, language) ->
              new DocumentFormDefinition(
                  document, file, presentation, language, outputType));
    } catch (Exception e) {
      logger.error("Failed to parse {} forms file", outputType, e);
      Toast.makeText(
              context,
              context.getString(getLoadErrorString(outputType), e.getMessage()),
              Toast.LENGTH_LONG)
          .show();
      return Collections.emptyList();
    }
  }

  private String getConfigFileName(DocumentOutputType outputType) {
    switch (outputType) {
      case PRINT:
        return "print_forms.xml";
      case PDF_SHARE:
        return "pdf_forms.xml";
      default:
        // Reached only by an enum constant not listed above.
        throw new IncompatibleClassChangeError();
    }
  }

  private int getLoadErrorString(DocumentOutputType outputType) {
    switch (outputType) {
      case PRINT:
        return R.string.failed_to_get_print_forms;
      case PDF_SHARE:
        return R.string.failed_to_get_pdf_forms;
      default:
        throw new IncompatibleClassChangeError();
    }
  }

  private List<DocumentFormDefinition> filterByLocale(
      List<DocumentFormDefinition> forms, Locale locale) {
    if (forms.isEmpty() || locale == null) {
      return forms;
    }

    String language = locale.getLanguage();
    List<DocumentFormDefinition> sameLanguage = new ArrayList<>();
    List<DocumentFormDefinition> languageIndependent = new ArrayList<>();

    for (DocumentFormDefinition form : forms) {
      // Matching compares only the language code, ignoring case, and forms for other languages are
      // dropped here.
      if (form.getLanguage() == null || form.getLanguage().trim().isEmpty()) {
        languageIndependent.add(form);
      } else if (language.equalsIgnoreCase(form.getLanguage())) {
        sameLanguage.add(form);
      }
    }

    // Exact language wins, then language-independent forms, then everything: e.g. for German,
    // forms tagged de, blank and en give just de; blank and en give blank; only en gives all
    // forms.
    return !sameLanguage.isEmpty()
        ? sameLanguage
        : !languageIndependent.isEmpty() ? languageIndependent : forms;
  }
}
