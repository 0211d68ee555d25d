package com.obnoria.erp.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helpers shared by the activities.
 */
public class ActivityHelper {

    /**
     * Padding each view had before insets were first applied to it; kept so that calling
     * applySystemInsets again on the same view never adds the insets twice.
     */
    private static final Map<View, Rect> originalPaddings = new WeakHashMap<>();

    /**
     * Target SDK 35 draws activities edge to edge: pads the content view by the system bars,
     * display cutout and keyboard insets, on top of its own padding.
     */
    public static void applySystemInsets(View contentView) {
        if (contentView == null) {
            return;
        }
        Rect original;
        synchronized (originalPaddings) {
            original = originalPaddings.get(contentView);
            if (original == null) {
                original = new Rect(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                        contentView.getPaddingRight(), contentView.getPaddingBottom());
                originalPaddings.put(contentView, original);
            }
        }
        final Rect padding = original;
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
                    | WindowInsetsCompat.Type.ime());
            view.setPadding(padding.left + insets.left, padding.top + insets.top,
                    padding.right + insets.right, padding.bottom + insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.requestApplyInsets(contentView);
    }
}
