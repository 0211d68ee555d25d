/*
 * Backs a settings dialog that shows a map of keyed boolean items as a list of check boxes, sorted
 * by description. Subclasses supply the full set of known items through getAllSettingsScope.
 * Loaded settings are merged with that set, and defaults come from it when nothing was loaded.
 * Toggling a check box writes straight into the shared settings map, which subclass getters then
 * read through getSettingsValue.
 */
package com.obnoria.erp.configuration.preselling.settings;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.settings.DialogSaveSettings;
import com.obnoria.erp.settings.Settings;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class BooleanListSettingsBase extends DialogSaveSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key-to-item map shared by the check box views and the getters; it holds no map until
     * fillDefaultData or fillWithData assigns one, and getSettingsValue allows for that.
     */
    protected Map<String, BoolSettingsItem> settings;

    protected abstract Map<String, BoolSettingsItem> getAllSettingsScope();

    @Override
    protected int getLayout() {
        return R.layout.scrollable_linear_layout;
    }

    @Override
    protected void initViews(ViewGroup layout) {
        List<String> keys = getSortedKeys();
        ViewGroup itemsGroup = layout.findViewById(R.id.items);
        for (String key : keys) {
            BoolSettingsItem item = settings.get(key);
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setText(item.getDescription());
            checkBox.setChecked(item.getBoolStatus());
            // The key is kept as the tag so the listener below can find its own item in the map
            // when the box is toggled.
            checkBox.setTag(key);
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                BoolSettingsItem boolSettingsItem = settings.get(buttonView.getTag());
                boolSettingsItem.setBoolStatus(isChecked);
            });
            itemsGroup.addView(checkBox);
        }
    }

    protected List<String> getSortedKeys() {
        List<String> keys = new ArrayList<>(settings.keySet());
        Collections.sort(keys, (key1, key2) -> settings.get(key1).getDescription().compareTo(settings.get(key2).getDescription()));
        return keys;
    }

    @Override
    protected void fillDefaultData() {
        this.settings = getAllSettingsScope();
        save();
    }

    @Override
    protected void restorePreviousSettings() {
        retrieveSettingsData();
    }

    @Override
    protected void fillWithData(Settings settings) {
        if (settings == null || ((BooleanListSettingsBase) settings).settings == null) {
            fillDefaultData();
        } else {
            // merge all settings from scope and loaded settings
            Map<String, BoolSettingsItem> allSettingsScope = getAllSettingsScope();
            // Loaded items keep their stored checked state. The loop adds each scope key that is
            // missing, with its default, and refreshes the description of keys already present.
            // For example, loaded {A:true} with scope {A, B} yields A still true with the current
            // description, and B at its default. Loaded keys absent from the scope are kept.
            this.settings = ((BooleanListSettingsBase) settings).settings;

            for (String key : allSettingsScope.keySet()) {
                if (!this.settings.containsKey(key)) {
                    this.settings.put(key, allSettingsScope.get(key));
                } else {
                    this.settings.get(key).setDescription(allSettingsScope.get(key).getDescription());
                }
            }
        }
    }

    public Map<String, BoolSettingsItem> getSettingsScope() {
        return settings;
    }

    public BoolSettingsItem getSettingsItem(String settingsId) {
        return settings.get(settingsId);
    }

    public boolean getSettingsValue(String key, boolean defaultValue) {

        // Falls back to defaultValue both when no map has been assigned yet and when the key has
        // no item.
        BoolSettingsItem item = settings != null ? settings.get(key) : null;
        if (item != null)
            return item.getBoolStatus();
        else
            return defaultValue;
    }
}
