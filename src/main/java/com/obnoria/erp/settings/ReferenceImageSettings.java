package com.obnoria.erp.settings;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.obnoria.erp.annotations.FieldValidator;
import com.obnoria.erp.annotations.UIHint;
import com.obnoria.erp.helpers.ExternalStorageHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;

import java.io.File;
import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where product images lie and how they are read. An image is the file named after the product
 * code (case-sensitive, e.g. 5A.jpg) with one of {@link #IMAGE_EXTENSIONS}; a thumbnail made on
 * exchange lies beside it as the code plus {@link #THUMBNAIL_SUFFIX}.
 */
public class ReferenceImageSettings extends DynamicSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(ReferenceImageSettings.class);

    public static final String DEFAULT_IMAGES_FOLDER = "images/products";
    public static final String THUMBNAIL_SUFFIX = "_thumb.png";
    public static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};
    public static final int DEFAULT_ROW_MIN_HEIGHT = 100;

    @UIHint(hintId = 1, hintView = "Text_Edit", caption = "path_to_product_images_label")
    public String imagesPath;

    /**
     * Remark under the path: the file names looked for. Shown only, never stored.
     */
    @UIHint(hintId = 2, hintView = "Text_View", caption = "images_extensions_remark", isDataView = false)
    public transient String extensionsRemark;

    /**
     * Height in pixels of the thumbnails made on exchange.
     */
    @FieldValidator(errorMessage = "thumbnail_height_value_is_invalid",
            fieldValidator = "RegularSirExpressionValidator", validatorParam = "^[1-9]\\d{0,3}$")
    @UIHint(hintId = 3, hintView = "IntText_Edit", caption = "thumbnail_height_label")
    public int rowMinHeight;

    @Override
    public void showSettings(Activity activity) {
        extensionsRemark = activity.getString(R.string.possible_extensions, TextUtils.join(", ", IMAGE_EXTENSIONS))
                + "\n" + activity.getString(R.string.remark_case_sensetive);
        super.showSettings(activity);
    }

    @Override
    public Class<?> getSettingsClass() {
        return ReferenceImageSettings.class;
    }

    @Override
    public int getSettingsTitle() {
        return R.string.reference_image_settings_title;
    }

    @Override
    protected void fillDefaultData() {
        imagesPath = getDefaultImagesPath();
        rowMinHeight = DEFAULT_ROW_MIN_HEIGHT;
    }

    @Override
    protected void fillWithData(Settings settings) {
        if (!(settings instanceof ReferenceImageSettings)) {
            fillDefaultData();
            return;
        }
        ReferenceImageSettings stored = (ReferenceImageSettings) settings;
        imagesPath = stored.imagesPath;
        rowMinHeight = stored.rowMinHeight > 0 ? stored.rowMinHeight : DEFAULT_ROW_MIN_HEIGHT;
    }

    public int getRowMinHeight() {
        return rowMinHeight > 0 ? rowMinHeight : DEFAULT_ROW_MIN_HEIGHT;
    }

    /**
     * The folder of the product images; an empty path means the default folder in the app's
     * external storage.
     */
    public File getImagesFolder() {
        String path = imagesPath != null ? imagesPath.trim() : "";
        return new File(path.isEmpty() ? getDefaultImagesPath() : path);
    }

    /**
     * The image file of the product, or null when there is none.
     */
    public File getImageFile(String code) {
        if (code == null || code.trim().isEmpty() || code.contains("/")) {
            return null;
        }
        File folder = getImagesFolder();
        for (String extension : IMAGE_EXTENSIONS) {
            File file = new File(folder, code + extension);
            if (file.isFile()) {
                return file;
            }
            file = new File(folder, code + extension.toUpperCase());
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The product image decoded no larger than needed for the requested size (0 = any size), or
     * null when the product has no readable image. A request no higher than the thumbnails reads
     * the thumbnail when one exists.
     */
    public Bitmap getImage(String code, int reqWidth, int reqHeight) {
        File file = getImageFile(code);
        if (file == null) {
            return null;
        }
        if (reqHeight > 0 && reqHeight <= getRowMinHeight()) {
            File thumbnail = getThumbnailFile(file);
            if (thumbnail.isFile()) {
                file = thumbnail;
            }
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                logger.warn("Failed to decode image {}", file);
                return null;
            }
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            logger.error("Out of memory on decoding image {}", file, e);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(LiteErp.getAppContext(), R.string.image_out_of_memory, Toast.LENGTH_SHORT).show();
            }
            return null;
        }
    }

    /**
     * The thumbnail beside an image: its path without the extension plus the suffix.
     */
    public static File getThumbnailFile(File image) {
        String path = image.getAbsolutePath();
        int pos = path.lastIndexOf('.');
        return new File((pos > path.lastIndexOf('/') ? path.substring(0, pos) : path) + THUMBNAIL_SUFFIX);
    }

    /**
     * The largest power of two that keeps both sides at least as large as requested.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth <= 0 && reqHeight <= 0) {
            return inSampleSize;
        }
        while ((reqWidth <= 0 || width / (inSampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (inSampleSize * 2) >= reqHeight)) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static String getDefaultImagesPath() {
        return ExternalStorageHelper.getPath(LiteErp.getAppContext(), DEFAULT_IMAGES_FOLDER);
    }
}
