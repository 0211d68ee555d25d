package com.obnoria.erp.configuration.preselling.activities;

import android.os.Bundle;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTable;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.helpers.DocumentHelper;
import com.obnoria.erp.configuration.preselling.models.InvoiceDocumentModel;
import com.obnoria.erp.configuration.preselling.settings.PaymentDocumentSettings;
import com.obnoria.erp.data.DocumentTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.Utils;


/**
 * A payment: the sum a customer pays, on its own or against a base document (an order or a debt)
 * whose customer and sum it takes. The payment settings may forbid changing it once saved or sent.
 */
public class InvoiceDocument extends CustomerDocumentActivity {

    @Override
    public InvoiceDocumentModel getModel() {
        return (InvoiceDocumentModel) super.getModel();
    }

    public InvoiceTable getTable() {
        return (InvoiceTable) getModel().getTable();
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        initCustomerView();
        findViewById(R.id.base_doc).setOnClickListener(this::selectBaseDocument);
        super.onInitViews(savedInstanceState);
    }

    /**
     * A payment has no lines.
     */
    @Override
    protected void initSubTables() {
    }

    @Override
    protected boolean isEditable() {
        PaymentDocumentSettings settings = LiteErp.getSettings("PAYMENT_DOCUMENT_SETTINGS");
        if (settings.isForbidEditSaved() && !getModel().isNew()) {
            return false;
        }
        return !(settings.isForbidEditSentDocument() && getTable().getSendStatus() == 1);
    }

    @Override
    protected void updateView() {
        InvoiceTable table = getTable();
        showHeader();
        ((TextView) findViewById(R.id.base_doc)).setText(
                table.getBaseDoc() == null ? null : Utils.getUnderLineText(table.getBaseDoc()));
        ((EditText) findViewById(R.id.sum)).setText(
                table.getSum() == null ? "" : Utils.getRoundedDecimalString(table.getSum()));
        ((EditText) findViewById(R.id.info)).setText(table.getInfo());

        boolean editable = isEditable();
        for (int id : new int[]{R.id.customer, R.id.base_doc, R.id.sum, R.id.info}) {
            findViewById(id).setEnabled(editable);
        }
        findViewById(R.id.request_focus_btn).requestFocus();
    }

    /**
     * A sum that isn't a number is kept as none; a comma counts as the decimal mark.
     */
    @Override
    protected void updateModel() {
        InvoiceTable table = getTable();
        String sumText = ((EditText) findViewById(R.id.sum)).getText().toString().trim().replace(',', '.');
        Double sum;
        try {
            sum = sumText.isEmpty() ? null : Utils.getRoundedDecimal(Double.parseDouble(sumText));
        } catch (NumberFormatException e) {
            sum = null;
        }
        if (sum == null ? table.getSum() != null : !sum.equals(table.getSum())) {
            setModified();
        }
        table.setSum(sum);
        table.setInfo(readInfo(table.getInfo()));
    }

    @Override
    protected boolean validateDocument() {
        Double sum = getTable().getSum();
        if (sum == null || sum <= 0) {
            AlertHelper.simpleAlert(this, R.string.sum_is_mandatory, null).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCustomerSelected(CustomerTable customer) {
        if (customer == null || customer.getCode().equals(getTable().getCustomerCode())) {
            return;
        }
        updateModel();
        getTable().setCustomerCode(customer.getCode());
        getTable().setCustomerName(customer.getName());
        setModified();
        updateView();
    }

    /**
     * Pays the base document: its number, its customer, and its sum (the remaining debt of a debt).
     */
    @Override
    protected void onBaseDocumentSelected(DocumentTable baseDocument) {
        if (baseDocument == null) {
            return;
        }
        updateModel();
        InvoiceTable table = getTable();
        table.setBaseDoc(baseDocument.getNumber());
        if (baseDocument instanceof DocumentWithCustomerTable) {
            DocumentWithCustomerTable document = (DocumentWithCustomerTable) baseDocument;
            if (document.getCustomerCode() != null) {
                table.setCustomerCode(document.getCustomerCode());
                table.setCustomerName(document.getCustomerName());
            }
        }
        if (baseDocument instanceof OrderTable) {
            table.setSum(((OrderTable) baseDocument).getSum());
        } else if (baseDocument instanceof DebtTable) {
            DebtTable debt = (DebtTable) baseDocument;
            table.setSum(debt.getDebt() != null ? debt.getDebt() : debt.getSum());
        }
        setModified();
    }

    @Override
    protected void onMenuCreated(Menu menu) {
        super.onMenuCreated(menu);
        DocumentHelper.displayMenuAccordingToRole(menu);
    }
}
