/*
 * Turns a form and its tags into a PDF file and hands it to a launcher. A progress dialog is shown
 * first, then the file path is chosen and the template rendered on a background thread. PDF
 * generation itself starts back on the UI thread, and its callbacks dismiss the dialog and either
 * launch the file or show an alert. Old files in the cache folder are purged each time a path is
 * chosen.
 */
package com.obnoria.erp.print;

import android.text.TextUtils;

import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PdfDocumentAction {
  private static final Logger logger = LoggerFactory.getLogger(PdfDocumentAction.class);
  /**
   * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
   */
  private static final long CACHE_TTL_MS = 7L * 24 * 60 * 60 * 1000;
  /**
   * Static, so every instance queues onto one thread and PDF jobs never run in parallel.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  private final ChunkTemplateRenderer renderer;
  private final PdfGenerator pdfGenerator;
  private final PdfFileLauncher fileLauncher;

  PdfDocumentAction(PdfFileLauncher fileLauncher) {
    renderer = new ChunkTemplateRenderer();
    pdfGenerator = new PdfGenerator();
    this.fileLauncher = fileLauncher;
  }

  public void execute(DocumentOutputRequest request) {
    MyProgressDialog progressDialog = new MyProgressDialog(
        request.getActivity(),
        R.string.generating_pdf);
    progressDialog.show();

    EXECUTOR.execute(() -> {
      try {
        File pdfFile = createPdfFile(request);
        String htmlContent = renderer.render(
            request.getActivity(),
            request.getForm(),
            request.getDocumentChunk());

        request.getActivity().runOnUiThread(() ->
            pdfGenerator.generate(
                request.getActivity(),
                htmlContent,
                pdfFile,
                new PdfGenerator.Listener() {
                  @Override
                  public void onSuccess(File output) {
                    progressDialog.dismiss();
                    fileLauncher.launch(request.getActivity(), output);
                  }

                  @Override
                  public void onError(String error) {
                    progressDialog.dismiss();
                    // An alert cannot be shown on an activity that is finishing or destroyed, so
                    // the error is then dropped.
                    if (!request.getActivity().isFinishing() && !request.getActivity().isDestroyed()) {
                      AlertHelper.simpleAlert(
                          request.getActivity(),
                          R.string.failed_to_generate_pdf,
                          null,
                          error).show();
                    }
                  }
                }));
      } catch (Exception e) {
        // Any failure before generation starts, such as creating the folder or rendering, lands
        // here; the dialog is still dismissed on the UI thread.
        logger.error("Failed to prepare PDF", e);
        request.getActivity().runOnUiThread(() -> {
          progressDialog.dismiss();
          if (!request.getActivity().isFinishing() && !request.getActivity().isDestroyed()) {
            AlertHelper.simpleAlert(
                request.getActivity(),
                R.string.failed_to_generate_pdf,
                null,
                e.getLocalizedMessage()).show();
          }
        });
      }
    });
  }

  private File createPdfFile(DocumentOutputRequest request) throws IOException {
    File dir = new File(request.getActivity().getCacheDir(), "shared-pdf");
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IOException("Failed to create directory: " + dir.getAbsolutePath());
    }

    cleanupExpiredFiles(dir);

    // The name is the document, an optional sanitized number, then the current time in seconds as
    // hex, e.g. Invoice_A_12_3_ff.pdf for number "A/12 3" at second 255.
    StringBuilder fileNameBuilder = new StringBuilder(request.getForm().getDocument());
    if (!TextUtils.isEmpty(request.getDocumentNumber())) {
      fileNameBuilder.append('_').append(sanitizeFileNamePart(request.getDocumentNumber()));
    }
    fileNameBuilder
        .append('_')
        .append(Long.toHexString(System.currentTimeMillis() / 1000))
        .append(".pdf");

    return new File(dir, fileNameBuilder.toString());
  }

  private String sanitizeFileNamePart(String value) {
    // Each run of characters other than letters, decimal digits, dot, underscore or hyphen becomes
    // one underscore.
    return value.replaceAll("[^\\p{L}\\p{Nd}._-]+", "_");
  }

  private void cleanupExpiredFiles(File dir) {
    File[] files = dir.listFiles();
    if (files == null || files.length == 0) {
      return;
    }

    // Regular files last modified more than a week ago are deleted; folders are skipped, and
    // failed deletes are only logged.
    long expirationTime = System.currentTimeMillis() - CACHE_TTL_MS;
    for (File file : files) {
      if (!file.isFile()) {
        continue;
      }

      if (file.lastModified() >= expirationTime) {
        continue;
      }

      if (!file.delete()) {
        logger.warn("Failed to delete expired shared PDF cache file {}", file.getAbsolutePath());
      }
    }
  }
}
