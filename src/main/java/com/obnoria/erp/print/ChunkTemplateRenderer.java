/*
 * Renders a document's tags through a Chunk template file into a string. Each call builds a fresh
 * Theme over MyAndroidTemplates with four filters registered. It adds EscpTemplate as a protocol
 * only for PRINT forms, then loads the template named by the form's file and fills it with the
 * DocumentChunk tags.
 */
package com.obnoria.erp.print;

import android.content.Context;

import com.obnoria.erp.liteerp.R;
import com.obnoria.print.chunk.DecimalFilter;
import com.obnoria.print.chunk.EscpTemplate;
import com.obnoria.print.chunk.LeftFilter;
import com.obnoria.print.chunk.MyAndroidTemplates;
import com.obnoria.print.chunk.NumberFilter;
import com.obnoria.print.chunk.PoCalcFilter;
import com.x5.template.Chunk;
import com.x5.template.Theme;

import java.io.IOException;

class ChunkTemplateRenderer {
  public String render(
      Context context, DocumentFormDefinition form, DocumentChunk documentChunk)
      throws IOException {
    MyAndroidTemplates templates = new MyAndroidTemplates(context);
    Theme theme = new Theme(templates);
    theme.registerFilter(new LeftFilter());
    theme.registerFilter(new DecimalFilter());
    theme.registerFilter(new NumberFilter());
    theme.registerFilter(new PoCalcFilter());

    if (form.getOutputType() == DocumentOutputType.PRINT) {
      theme.addProtocol(new EscpTemplate());
    }

    // The name is split at the last dot into template name and extension, e.g. "order.v2.html"
    // gives "order.v2" and "html"; a name with no dot fails with a localized IOException.
    String fileName = form.getFile().getName();
    int indexOfDot = fileName.lastIndexOf(".");
    if (indexOfDot < 0) {
      throw new IOException(
          context.getString(
              form.getOutputType() == DocumentOutputType.PRINT
                  ? R.string.no_print_file_extension
                  : R.string.no_pdf_file_extension));
    }
    String name = fileName.substring(0, indexOfDot);
    String ext = fileName.substring(indexOfDot + 1);
    Chunk templateChunk = theme.makeChunk(name, ext);
    templateChunk.putAll(documentChunk.getTags());
    return templateChunk.toString();
  }
}
