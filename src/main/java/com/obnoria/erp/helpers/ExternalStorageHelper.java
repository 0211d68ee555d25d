/*
 * Places files from the app's raw resources into named directories under external storage.
 * downloadFileFromRawFolder resolves a raw resource by name, makes the target folder with
 * createFolderIfMissed and copies the bytes into a new file there. getPath picks the base
 * directory that both of the other methods depend on.
 */
package com.obnoria.erp.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExternalStorageHelper {
  public static final int BUFFER_SIZE = 1024;

  public static void downloadFileFromRawFolder(Context context, String rawFileName, String dirName,
      String outFileName) {
    try {
      int resourceId =
          context.getResources().getIdentifier(rawFileName, "raw", context.getPackageName());
      InputStream raw = context.getResources().openRawResource(resourceId);
      FileOutputStream out = null;
      byte[] buffer = new byte[BUFFER_SIZE];
      try {
        File dir = createFolderIfMissed(context, dirName);
        File outFile = new File(dir, outFileName);
        out = new FileOutputStream(outFile);
        int count;
        // Copying ends when read returns 0 or -1.
        while ((count = raw.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      } finally {
        raw.close();
        if (out != null) {
          out.close();
        }
      }
    } catch (IOException e) {
      // Any IOException from opening, reading or writing becomes an IllegalStateException naming
      // the source and target.
      throw new IllegalStateException(
          "Failed to copy resource " + rawFileName + " to " + dirName + "/" + outFileName);
    }
  }

  public static File createFolderIfMissed(Context context, String dirName) {
    String path = getPath(context, dirName);
    File dir = new File(path);
    // mkdirs also creates missing parents; the exception is thrown only if the directory is absent
    // and cannot be made.
    if (!dir.exists() && !dir.mkdirs()) {
      throw new IllegalStateException("Failed to create directory: " + path);
    }
    return dir;
  }

  public static String getPath(Context context, String dirName) {
    // getExternalFilesDir returns null when external storage is unavailable, so the path is then
    // built by hand under the public storage root.
    File externalDirectory = context.getExternalFilesDir(null);
    if (externalDirectory != null) {
      return externalDirectory.getAbsolutePath() + "/" + dirName;
    } else {
      return Environment.getExternalStorageDirectory() + "/Android/data/com.obnoria.erp/files/"
          + dirName;
    }
  }
}
