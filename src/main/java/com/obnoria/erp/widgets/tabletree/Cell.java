/*
 * Base for a table cell drawn on a canvas. It holds an id, row, position, size, alignment,
 * padding, visibility, background color and a free tag, and subclasses draw it, using calcX to
 * place content within the padded width.
 */
package com.obnoria.erp.widgets.tabletree;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Cell {
    /**
     * Means the cell has no background color; it is the initial backgroundColor.
     */
    public static final int NO_COLOR = -2;
    int row = 0;
    int id;
    int x;
    int y;
    int height;
    int width;
    Align align = Align.LEFT;
    /**
     * calcX applies it on both sides, so the width available to content is width minus twice the
     * padding.
     */
    protected int padding = 0;
    boolean visible = true;
    private int backgroundColor = NO_COLOR;
    private Object tag;

    Cell(int id) {
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    public void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public abstract void draw(Canvas canvas, Paint paint);

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setPadding(int value) {
        padding = value;
    }

    /**
     * Left x of content of contentWidth. With width 100, padding 5 and content 40: LEFT 5, CENTER
     * 30, RIGHT 55, all plus offsetX.
     */
    protected int calcX(int offsetX, int contentWidth) {
        switch (align) {
            case LEFT:
            default:
                return offsetX + padding;
            case CENTER:
                return offsetX + padding + ((width - 2 * padding) - contentWidth) / 2;
            case RIGHT:
                return offsetX + padding + (width - 2 * padding) - contentWidth;
        }
    }
}
