/*
 * Cell that holds a Bitmap for its column index, read and written through getBitmap and setBitmap.
 * Its constructor is package-private, so only classes in this package create it.
 */
package com.obnoria.erp.widgets.tabletree;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ImageCell extends Cell {
	private Bitmap bitmap;
	
	ImageCell(int index) {
		super(index);
	}
	
	@Override
	public void draw(Canvas canvas, Paint fontPaint) {
		throw new UnsupportedOperationException("Not yet implemented");

	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

}
