/*
 * Implemented by documents that can flip their send status, possibly throwing DocumentException.
 */
package com.obnoria.erp.configuration.preselling.models;

import com.obnoria.erp.activities.DocumentException;

public interface Sendable {
    void invertSendStatus() throws DocumentException;
}
