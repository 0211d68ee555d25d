/*
 * Registers settings descriptions by id in registration order, tracks their groups by group id and
 * creates settings instances on demand. getSettingsInstance instantiates the description's class
 * through its no-argument constructor, assigns the key, loads its data with retrieveSettingsData
 * and caches it, so later calls with the same key return the same object. getSettingsMenuItems
 * builds one menu level: the items of the current group, then each direct child group once. It
 * skips invisible items and, when a license exists, items not granted to the license's role.
 */
package com.obnoria.erp.managers;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.License;
import com.obnoria.erp.models.SettingsModel;
import com.obnoria.erp.settings.Settings;
import com.obnoria.erp.settings.SettingsDescription;
import com.obnoria.erp.settings.SettingsGroup;
import com.obnoria.erp.settings.SettingsMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsManager {

    private final Map<String, SettingsDescription> settings;
    private SettingsModel settingsModel;
    private final HashMap<String, SettingsGroup> settingsGroup;
    @Deprecated
    private final HashMap<String, Settings> settingsInstances;

    public SettingsManager() {
        settings = new LinkedHashMap<>();
        settingsGroup = new HashMap<>();
        settingsInstances = new HashMap<>();
    }

    public SettingsModel getSettingsModel() {
        // Created lazily on first access and reused afterwards.
        if (settingsModel == null) {
            settingsModel = new SettingsModel();
        }
        return settingsModel;
    }

    public List<SettingsMenuItem> getSettingsMenuItems(SettingsGroup currentGroup) {
        License license = LiteErp.getEnvironment().getLicense();
        List<SettingsMenuItem> menuItems = new ArrayList<>();
        List<SettingsGroup> addedGroups = new ArrayList<>();

        for (String id : settings.keySet()) {
            SettingsDescription item = settings.get(id);
            // Because && binds tighter than ||, the role check applies only when a license exists;
            // with no license, visibility alone decides.
            if (!item.isVisible() || license != null && !item.isGranted(license.getType().getRole())) {
                continue;
            }

            SettingsGroup group = item.getGroup();
            if (currentGroup.equals(group)) {
                menuItems.add(item);
            } else if (currentGroup.equals(group.getParent()) && !addedGroups.contains(group)) {
                menuItems.add(group);
                addedGroups.add(group);
            }
        }
        return menuItems;
    }

    public SettingsGroup getSettingsGroup(String id) {
        return settingsGroup.get(id);
    }

    public SettingsManager addSettings(SettingsDescription description) {
        settings.put(description.getId(), description);
        // A repeated description id replaces the earlier description, and groups that share an id
        // collapse to the last one registered.
        settingsGroup.put(description.getGroup().getId(), description.getGroup());
        return this;
    }

    public <T extends Settings> T getSettingsInstance(String settingsKey) {
        SettingsDescription description = settings.get(settingsKey);
        if (description == null) {
            throw new IllegalArgumentException("Settings for key isn't found: " + settingsKey);
        }
        Class<? extends Settings> clazz = description.getSettingsClass();
        try {
            Settings settingsInstance = settingsInstances.get(settingsKey);
            if (settingsInstance == null) {
                // newInstance needs an accessible no-argument constructor; its failure, or one
                // from retrieveSettingsData, lands in the catch below before anything is cached.
                settingsInstance = clazz.newInstance();
                settingsInstance.setId(settingsKey);
                settingsInstance.retrieveSettingsData();
                settingsInstances.put(settingsKey, settingsInstance);
            }
            // Unchecked cast: asking for the wrong T compiles but fails where the caller uses the
            // result.
            return (T) settingsInstance;
        } catch (Exception e) {
            // Every creation or loading failure is rethrown unchecked with the original cause, and
            // a later call will try to create the instance again.
            throw new IllegalStateException(e);
        }
    }

}
