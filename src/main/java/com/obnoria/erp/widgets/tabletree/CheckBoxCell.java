/*
 * A cell that stores a checked state, which is false until setChecked changes it and is read
 * through isChecked.
 */
package com.obnoria.erp.widgets.tabletree;

import android.graphics.Canvas;
import android.graphics.Paint;

public class CheckBoxCell extends Cell {
    private boolean checked;

    CheckBoxCell(int id) {
        super(id);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public boolean isChecked() {
        return checked;
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
