package com.obnoria.erp.settings;

import com.obnoria.erp.liteerp.R;

/**
 * A group of settings shown as one menu entry that opens its own settings list. Groups are
 * compared by identity; the root group is a single instance and has no parent.
 */
public class SettingsGroup implements SettingsMenuItem {

    private static final SettingsGroup ROOT = new SettingsGroup("root", R.string.settings_title, R.string.settings_title, null);

    private final String id;
    private final int menuTitle;
    private final int title;
    private final SettingsGroup parent;

    /**
     * A group placed in the root menu.
     */
    public SettingsGroup(String id, int menuTitle, int title) {
        this(id, menuTitle, title, ROOT);
    }

    private SettingsGroup(String id, int menuTitle, int title, SettingsGroup parent) {
        this.id = id;
        this.menuTitle = menuTitle;
        this.title = title;
        this.parent = parent;
    }

    public static SettingsGroup getRoot() {
        return ROOT;
    }

    public String getId() {
        return id;
    }

    /**
     * The root group for a constructed group, null for the root itself.
     */
    public SettingsGroup getParent() {
        return parent;
    }

    /**
     * Title of the screen that lists the group.
     */
    public int getTitle() {
        return title;
    }

    @Override
    public int getPresentation() {
        return menuTitle;
    }
}
