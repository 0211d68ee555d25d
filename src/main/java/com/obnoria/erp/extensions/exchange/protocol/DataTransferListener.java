/*
 * Callbacks through which an exchange client reports the start and byte progress of a transfer.
 */
package com.obnoria.erp.extensions.exchange.protocol;

public interface DataTransferListener {
    public void onStartTransfer(PtpMethodType uri, String fileName);

    public void onBodyTransfer(PtpMethodType uri, int cur);

    public void onStartBodyTransfer(PtpMethodType uri, int cur);
}
