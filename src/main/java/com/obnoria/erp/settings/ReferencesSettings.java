package com.obnoria.erp.settings;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.obnoria.erp.liteerp.R;

import java.io.Serializable;

/**
 * How reference screens behave: whether Back climbs the tree before closing, whether the detail
 * card shows the parent groups, and whether a filter also finds the groups of the matching rows.
 */
public class ReferencesSettings extends DialogSaveSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean backHierarchyUp;
    private boolean showParentsInDetails;
    private boolean recursiveFilter;

    public boolean isBackHierarchyUp() {
        return backHierarchyUp;
    }

    public void setBackHierarchyUp(boolean backHierarchyUp) {
        this.backHierarchyUp = backHierarchyUp;
    }

    public boolean isShowParentsInDetails() {
        return showParentsInDetails;
    }

    public void setShowParentsInDetails(boolean showParentsInDetails) {
        this.showParentsInDetails = showParentsInDetails;
    }

    public boolean isRecursiveFilter() {
        return recursiveFilter;
    }

    public void setRecursiveFilter(boolean recursiveFilter) {
        this.recursiveFilter = recursiveFilter;
    }

    @Override
    public int getSettingsTitle() {
        return R.string.reference_settings_title;
    }

    @Override
    protected int getLayout() {
        return R.layout.settings_references;
    }

    @Override
    protected void initViews(ViewGroup layout) {
        ((CheckBox) layout.findViewById(R.id.back_hierarchy_up)).setChecked(backHierarchyUp);
        ((CheckBox) layout.findViewById(R.id.show_parents_in_details)).setChecked(showParentsInDetails);
        ((CheckBox) layout.findViewById(R.id.recursive_filter)).setChecked(recursiveFilter);
    }

    /**
     * The views are read here and not in save(), because a settings file from the office saves
     * without any dialog.
     */
    @Override
    protected void onOkClicked() {
        backHierarchyUp = ((CheckBox) layout.findViewById(R.id.back_hierarchy_up)).isChecked();
        showParentsInDetails = ((CheckBox) layout.findViewById(R.id.show_parents_in_details)).isChecked();
        recursiveFilter = ((CheckBox) layout.findViewById(R.id.recursive_filter)).isChecked();
    }

    @Override
    protected void fillDefaultData() {
        backHierarchyUp = true;
        showParentsInDetails = true;
        recursiveFilter = false;
    }

    @Override
    protected void fillWithData(Settings settings) {
        if (!(settings instanceof ReferencesSettings)) {
            fillDefaultData();
            return;
        }
        ReferencesSettings stored = (ReferencesSettings) settings;
        backHierarchyUp = stored.backHierarchyUp;
        showParentsInDetails = stored.showParentsInDetails;
        recursiveFilter = stored.recursiveFilter;
    }
}
