/*
 * Exposes the app's configured print forms through an eagerly created singleton. Each call
 * re-reads the configuration via PrintFormsParser, so the result reflects the file's current
 * contents. Any read or parse failure is shown to the user as a long toast and turned into an
 * empty list.
 */
package com.obnoria.erp.managers;

import android.content.Context;
import android.widget.Toast;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.print.PrintForm;
import com.obnoria.erp.print.PrintFormsParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrintFormsManager {

    private static final PrintFormsManager instance = new PrintFormsManager();

    public static PrintFormsManager getInstance() {
        return instance;
    }

    private PrintFormsManager() {

    }

    public List<PrintForm> getPrintForms() {
        Context appContext = LiteErp.getAppContext();
        // Stays null when parsing throws, which selects the empty-list return below; that list is
        // immutable, so callers must not add to it.
        List<PrintForm> printForms = null;
        try {
            printForms = PrintFormsParser.parsePrintForms(appContext);
        } catch (Exception ex) {
            Toast.makeText(LiteErp.getAppContext(), appContext.getString(R.string.failed_to_get_print_forms,
                    ex.getMessage()), Toast.LENGTH_LONG).show();
        }
        if (printForms == null) {
            return Collections.emptyList();
        }
        return printForms;
    }

    /**
     * Keeps forms whose document equals the argument exactly (case-sensitive) and returns them in
     * a new mutable list.
     */
    public List<PrintForm> getPrintForms(String document) {
        List<PrintForm> printForms = new ArrayList<>();
        for (PrintForm printForm : getPrintForms()) {
            if (printForm.getDocument().equals(document)) {
                printForms.add(printForm);
            }
        }
        return printForms;
    }

}
