/*
 * Checked exception raised when a post cannot be prepared, for example a missing table, column or
 * file.
 */
package com.obnoria.erp.extensions.exchange.data;

public class PostException extends Exception {
    public PostException(String detailMessage) {
        super(detailMessage);
    }

    public PostException(String message, Throwable e) {
        super(message, e);
    }
}
