/*
 * Hands a finished PDF file to the user within one activity.
 */
package com.obnoria.erp.print;

import com.obnoria.erp.activities.DocumentActivity;

import java.io.File;

interface PdfFileLauncher {
  void launch(DocumentActivity activity, File file);
}
