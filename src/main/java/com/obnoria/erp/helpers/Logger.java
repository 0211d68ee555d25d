/*
 * Central logging facade: every call funnels into log(level, tag, text), which writes "tag: text"
 * to an SLF4J logger at the matching level and then passes the same level, tag and text to one
 * optional static listener. The convenience overloads supply the tag in one of two ways: the
 * default tag, or a class's fully qualified name. For throwables, they supply an Android
 * stack-trace string as the text. The listener is shared process-wide, so setting a new one
 * replaces the previous one, and null stops notifications.
 */
package com.obnoria.erp.helpers;

import android.util.Log;

import org.slf4j.LoggerFactory;

public class Logger {

    /**
     * Tag used by every overload that takes neither a tag nor a class.
     */
    public static final String DEFAULT_TAG = "LiteERP";

    /**
     * Called synchronously on the logging thread after the SLF4J write, with the raw tag and text
     * rather than the combined "tag: text" line.
     */
    public interface Listener{
        void addedToLog(Level level, String tag, String text);
    }

    public enum Level { VERBOSE, DEBUG, INFO, WARNING, ERROR}

    private static final org.slf4j.Logger slf4gLogger = LoggerFactory.getLogger(Logger.class);

    /**
     * Single shared subscriber, replaced by setListener; null means nobody is notified.
     */
    private static Listener listener;

    public static void log(Level level, String tag, String text) {
        // A null text becomes a fixed placeholder, so both SLF4J and the listener receive a
        // non-null message.
        if(text == null)
            text = "message is null";
        switch (level){
            case ERROR:
                slf4gLogger.error(tag + ": " + text);
                break;
            case WARNING:
                slf4gLogger.warn(tag + ": " + text);
                break;
            case INFO:
                slf4gLogger.info(tag + ": " + text);
                break;
            case DEBUG:
                slf4gLogger.debug(tag + ": " + text);
                break;
            case VERBOSE:
                // VERBOSE has no SLF4J level of its own and is written at trace.
                slf4gLogger.trace(tag + ": " + text);
                break;
        }
        // The listener is notified for every level, independently of whether the SLF4J
        // configuration filters that level out.
        if (listener != null) {
            listener.addedToLog(level, tag, text);
        }
    }

    public static void log(Level level, String text){
        log(level, DEFAULT_TAG, text);
    }

    public static void error(String tag, String text){
        log(Level.ERROR, tag, text);
    }

    public static void error(Class<?> clazz, String text) {
        // The class's fully qualified name becomes the tag, e.g.
        // com.obnoria.erp.print.PrintFormsParser.
        log(Level.ERROR, clazz.getName(), text);
    }

    public static void warning(String text){
        log(Level.WARNING, DEFAULT_TAG, text);
    }

    public static void warning(String tag, String text){
        log(Level.WARNING, tag, text);
    }

    public static void warning(Class<?> clazz, String text) {
        warning(clazz.getName(), text);
    }

    public static void error(String text){
        log(Level.ERROR, DEFAULT_TAG, text);
    }

    public static void info(String text){
        log(Level.INFO, DEFAULT_TAG, text);
    }

    public static void info(String tag, String text){
        log(Level.INFO, tag, text);
    }

    public static void info(Class<?> clazz, String text) {
        log(Level.INFO, clazz.getName(), text);
    }

    public static void debug(String text) {
        log(Level.DEBUG, DEFAULT_TAG, text);
    }

    public static void debug(String tag, String text) {
        log(Level.DEBUG, tag, text);
    }

    public static void verbose(String text){
        log(Level.VERBOSE, DEFAULT_TAG, text);
    }

    public static void exception(Throwable throwable){
        // The whole stack trace, including its causes, is logged as one ERROR message under the
        // default tag.
        String text = Log.getStackTraceString(throwable);
        error(text);
    }

    public static void exception(String tag, Throwable throwable){
        String text = Log.getStackTraceString(throwable);
        error(tag, text);
    }

    public static void setListener(Listener listener){
        Logger.listener = listener;
    }
}
