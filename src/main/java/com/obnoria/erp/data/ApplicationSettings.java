/*
 * A serializable map of settings keyed by string, holding values of any type.
 */
package com.obnoria.erp.data;

import java.io.Serializable;
import java.util.HashMap;

public class ApplicationSettings implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> settings = new HashMap<>();

    public void put(String key, Object setting) {
        settings.put(key, setting);
    }

    /**
     * Returns null for an absent key; a stored value that is not an Integer throws
     * ClassCastException.
     */
    public Integer getInt(String key) {
        return (Integer) settings.get(key);
    }

}
