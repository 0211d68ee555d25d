/*
 * Transfer operation kinds, used to tag listener progress callbacks.
 */
package com.obnoria.erp.extensions.exchange.protocol;

public enum PtpMethodType {
    GET,
    POST,
    LIST,
    DELETE;
}
