/*
 * Builds, once per Context, the pixel sizes, colours, Paints and check-box drawables used to draw
 * a table tree. Every size is derived from the display density and the table font factor and row
 * height in the global settings. Line colours depend on the current theme type. After construction
 * the fields are fixed, so callers read them through getters. The same Paint objects are handed to
 * every caller.
 */
package com.obnoria.erp.widgets.tabletree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.GlobalSettings;

public class TableTreeStyle {

    private final float scale;
    private final float fontScale;
    private final int rowHeight;
    private final int minRowHeight;
    private final int textPadding;
    private final Paint dynamicTextPaint;
    private final Paint dynamicBgPaint;
    private final Paint lineCellPaint;
    private final Paint lineViewPaint;
    private final Paint blackLinePaint;
    private final Drawable drawableCheckBoxOn;
    private final Drawable drawableCheckBoxOff;

    private static final int ROW_HEIGHT_DP = 20;

    static final int LINE_WIDTH_PX = 1;
    private static final int TEXT_INDENT_DP = 1;
    public static final int DEFAULT_TEXT_SIZE_SP = 14;
    public static final int MIN_ROW_HEIGHT_DP = 32;

    public TableTreeStyle(Context context) {

        // The cast expects the object registered under this key to be a GlobalSettings, since the
        // font factor and base row height are read from it below.
        GlobalSettings globalSettings = (GlobalSettings) LiteErp.getSettings("GLOBAL_SETTINGS");

        drawableCheckBoxOn = context.getResources().getDrawable(R.drawable.btn_check_on);
        drawableCheckBoxOff = context.getResources().getDrawable(R.drawable.btn_check_off);

        float factor = globalSettings.getTableFontScale();
        scale = context.getResources().getDisplayMetrics().density;
        // The font factor multiplies the system text scale, so the text size set below is in
        // pixels. For example, scaledDensity 2.0 and factor 1.25 give fontScale 2.5, and a text
        // size of 2.5 × 14 = 35 px.
        fontScale = context.getResources().getDisplayMetrics().scaledDensity * factor;
        int baseRowHeight = globalSettings.getTableRowHeight();
        // Adding 0.5 before the int cast rounds to the nearest pixel. For example, base 32,
        // density 2.0 and factor 1.25 give 80.5, which becomes 80 px; rowHeight below works the
        // same way, so 20 × 2.0 × 1.25 gives 50 px.
        minRowHeight = (int) (baseRowHeight*scale*factor + 0.5f);
        rowHeight = (int) (ROW_HEIGHT_DP * scale * factor + 0.5f);

        dynamicTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dynamicTextPaint.setColor(context.getResources().getColor(android.R.color.secondary_text_dark));
        dynamicTextPaint.setTextSize(fontScale * DEFAULT_TEXT_SIZE_SP);

        // The cast truncates, so a density of 1.5 gives a 1 px padding, not 2.
        textPadding = (int) (scale * TEXT_INDENT_DP);

        dynamicBgPaint = new Paint();

        lineCellPaint = new Paint();
        // Theme type 1 gets lighter cell lines and darker view lines than any other theme type.
        if (StyleHelper.getThemeType() == 1) {
            lineCellPaint.setColor(Color.GRAY);
        } else {
            lineCellPaint.setColor(Color.DKGRAY);
        }

        lineCellPaint.setStrokeWidth(LINE_WIDTH_PX);

        blackLinePaint = new Paint();
        blackLinePaint.setColor(Color.BLACK);
        blackLinePaint.setStrokeWidth(LINE_WIDTH_PX);

        lineViewPaint = new Paint();
        if (StyleHelper.getThemeType() == 1) {
            lineViewPaint.setColor(Color.BLACK);
        } else {
            lineViewPaint.setColor(Color.GRAY);
        }
        lineViewPaint.setStrokeWidth(LINE_WIDTH_PX);
    }

    public Drawable getDrawableCheckBoxOn() {
        return drawableCheckBoxOn;
    }

    public Drawable getDrawableCheckBoxOff() {
        return drawableCheckBoxOff;
    }

    public float getScale() {
        return scale;
    }

    public float getFontScale() {
        return fontScale;
    }

    /**
     * Each call returns the same Paint instance, so a caller that changes its colour or size
     * changes it for every later user of this style.
     */
    public Paint getDynamicTextPaint() {
        return dynamicTextPaint;
    }

    public Paint getDynamicBgPaint() {
        return dynamicBgPaint;
    }

    public Paint getLineCellPaint() {
        return lineCellPaint;
    }

    public Paint getLineViewPaint() {
        return lineViewPaint;
    }

    public Paint getBlackLinePaint() {
        return blackLinePaint;
    }

    public int getMinRowHeight(){
        return minRowHeight;
    }
    public int getRowHeight() {
        return rowHeight;
    }

    public int getHeaderTextColor(){
        return Color.LTGRAY;
    }

    public int getHeaderBackground() {
        return Color.rgb(48, 82, 94);
    }

    public int getHeaderSelectBackground() {
        return Color.rgb(80, 137, 157);
    }

    public int getTextPadding() {
        return textPadding;
    }

    public static int getDefaultTextSizeSp(){
        return DEFAULT_TEXT_SIZE_SP;
    }

    public static int getLineWidthPx() {
        return LINE_WIDTH_PX;
    }
}
