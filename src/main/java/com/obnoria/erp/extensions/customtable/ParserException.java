/*
 * Checked exception for custom table parsing; its three constructors pass the message and cause to
 * Exception.
 */
package com.obnoria.erp.extensions.customtable;

public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }

    public ParserException(Throwable cause) {
        super(cause);
    }

    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
