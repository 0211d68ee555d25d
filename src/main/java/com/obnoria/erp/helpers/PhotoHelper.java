/*
 * Has the device camera write a full-size JPEG into a new file under the app's external files
 * directory. dispatchTakePictureIntent first checks that some app handles image capture. It then
 * builds the file path and shares it through the FileProvider authority formed from the package
 * name plus ".provider". Finally it starts the camera for a result under the caller's request
 * code.
 */
package com.obnoria.erp.helpers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PhotoHelper {

    public static void dispatchTakePictureIntent(Activity activity, int requestCode, String directoryName, String filePrefix)
            throws IOException, InstantiationException {
        // Fails early with InstantiationException when no activity resolves ACTION_IMAGE_CAPTURE,
        // so callers can tell this apart from an IOException raised while preparing the file.
        if(!PhotoHelper.isIntentAvailable(activity, MediaStore.ACTION_IMAGE_CAPTURE)) {
            throw new InstantiationException("Intent for taking picture isn't available");
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Create the File where the photo should go
        File photoFile = createImageFile(activity, directoryName, filePrefix);
        Uri imageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Putting the URI in ClipData as well as EXTRA_OUTPUT lets the write-permission flag reach
        // the camera app that receives it.
        takePictureIntent.setClipData(ClipData.newRawUri("", imageUri)); // set image uri for camera app

        activity.startActivityForResult(takePictureIntent, requestCode);
    }

    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    private static File createImageFile(Context context, String directoryName, String filePrefix) throws IOException {
        String dirPath;
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            throw new IOException("External storage is not mounted READ/WRITE.");
        }
        File directory = new File(context.getExternalFilesDir(null), directoryName);
        // mkdirs returns false when the directory already exists, so failure is reported only if
        // the directory is still missing.
        if (!directory.mkdirs()) {
            if (!directory.exists()) {
                throw new IOException("Failed to create directory: " + directory.getAbsolutePath());
            }
        }
        dirPath = directory.getAbsolutePath();

        // The name is the prefix, then the local time to the second in yyyyMMdd_HHmmss form, then
        // ".jpeg". Two captures in the same second get the same name. Only a path is built here;
        // no file is created on disk.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = filePrefix + timeStamp + ".jpeg";
        return new File(dirPath, imageFileName);
    }
}
