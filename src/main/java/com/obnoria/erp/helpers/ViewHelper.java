/*
 * Reads a layout attribute by its plain, unnamespaced name, returning null when it is absent
 * unless required, in which case it throws.
 */
package com.obnoria.erp.helpers;

import android.util.AttributeSet;

public class ViewHelper {
    private static final String ATTR_NAMESPACE = null;

    public static String getAttribute(AttributeSet attrs, String name, boolean required) {
        String value = attrs.getAttributeValue(ATTR_NAMESPACE, name);
        if (required && value == null) {
            throw new IllegalArgumentException("Attribute " + name + " isn't set in layout.");
        }
        return value;
    }
}
