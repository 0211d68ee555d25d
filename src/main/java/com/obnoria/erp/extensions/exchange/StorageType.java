/*
 * Chooses whether ResultGet.saveToFile writes to the app's internal or its external files folder.
 */
package com.obnoria.erp.extensions.exchange;

/**
 * @noinspection unused
 */
public enum StorageType {
    INTERNAL, EXTERNAL
}
