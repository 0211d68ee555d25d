/*
 * Groups string constants used as lookup keys: one nested set names settings sections, the other
 * names assistant dialogs; members of an interface are implicitly public, so other packages can
 * reach both.
 */
package com.obnoria.erp.configuration;

/**
 * Ключи для конфигурации.
 */
public interface Keys {

    /**
     * Keys passed to LiteErp.getSettings; the customers reference screen reads REFERENCES_SETTINGS
     * to decide route highlighting.
     */
    static interface SettingsKeys {
        public static final String CONNECT_TO_SERVER_SETTINGS = "CONNECT_TO_SERVER_SETTINGS";
        public static final String GPS_SETTINGS = "GPS_SETTINGS";
        public static final String INFO_SETTINGS = "INFO_SETTINGS";
        public static final String RESET_TABLES_SETTINGS = "RESET_TABLES_SETTINGS";
        public static final String GLOBAL_SETTINGS = "GLOBAL_SETTINGS";
        public static final String PRINTER_SETTINGS = "PRINTER_SETTINGS";
        public static final String REFERENCES_SETTINGS = "REFERENCE_SETTINGS";
        public static final String EXCHANGE_REMOTE_SETTINGS = "EXCHANGE_REMOTE_SETTINGS";
        public static final String EXCHANGE_LOCALE_SETTINGS = "EXCHANGE_LOCALE_SETTINGS";
        public static final String ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS = "ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS";
        public static final String HELP_ASSISTENCE_SETTINGS = "HELP_ASSISTENCE_SETTINGS";
        public static final String PRODUCT_IMAGES_SETTINGS = "PRODUCT_IMAGES_SETTINGS";
    }

    /**
     * Keys passed to AssistantDialogManager.getDialog; the debt journal asks for FILTERS_HELP when
     * it is created.
     */
    static interface AssistantDialogsKeys {
        public static final String ON_SHOW_HELP_DOCUMENT = "ON_SHOW_HELP_DOCUMENT";
        public static final String ON_SHOW_HELP_JOURNAL = "ON_SHOW_HELP_JOURNAL";
        public static final String ON_CLOSE_DOCUMENT = "onCloseDocument";
        public static final String ON_SHOW_ABOUT_PROGRAM_HELP = "ON_SHOW_ABOUT_PROGRAM_HELP";
        public static final String FILTERS_HELP = "FILTERS_HELP";
    }
}
