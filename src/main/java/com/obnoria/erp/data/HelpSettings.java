/*
 * Serializable holder for help display options: a flag for showing settings and two int
 * identifiers, all set by the constructor.
 */
package com.obnoria.erp.data;

import java.io.Serializable;

public class HelpSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    public int descriptionItem;
    public boolean showSettings;
    public int textKey;

    public HelpSettings(boolean showSettings, int descriptionItem, int textKey) {
        this.showSettings = showSettings;
        this.descriptionItem = descriptionItem;
        this.textKey = textKey;
    }
}
