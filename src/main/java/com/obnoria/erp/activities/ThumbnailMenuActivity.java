/*
 * Shows a grid of picture-and-label tiles and runs each tile's own click listener when it is
 * tapped. Tiles are added with addThumbnail to a list that onPreCreate creates, so adding before
 * that step fails. The grid adapter reads that same list by position on each bind, and the click
 * handler looks tiles up by position too. On creation an assistant dialog is shown if the
 * configuration provides one.
 */
package com.obnoria.erp.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;

public class ThumbnailMenuActivity extends MetadataBaseActivity {

	public interface OnClickListener
	{
		void onClick(Thumbnail thumb);
	}
	
	protected ArrayList<Thumbnail> mThumbs;

	public ThumbnailMenuActivity() {
		super();
		// The layout id is set in the constructor so it is already known when the base activity
		// builds the screen.
		this.setLayoutId(R.layout.thumbnail_menu);
	}
	
	@Override
	protected void onPreCreate() {
		super.onPreCreate();
		mThumbs = new ArrayList<>();
	}

	@Override
	protected void onCreated(Bundle savedInstanceState)
	{
		// The dialog is shown before super.onCreated, and only if the manager returns one for this
		// key.
		Dialog dialog = LiteErp.getConfiguration().getAssistenDialogManager().getDialog("ON_SHOW_ABOUT_PROGRAM_HELP", this, null);
		if (dialog != null)
			dialog.show();
		super.onCreated(savedInstanceState);
	}
	
	public static class Thumbnail {

		private final int picture;
		private final String text;
		private final OnClickListener onClickListener;
		
		/**
		 * Free-form value attached by the caller; the grid never reads it.
		 */
		private Object data;
		
		public Thumbnail(int picture, String text, OnClickListener onClickListener)
		{
			this.picture = picture;
			this.text = text;
			this.onClickListener = onClickListener;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}
		
	}
	
	public void addThumbnail(Thumbnail menuItem)
 	{
		mThumbs.add(menuItem);
	}
	
	public int getCount()
	{
		return mThumbs.size();
	}
	
	public Thumbnail getThumbnail(int position)
	{
		return mThumbs.get(position);
	}
	
	class ThumbAdapter extends BaseAdapter {

		/**
		 * Used when a tile's picture is 0, meaning no image resource was given.
		 */
		protected static final int DEFAULT_IMAGE_RESOURCE_ID = android.R.drawable.ic_menu_compass;
		Context context = ThumbnailMenuActivity.this;

		public ThumbAdapter() {

		}

		public int getCount() {
			return ThumbnailMenuActivity.this.getCount();
		}

		/**
		 * Returns null; the click handler reads mThumbs directly and does not use this value.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout layout = null;
			// A new row is inflated only when there is no view to reuse; the image and text are
			// set again every time.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Инфлейтим сконструированное
				layout = (LinearLayout) inflater.inflate(
						R.layout.thumbnail_menu_item, null);
			} else {
				layout = (LinearLayout) convertView;
			}

			ImageView image = (ImageView) layout.findViewById(R.id.image);
			TextView text = (TextView) layout.findViewById(R.id.text);

			Thumbnail thumbnail = ThumbnailMenuActivity.this
					.getThumbnail(position);
			if (thumbnail.picture == 0)
				image.setImageResource(DEFAULT_IMAGE_RESOURCE_ID);
			else
				image.setImageResource(thumbnail.picture);

			text.setText(thumbnail.text);
			return layout;
		}
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		GridView menu = (GridView) findViewById(R.id.menu);
		menu.setAdapter(new ThumbAdapter());
		menu.setOnItemClickListener((parent, view, position, id) -> {
			Thumbnail thumbnail = mThumbs.get(position);
			// A tile without a listener does nothing when tapped.
			if (thumbnail.onClickListener != null) {
				thumbnail.onClickListener.onClick(thumbnail);
			}
		});
	}
}
