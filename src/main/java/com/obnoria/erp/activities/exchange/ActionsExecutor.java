/*
 * Makes a PNG thumbnail of an image file that an exchange has already saved. The exchange listener
 * passes the action name to executeAction, which reads the row height from the product image
 * settings and hands the saved file path to createThumbnail. The thumbnail is written next to the
 * source file, under the same name with the extension replaced by the thumbnail suffix.
 */
package com.obnoria.erp.activities.exchange;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.settings.ReferenceImageSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionsExecutor {

    private static final Logger logger = LoggerFactory.getLogger(ActionsExecutor.class);

    private static final String CREATE_THUMBNAIL = "createThumbnail";

    /**
     * Only the thumbnail action is handled; any other action, and an IOException, both return
     * null. The argument parameter is not read.
     */
    public static Object executeAction(ResultGet get, String action, String argument) {
        Object result = null;
        if (CREATE_THUMBNAIL.equals(action)) {
            final ReferenceImageSettings thumbSettings = (ReferenceImageSettings) LiteErp.getSettings("PRODUCT_IMAGES_SETTINGS");
            try {
                // The boolean from createThumbnail is boxed into the Object result. It is false
                // when the file could not be decoded.
                result = createThumbnail(get.getSavedFilePath(), thumbSettings.getRowMinHeight());
            } catch (IOException e) {
                logger.error("Failed to create thumbnail", e);
            }
        }
        return result;
    }

    public static boolean  createThumbnail(final String imagePath, final int height) throws IOException {
        final Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        if (bitmap == null) {
            logger.error("Failed to decode bitmap from file {}", imagePath );
            return false;
        }
        // The scale keeps the aspect ratio: a 400x200 image with height 100 gives scale 0.5 and a
        // 200x100 thumbnail.
        double scale = (double)height / bitmap.getHeight();
        final Bitmap thumb = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), height, false);
        int pos = imagePath.lastIndexOf('.');
        // Drops the extension so "a.jpg" becomes "a" plus the suffix. A file name with no dot keeps
        // the whole path.
        String path = pos > imagePath.lastIndexOf(File.separatorChar) ? imagePath.substring(0, pos) : imagePath;
        path += ReferenceImageSettings.THUMBNAIL_SUFFIX;
        final FileOutputStream out = new FileOutputStream(new File(path));
        try {
            thumb.compress(Bitmap.CompressFormat.PNG, 85, out);
            out.flush();
        } finally {
            // Closing in finally releases the file handle even if compress or flush throws; the
            // exception then propagates to executeAction.
            out.close();
        }
        return true;
    }

}
