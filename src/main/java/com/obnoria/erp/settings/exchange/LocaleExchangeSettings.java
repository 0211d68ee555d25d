package com.obnoria.erp.settings.exchange;

import com.obnoria.erp.liteerp.R;

/**
 * Exchange with the office's server in the local network; TCP/IP only.
 */
public class LocaleExchangeSettings extends ExchangeSettings {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getDefaultHost() {
        return "192.168.0.1";
    }

    @Override
    protected boolean isDropboxAllowed() {
        return false;
    }

    @Override
    public int getSettingsTitle() {
        return R.string.exchange_locale_title;
    }
}
