package com.obnoria.erp.print;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obnoria.erp.activities.DocumentActivity;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.liteerp.R;

import java.io.File;

/**
 * Sends the PDF to an app chosen by the user (mail, messenger...), through the app's FileProvider
 * authority.
 */
class FileShareLauncher implements PdfFileLauncher {
  @Override
  public void launch(DocumentActivity activity, File file) {
    try {
      Uri uri = FileProvider.getUriForFile(
          activity,
          activity.getPackageName() + ".provider",
          file);

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("application/pdf");
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // The ClipData carries the URI along with the read grant when the chooser forwards the
      // intent.
      intent.setClipData(ClipData.newRawUri("", uri));
      activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
    } catch (Exception e) {
      AlertHelper.simpleAlert(
          activity,
          R.string.failed_to_share_pdf,
          null,
          e.getLocalizedMessage()).show();
    }
  }
}
