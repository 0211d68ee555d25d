package com.obnoria.erp.settings;

import java.util.List;

/**
 * Registers one settings screen: its key, menu text, class, the license roles that may see it and
 * the group it is listed in.
 */
public class SettingsDescription implements SettingsMenuItem {

    private final String id;
    private final int presentation;
    private final Class<? extends Settings> settingsClass;
    private final List<String> roles;
    private final SettingsGroup group;
    private boolean visible = true;

    /**
     * A settings screen listed in the root group.
     */
    public SettingsDescription(String id, int presentation, Class<? extends Settings> settingsClass, List<String> roles) {
        this(id, presentation, settingsClass, roles, SettingsGroup.getRoot());
    }

    public SettingsDescription(String id, int presentation, Class<? extends Settings> settingsClass, List<String> roles,
                               SettingsGroup group) {
        this.id = id;
        this.presentation = presentation;
        this.settingsClass = settingsClass;
        this.roles = roles;
        this.group = group != null ? group : SettingsGroup.getRoot();
    }

    public String getId() {
        return id;
    }

    @Override
    public int getPresentation() {
        return presentation;
    }

    public Class<? extends Settings> getSettingsClass() {
        return settingsClass;
    }

    /**
     * Never null: settings registered without a group belong to the root group.
     */
    public SettingsGroup getGroup() {
        return group;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Hidden settings stay registered, so they can still be loaded by key, but are not listed.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isGranted(String role) {
        return roles != null && roles.contains(role);
    }
}
