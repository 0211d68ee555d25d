/*
 * Identity alias lookup: get returns its key unchanged.
 */
package com.obnoria.erp.configuration;

public class NameAliases {

    public String get(String key) {
        return key;
    }
}
