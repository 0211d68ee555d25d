/*
 * Dialog for entering a product count and a price during a store check. The caller sets an OK
 * listener and calls showSelectProductCountDialog, and onStart then fills the price text and the
 * picker. On OK the price text is parsed back into price before the listener runs, so the listener
 * can read getPrice and getSelectedProductCount. It shows no sum.
 */
package com.obnoria.erp.configuration.preselling.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.widgets.NumberPicker;

public class StorecheckProductCountDialog extends Dialog {
    private double initCount;
    private String name;
    private Double price;
    private NumberPicker numPicker;
    private View.OnClickListener okListener;


    public StorecheckProductCountDialog(Activity activity) {
        super(activity, StyleHelper.getDialogTheme());
    }

    public void showSelectProductCountDialog(Double initCount, String name, Double price) {
        this.name = name;
        this.price = price == null ? 0.0 : price;
        this.initCount = initCount;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_storecheck_product_count);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TextView priceTxView = ((TextView) findViewById(R.id.price));
        String underline;
        // Prices below 0.004, including the 0.0 that a null argument becomes, show as an empty
        // field. Left empty, that text yields a null price on OK because parsing an empty string
        // throws NumberFormatException.
        if (price == null || price < 0.004){
            underline = "";
        } else {
            double priceDouble = price;
            underline = Utils.getRoundedDecimalString(priceDouble);
        }
        priceTxView.setText(underline);

        numPicker = (NumberPicker) findViewById(R.id.np_product_count);
        numPicker.setFormatter(NumberPicker.THREE_DOUBLE_DIGIT_FORMATTER);
        // A zero count opens at one unit.
        if (initCount == 0.0) {
            initCount = 1;
        }
        numPicker.setCurrent(initCount);
        ((Button) findViewById(com.obnoria.erp.liteerp.R.id.btn_ok)).setOnClickListener(view -> {
            TextView dialogPrice = (TextView)findViewById(R.id.price);
            if (dialogPrice.getText() == null){
                price = null;
            } else {
                String strPrice = dialogPrice.getText().toString();
                // Accepts a decimal comma, so 3,50 parses as 3.5. Text that is not a number sets
                // price to null instead of keeping the previous value.
                strPrice = strPrice.replace(',', '.');
                try {
                    price = Double.parseDouble(strPrice);
                } catch (NumberFormatException e){
                    price = null;
                }
            }
            if (okListener != null)
                okListener.onClick(view);
        });

        findViewById(com.obnoria.erp.liteerp.R.id.btn_cancel).setOnClickListener(view -> cancel());

        setTitle(name);

        findViewById(R.id.request_focus_btn).requestFocus();
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public void setOkListener(View.OnClickListener onClickListener) {
        this.okListener = onClickListener;
    }
    public void closeDialog () {
        this.cancel();
    }

    /**
     * numPicker is assigned in onStart, so this method and getNumberPicker give a picker only
     * after the dialog has been shown.
     */
    public double getSelectedProductCount() {
        return numPicker.getCurrent();
    }

    public NumberPicker getNumberPicker() {
        return numPicker;
    }
}
