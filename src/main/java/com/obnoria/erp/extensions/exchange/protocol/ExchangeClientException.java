/*
 * Checked exception raised by exchange clients, carrying a message, a cause, or both.
 */
package com.obnoria.erp.extensions.exchange.protocol;

public class ExchangeClientException extends Exception {
    public ExchangeClientException(String message) {
        super(message);
    }
    public ExchangeClientException(String message, Throwable cause) {
        super(message, cause);
    }
    public ExchangeClientException(Throwable cause) {
        super(cause);
    }
}
