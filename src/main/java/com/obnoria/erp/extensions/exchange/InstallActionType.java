/*
 * Chooses how DbInstall.installTable installs a received table.
 */
package com.obnoria.erp.extensions.exchange;

/**
 * @noinspection unused
 */
public enum InstallActionType {
    REPLACE, UPDATE
}
