package com.obnoria.erp.settings;

/**
 * An entry of the settings menu: a settings screen or a group of them.
 */
public interface SettingsMenuItem {

    /**
     * String resource of the text shown in the menu.
     */
    int getPresentation();
}
