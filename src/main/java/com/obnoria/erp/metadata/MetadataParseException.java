/*
 * Unchecked exception that MetadataXMLParser.parse throws, wrapping any failure while reading the
 * metadata file.
 */
package com.obnoria.erp.metadata;

public class MetadataParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MetadataParseException(String message) {
        super(message);
    }

    public MetadataParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
