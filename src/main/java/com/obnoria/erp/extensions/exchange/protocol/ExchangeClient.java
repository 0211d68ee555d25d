/*
 * Common contract for exchange transports. A caller configures the listener, log and user agent,
 * calls connect, and then posts, gets, lists or deletes files. Operations return HTTP-style status
 * codes, and failures are reported through ExchangeClientException or IOException.
 */
package com.obnoria.erp.extensions.exchange.protocol;

import com.obnoria.erp.extensions.exchange.ExchangeLog;
import com.obnoria.erp.extensions.exchange.GetList;
import com.obnoria.erp.extensions.exchange.ResultGet;
import com.obnoria.erp.extensions.exchange.data.ResultPost;

import java.io.IOException;

public interface ExchangeClient {
    /**
     * Status values follow HTTP numbering, for example 404 for a file that does not exist.
     */
    public static final int OK = 200;
    public static final int NOT_AUTHORIZED = 401;
    public static final int NOT_AUTHORIZED_BINDING = 403;
    public static final int NOT_FOUND = 404;
    public static final int SERVER_ERROR = 501;

    public void setTransferListener(DataTransferListener listener);
    public void setExchangeLog(ExchangeLog log);
    public void setUserAgent(String userAgent, String deviceId);
    public void setConnectionType(int connectionType);
    public void connect() throws IOException, ExchangeClientException;
    public int post(ResultPost result) throws IOException, ExchangeClientException;
    public int get(ResultGet result) throws IOException, ExchangeClientException;
    public int deleteOnServer(String file) throws IOException, ExchangeClientException;
    public int list(GetList getList) throws IOException, ExchangeClientException;
    public void close() throws IOException;
    public int updateLicense() throws IOException, ExchangeClientException;
}
