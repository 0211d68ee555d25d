package com.obnoria.print.print;

/**
 * Implementations report every failure as PrintException, so callers handle one checked type.
 */
public interface Print {

    /**
     * Print test print
     * @throws PrintException
     */
    void printTest() throws PrintException;

    /**
     * Print text data.
     * @param text
     * @throws PrintException
     */
    void print(String text) throws PrintException;
}
