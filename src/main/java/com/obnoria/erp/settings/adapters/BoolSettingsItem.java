package com.obnoria.erp.settings.adapters;

import com.obnoria.erp.helpers.LiteErp;

import java.io.Serializable;

/**
 * One on/off flag with the text shown beside its check box. It is stored inside the serialized
 * settings, so the text is kept resolved rather than as a resource id.
 */
public class BoolSettingsItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean boolStatus;
    private String description;

    public BoolSettingsItem(boolean boolStatus, String description) {
        this.boolStatus = boolStatus;
        this.description = description;
    }

    /**
     * The description string resource is resolved at once.
     */
    public BoolSettingsItem(boolean boolStatus, int description) {
        this(boolStatus, LiteErp.getResourceString(description));
    }

    public boolean getBoolStatus() {
        return boolStatus;
    }

    public void setBoolStatus(boolean boolStatus) {
        this.boolStatus = boolStatus;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
