package com.obnoria.erp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obnoria.erp.liteerpcommon.R;

/**
 * A LinearLayout that never grows wider or taller than its bounded_width / bounded_height
 * attributes (0 means unbounded). Used as the root of dialog layouts, whose window width
 * Utils.fixDialogWidth takes from getBoundedWidth().
 */
public class BoundedLinearLayout extends LinearLayout {

    private final int boundedWidth;
    private final int boundedHeight;

    public BoundedLinearLayout(Context context) {
        super(context);
        boundedWidth = 0;
        boundedHeight = 0;
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedView);
        try {
            boundedWidth = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_width, 0);
            boundedHeight = a.getDimensionPixelSize(R.styleable.BoundedView_bounded_height, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * The width bound in pixels, 0 when unbounded.
     */
    public int getBoundedWidth() {
        return boundedWidth;
    }

    public int getBoundedHeight() {
        return boundedHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(bound(widthMeasureSpec, boundedWidth), bound(heightMeasureSpec, boundedHeight));
    }

    private static int bound(int measureSpec, int bound) {
        if (bound <= 0) {
            return measureSpec;
        }
        int size = MeasureSpec.getSize(measureSpec);
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return MeasureSpec.makeMeasureSpec(bound, MeasureSpec.AT_MOST);
        }
        if (size > bound) {
            return MeasureSpec.makeMeasureSpec(bound, mode);
        }
        return measureSpec;
    }
}
