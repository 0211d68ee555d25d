/*
 * Gives empty bodies for every callback of the exchange thread's completion, prepare, install and
 * actions listeners and of DataTransferListener, so a subclass overrides only the events it needs;
 * ExchangeService hands one instance to every listener slot of an ExchangeThread.
 */
package com.obnoria.service.exchange;

import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.data.Post;
import com.obnoria.erp.extensions.exchange.protocol.DataTransferListener;
import com.obnoria.erp.extensions.exchange.protocol.PtpMethodType;

public class ExchangeListenerAdapter implements ExchangeThread.Listener, ExchangeThread.PrepareListener, DataTransferListener, ExchangeThread.InstallListener, ExchangeThread.ActionsListener {
    @Override
    public void onExchangeDone(ExchangeLog exchangeLog, boolean withError) {

    }

    @Override
    public void onConnecting(String url) {

    }

    @Override
    public void onInstallingFiles() {

    }

    @Override
    public void onPreparingPost(Post post) {

    }

    @Override
    public void onStartTransfer(PtpMethodType method, String url) {

    }

    @Override
    public void onBodyTransfer(PtpMethodType method, int count) {

    }

    @Override
    public void onStartBodyTransfer(PtpMethodType method, int length) {

    }

    @Override
    public void onInstallFile(ResultGet result) {

    }

    @Override
    public void onUpdate(Post post) {

    }

    /**
     * Left empty, so actions requested during an exchange are ignored unless a subclass overrides
     * this method.
     */
    @Override
    public void performAction(ResultGet result, String action, String parameter) {

    }
}
