/*
 * Signals log rollover once the active file's length reaches the configured maximum file size.
 */
package com.obnoria.erp.logger;

import java.io.File;

public class SizeBasedTriggeringPolicy<E> extends ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy<E> {

    @Override
    public boolean isTriggeringEvent(File activeFile, E event) {
        return activeFile.length() >= getMaxFileSize().getSize();
    }
}
