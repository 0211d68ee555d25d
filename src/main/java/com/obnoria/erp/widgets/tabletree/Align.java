/*
 * Horizontal alignment of cell content. getAlign maps 0, 1 and 2 to LEFT, CENTER and RIGHT and
 * returns null, or the given default, for any other number.
 */
package com.obnoria.erp.widgets.tabletree;

public enum Align {
    LEFT, CENTER, RIGHT;

    public static Align getAlign(int value) {
        for (Align align : values()) {
            if (align.ordinal() == value) {
                return align;
            }
        }
        return null;
    }

    public static Align getAlign(int value, Align defaultValue) {
        Align align = getAlign(value);
        return align == null ? defaultValue : align;
    }
}
