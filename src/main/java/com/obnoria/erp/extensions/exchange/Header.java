/*
 * One "name: value" line of a text protocol header, with helpers that parse the value as a number.
 */
package com.obnoria.erp.extensions.exchange;

import com.obnoria.erp.extensions.exchange.protocol.ExchangeClientException;

public class Header {
    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * CRLF ends each header line.
     */
    public static final String END_OF_HEADER = "\r\n";


    /**
     * For example, name "Length" and value "12" give "Length: 12\r\n".
     */
    public String getHeaderString() {
        return name + ": " + value + END_OF_HEADER;
    }

    public String getValue() {
        return value;
    }

    /**
     * A value that is not a number, null included, becomes an ExchangeClientException that names
     * the header and the raw value.
     */
    public int getValueAsInt() throws ExchangeClientException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ExchangeClientException("Error parsing to int " + name + " header: " + value);
        }
    }

    public long getValueAsLong() throws ExchangeClientException {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new ExchangeClientException("Error parsing to long " + name + " header: " + value);
        }
    }
}
