package com.obnoria.erp.metadata;

import android.app.Activity;

import java.util.List;

/**
 * A metadata entity (reference, document, journal or custom table): its name, presentation, the
 * activity that shows it, the model class the activity builds, its layout and main-menu icon, and
 * the licence roles allowed to see it.
 */
public class MetadataBase {

    private final MetadataType type;
    private String name;
    private String presentation;
    private Class<?> activityClass;
    private Class<?> modelClass;
    private Layout layout;
    private Icon icon;
    private List<String> roles;

    public MetadataBase(MetadataType type) {
        this.type = type;
    }

    public MetadataType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPresentation() {
        return presentation;
    }

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class<? extends Activity> activityClass) {
        this.activityClass = activityClass;
    }

    /**
     * Null when the XML gave no model attribute.
     */
    public Class<?> getModelClass() {
        return modelClass;
    }

    public void setModelClass(Class<?> modelClass) {
        this.modelClass = modelClass;
    }

    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    /**
     * Null when the entity has no icon, so it is not shown in the main menu.
     */
    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    /**
     * Entities with no roles set are granted to everyone; otherwise the role must be listed
     * (names are compared trimmed, so "full, medium" works too).
     */
    public boolean isGranted(String role) {
        if (roles == null || roles.isEmpty()) {
            return true;
        }
        if (role == null) {
            return false;
        }
        for (String r : roles) {
            if (r != null && role.equals(r.trim())) {
                return true;
            }
        }
        return false;
    }
}
