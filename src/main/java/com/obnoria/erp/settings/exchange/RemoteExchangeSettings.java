package com.obnoria.erp.settings.exchange;

import com.obnoria.erp.liteerp.R;

/**
 * Exchange from outside the office: its server over the internet, or a Dropbox folder.
 */
public class RemoteExchangeSettings extends ExchangeSettings {
    private static final long serialVersionUID = 1L;

    @Override
    protected String getDefaultHost() {
        return "10.0.0.1";
    }

    @Override
    public int getSettingsTitle() {
        return R.string.exchange_remote_title;
    }
}
