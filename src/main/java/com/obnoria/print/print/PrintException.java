/*
 * Checked printing error whose message is either given directly with a cause, or looked up as a
 * string resource, optionally formatted with arguments, through the context held by Global.
 */
package com.obnoria.print.print;

import com.obnoria.print.helper.Global;

public class PrintException extends Exception {

    public PrintException(int messageResId) {
        super(Global.getAppContext().getString(messageResId));
    }

    public PrintException(int messageResId, Object ...args) {
        super(Global.getAppContext().getString(messageResId, args));
    }

    public PrintException(String message, Throwable cause) {
        super(message, cause);
    }

}
