/*
 * Lets the user choose which help dialogs are shown, as a list of check boxes over a map of
 * HelpSettings. Both fill methods take the map from the app configuration. fillWithData then
 * copies only the showSettings flags of stored keys that still exist, while fillDefaultData saves
 * the configured map at once. The adapter edits the HelpSettings objects in that same map in
 * place, so saving the settings picks up check box changes.
 */
package com.obnoria.erp.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoria.erp.data.HelpSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HelpDialogsSettings extends DialogSaveSettings implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * Null until a fill method runs; initViews and getSettings need it set.
     */
    protected Map<String, HelpSettings> settings;

    /**
     * Snapshots the keys once at construction, so positions stay fixed while items are read live
     * from the map.
     */
    public static class SettingHelpItemAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        protected Map<String, HelpSettings> settings;
        protected List<String> keys;

        SettingHelpItemAdapter(Context context, Map<String, HelpSettings> settings) {
            mInflater = LayoutInflater.from(context);
            this.settings = settings;
            keys = new ArrayList<>(settings.keySet());
        }

        public int getCount() {
            return keys.size();
        }

        public Object getItem(int position) {
            return settings.get(getItemKey(position));
        }

        String getItemKey(int position) {
            return keys.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                // Rows are inflated without a parent. A recycled row is rebound in full, including
                // a fresh click listener.
                view = mInflater.inflate(R.layout.settings_item_view_help, null);
            } else {
                view = convertView;
            }

            HelpSettings settings = (HelpSettings) getItem(position);

            CheckBox showStatus = (CheckBox) view.findViewById(R.id.show_status);
            showStatus.setChecked(settings.showSettings);

            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(settings.descriptionItem);

            String key = getItemKey(position);
            // The key is stored on the check box so the listener finds the right entry even after
            // the row is recycled for another position.
            view.setTag(key);
            showStatus.setTag(key);

            // Writes the new state straight into the map entry, which is the same map the settings
            // object holds.
            showStatus.setOnClickListener((v) -> {
                CheckBox checkBox = (CheckBox)v;
                String key1 = (String) checkBox.getTag();
                this.settings.get(key1).showSettings = checkBox.isChecked();
            });

            return view;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.settings_help_dialog;
    }

    @Override
    protected void initViews(ViewGroup v) {
        ListView listAssistant = (ListView) v.findViewById(R.id.help_dialogs_settings);
        listAssistant.setAdapter(new SettingHelpItemAdapter(this.activity, settings));
    }

    @Override
    public int getSettingsTitle() {
        return R.string.assistant_settings_title;
    }

    @Override
    protected void fillDefaultData() {
        Map<String, HelpSettings> newValue = getAllHelpSettingsScope();
        settings = newValue;

        // Saves immediately, so the configured defaults are persisted whenever nothing was stored.
        save();
    }

    @Override
    protected void restorePreviousSettings() {
        // Discarding edits reloads the stored data, which replaces the map the adapter changed in
        // place.
        retrieveSettingsData();
    }

    @Override
    protected void fillWithData(Settings s) {

        if (s != null) {
            HelpDialogsSettings previous = (HelpDialogsSettings) s;

            Map<String, HelpSettings> newValue = previous.settings;

            // The configured map is the base even when the stored data is empty, so new help items
            // appear and removed ones are dropped.
            Map<String, HelpSettings> settings = getAllHelpSettingsScope();
            this.settings = settings;
            if (newValue == null || newValue.size() <= 0 ) {
                return;
            }

            Set<String> fromEnvironmentKeys = settings.keySet();
            Set<String> fromDbKeys = newValue.keySet();

            // Example: stored {a:false, x:true} with configured keys {a, b} sets only a to false;
            // x is ignored and b keeps its configured flag.
            for (String key : fromDbKeys) {
                if (!fromEnvironmentKeys.contains(key)) {
                    continue;
                }

                HelpSettings info = settings.get(key);
                info.showSettings = newValue.get(key).showSettings;
            }
        } else {
            // set default
            fillDefaultData();
        }
    }
    
    /**
     * Returns null for a key that is not in the configured map.
     */
    public HelpSettings getSettings(String key)  {
        return settings.get(key);
    }

    private Map<String, HelpSettings> getAllHelpSettingsScope() {
        return LiteErp.getConfiguration().getAllHelpSettings();
    }

}
