/*
 * Shows an image for the cursor's current row in a dialog. show(cursor) inflates the layout once
 * and reuses it on later calls. processImage reads the row's "code" value and asks
 * ReferenceImageSettings for a bitmap sized to the display. It shrinks the bitmap to the display
 * width and switches between the image and a "no image" text.
 */
package com.obnoria.erp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.ReferenceImageSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceImageDialog extends Dialog {

	private static final Logger logger = LoggerFactory.getLogger(ReferenceImageDialog.class);
	private final ReferenceImageSettings imageInfo;
	private View contentView;

	public ReferenceImageDialog(Activity activity, ReferenceImageSettings imageInfo) {
		super(activity, StyleHelper.getDialogTheme());
		this.imageInfo = imageInfo;
	}

	@Override
	public void show() {
		logger.error("Called simple show method from ReferenceDetailDialog. Nothing to show");
		show(null);
	}
	
	/**
	 * On repeat calls the dialog is shown before the image is loaded; on the first call the image
	 * is loaded before showing.
	 */
	public void show(Cursor cursor){
		if(contentView != null){
			super.show();
			processImage(cursor);
			return;
		}

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		contentView = inflater.inflate(R.layout.reference_image_dialog, null);
		setContentView(contentView);
		setTitle(getContext().getResources().getText(R.string.image));

		processImage(cursor);

		super.show();
		contentView.findViewById(R.id.btn_ok).setOnClickListener(v -> this.dismiss());
	}

	private void processImage(Cursor cursor) {
		ImageView imageView = (ImageView) contentView.findViewById(R.id.imgvDetail);
		// The previous image is cleared first, so an early return for null settings or a null
		// cursor leaves the view blank.
		imageView.setImageBitmap(null);
		if (imageInfo == null || cursor == null)
			return;

		int codeColInd = cursor.getColumnIndex("code");
		// Without a "code" column only the image is cleared; the visibility of the no-image text
		// is left as it was.
		if(codeColInd != -1) {
			String code = cursor.getString(codeColInd);

			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			Bitmap image = imageInfo.getImage(code, display.getWidth(), display.getHeight());

			if (image != null) {
				imageView.setImageBitmap(scaleBitmap(image, display.getWidth()));
				imageView.setVisibility(View.VISIBLE);
				contentView.findViewById(R.id.no_image_text).setVisibility(View.GONE);
			}
			else
				contentView.findViewById(R.id.no_image_text).setVisibility(View.VISIBLE);
		}
	}

	// Shrinks a bitmap wider than maxWidth down to maxWidth, keeping its aspect ratio
	private Bitmap scaleBitmap(Bitmap bitmap, int maxWidth) {
		// k is the percentage by which the width shrinks, and the same percentage is cut from the
		// height. For 2000x1500 with maxWidth 1000: k = 50, delta = 750, so the result is
		// 1000x750. Bitmaps no wider than maxWidth are returned unchanged.
		if (bitmap.getWidth() > maxWidth) {
			double k = (double) (bitmap.getWidth() - maxWidth) / bitmap.getWidth() * 100.0;
			int delta = (int) (bitmap.getHeight() * k / 100);
			int height = bitmap.getHeight() - delta;
			return Bitmap.createScaledBitmap(bitmap, maxWidth, height, false);
		}
		return bitmap;
	}
}
