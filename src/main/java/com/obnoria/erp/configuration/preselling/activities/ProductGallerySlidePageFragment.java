/*
 * Renders one full-screen gallery page for the product at a given cursor position. The position is
 * stored in the fragment arguments by the factory and read back when the view is created. The page
 * reuses the hosting activity's adapter and its bindView, so it shows the same data and click
 * handling as the grid item.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnoria.erp.R;

public class ProductGallerySlidePageFragment extends Fragment {
    public static final String CURSOR_POSITION = "cursor_position";

    public static ProductGallerySlidePageFragment newInstance(int cursorPosition) {
        Bundle bundle = new Bundle();
        bundle.putInt(CURSOR_POSITION, cursorPosition);
        ProductGallerySlidePageFragment fragment = new ProductGallerySlidePageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int cursorPosition = getArguments().getInt(CURSOR_POSITION);
        ProductsGalleryReference activity = (ProductsGalleryReference)getActivity();
        View item = inflater.inflate(R.layout.ref_gallery_fullscreen, container, false);
        ProductReferenceAdapter productReferenceAdapter = activity.getAdapter();
        Cursor cursor = productReferenceAdapter.getCursor();
        // This moves the adapter's shared cursor, which other code using that cursor will see;
        // bindView reads the row at this position.
        cursor.moveToPosition(cursorPosition);
        productReferenceAdapter.bindView(item, getContext(), cursor);
        return item;
    }
}
