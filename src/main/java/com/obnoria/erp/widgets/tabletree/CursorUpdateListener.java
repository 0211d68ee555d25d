/*
 * Callback with one method, cursorIsUpdated, which takes no arguments and returns nothing.
 */
package com.obnoria.erp.widgets.tabletree;

public interface CursorUpdateListener {
    void cursorIsUpdated();
}
