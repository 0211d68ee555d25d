/*
 * Dialog for choosing how many units of a product go into an order, showing the price and a
 * running sum of count times price times a multiplier. The caller sets packaging and an OK
 * listener and then calls show. show stores the product data before Dialog.show triggers onCreate
 * and onStart, and onStart wires every view from those fields. The multiplier koef is 1.0 for
 * pieces or the packaging size when the package checkbox is on, and getKoef reads it back. A
 * product cursor is opened lazily for prices and additional info and is closed on dismiss.
 */
package com.obnoria.erp.configuration.preselling.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.widgets.NumberPicker;

import java.util.List;

public class OrderProductCountDialog extends Dialog {
    private double initCount;
    private String code;
    private String name;
    private Double price;
    private int priceDecimalScale = 2;
    private NumberPicker numPicker;
    private View.OnClickListener okListener;
    /**
     * Static, so whether the additional-info panel is shown carries over to every later instance
     * of this dialog in the process.
     */
    public static boolean addedInfoShowStatus = false;
    /**
     * Units per package. It must be set through setPackaging before show, because onStart reads
     * it.
     */
    private double packaging;
    /**
     * Multiplier applied to the count in the sum: 1.0 in piece mode, packaging in package mode.
     */
    private double koef = 1.0;
    private TextView txTypeCalculation;
    private TextView txCountInPack;
    private Cursor productCursor;
    /**
     * True only when getProductCursor opened the cursor, so closeProductCursor closes only a
     * cursor this dialog opened.
     */
    private boolean closeCursorRequired;

    public double getKoef() {
        return koef;
    }

    public void setPackaging(double packaging) {
        this.packaging = packaging;
    }

    public OrderProductCountDialog(Activity activity) {
        super(activity, StyleHelper.getDialogTheme());
    }

    public void show(String code, Double initCount, String name, Double price, double koef) {
        show(code, initCount, name, price, koef, 2);
    }

    /**
     * initCount must be non-null because it is unboxed into a double field, and a null price is
     * stored as 0.0. The dismiss listener is set after show returns and closes the cursor on any
     * later dismiss, including cancel.
     */
    public void show(String code, Double initCount, String name, Double price, double koef, final int priceDecimalScale) {
        this.koef = koef;
        this.code = code;
        this.name = name;
        this.price = price == null ? 0.0 : price;
        this.priceDecimalScale = priceDecimalScale;
        this.initCount = initCount;
        show();
        setOnDismissListener(di -> closeProductCursor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_product_count_edit);
    }

    @Override
    protected void onStart() {
        super.onStart();
        txTypeCalculation = (TextView) findViewById(R.id.text_count_type);
        txCountInPack = (TextView) findViewById(R.id.text_count_in_pack);

        if (OrderDocumentModel.isSetCustomPriceEnabled()) {
            // Underlined price label and value show that the price can be changed
            TextView txText = (TextView) findViewById(R.id.text_price);
            String underline = txText.getText().toString();
            txText.setText(Utils.getUnderLineText(underline));
            TextView txValue = (TextView) findViewById(R.id.price);
            underline = getFormattedPrice(price);
            txValue.setText(Utils.getUnderLineText(underline));
        } else {
            ((TextView) findViewById(R.id.price)).setText(getFormattedPrice(price));
        }
        // A new line, with count 0, opens in package mode when the INPUT_PRODUCTS_IN_PACK setting
        // is on. This test must come before initCount is raised to 1 below.
        if (initCount == 0 && ((OrderDocumentSettings) LiteErp.getConfiguration().getSettingsManager()
                        .getSettingsInstance("ORDER_DOCUMENT_SETTINGS")).getSettingsItem(OrderDocumentSettings
                        .INPUT_PRODUCTS_IN_PACK).getBoolStatus()) {
            koef = packaging;
        }
        CheckBox cb = ((CheckBox) findViewById(R.id.cbx_packaging));
        // The checkbox mirrors koef. With koef 1.0 it starts unchecked, and with packaging 12
        // chosen above it starts checked. A packaging of exactly 1.0 also starts unchecked.
        cb.setChecked(koef != 1.0);
        setTypeCalculation(cb.isChecked());
        cb.setOnClickListener(view -> {
            CheckBox check = (CheckBox) view;
            koef = check.isChecked() ? packaging : 1.0;
            setTypeCalculation(check.isChecked());
            // Recomputes the sum at once: for count 3, price 12.5 and packaging 6 it shows 225
            // when checked, and 37.5 after unchecking.
            setSum(getNumberPicker().getCurrent());
        });
        processSetCustomPrice();
        numPicker = (NumberPicker) findViewById(R.id.np_product_count);
        numPicker.setFormatter(NumberPicker.THREE_DOUBLE_DIGIT_FORMATTER);
        numPicker.setOnChangeListener((picker, oldval, newval) -> setSum(newval));
        // A zero count defaults to one unit, so the picker and the sum never start at zero.
        if (initCount == 0.0) {
            initCount = 1;
        }
        numPicker.setCurrent(initCount);
        setSum(initCount);
        ((Button) findViewById(com.obnoria.erp.liteerp.R.id.btn_ok)).setOnClickListener(view -> {
            // Counts above 999,999,999,999 are refused with an alert, the OK listener is not
            // called and the dialog stays open.
            if (getSelectedProductCount() > 9.99999999999E11) {
                AlertHelper.simpleAlert(getContext(), R.string.alert_too_high_count, null).show();
            } else {
                if (okListener != null)
                    okListener.onClick(view);
            }
        });

        findViewById(com.obnoria.erp.liteerp.R.id.btn_cancel).setOnClickListener(view -> cancel());

        setTitle(name);

        initializeAdditionalInfo();
        findViewById(R.id.request_focus_btn).requestFocus();
    }

    /**
     * When custom prices are enabled, both the price value and its label open the price chooser.
     */
    private void processSetCustomPrice() {
        if (!OrderDocumentModel.isSetCustomPriceEnabled())
            return;

        View.OnClickListener oListener = view2 -> {
            final List<ProductsReferenceModel.PriceInfo> all_prices = ProductsReferenceModel.getAllPrices(getProductCursor());
            // With no stored prices for the product, the user goes straight to manual entry.
            if (all_prices.size() == 0) {
                showEnterPriceDialog();
            } else {

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.price_set_title);

                final ArrayAdapter<String> priceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_item);
                for (ProductsReferenceModel.PriceInfo info : all_prices) {
                    priceAdapter.add(info.presentation + ": " + getFormattedPrice(info.price, info.decimalScale));
                }
                // The another-price entry is added last, so its index is getCount() - 1. With two
                // stored prices, indexes 0 and 1 pick a price and 2 opens manual entry.
                priceAdapter.add(getContext().getString(R.string.another_price));

                builder.setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> dialog.dismiss());

                builder.setAdapter(priceAdapter, (dialog, which) -> {
                    if (which == priceAdapter.getCount() - 1) {
                        showEnterPriceDialog();
                    } else {
                        updatePrice(all_prices.get(which).price, all_prices.get(which).decimalScale);
                    }
                });
                builder.show();
            }
        };

        TextView txValue = (TextView) findViewById(R.id.price);
        TextView txText = (TextView) findViewById(R.id.text_price);

        txValue.setOnClickListener(oListener);
        txText.setOnClickListener(oListener);
    }

    /**
     * Queries the product by code once and reuses the cursor. After closeProductCursor clears it,
     * the next call queries again.
     */
    private Cursor getProductCursor() {
        if (null == productCursor) {
            productCursor = ReferenceHelper.getCursorRecordByCode(ProductTable.class, code);
            closeCursorRequired = true;
        }
        return productCursor;
    }

    private void closeProductCursor() {
        if (closeCursorRequired && null != productCursor) {
            productCursor.close();
            productCursor = null;
        }
    }

    /**
     * Prefills the entry box with the price text currently shown.
     */
    private void showEnterPriceDialog() {
        final TextView txValue = (TextView) findViewById(R.id.price);
        AlertHelper.showTextBoxAlert(getContext(), R.string.price_set_title, R.layout.dialog_edit_price,
                txValue.getText().toString(),
                (dialog, value) -> {
                    // A decimal comma counts as a dot; empty input and text that is not a number
                    // are ignored.
                    if (value != null && !"".equals(value)) {
                        try {
                            updatePrice(Double.parseDouble(value.replace(',', '.')));
                        } catch (NumberFormatException ignored) {
                            // The current price is kept.
                        }
                    }
                });
    }

    /**
     * Keeps the current decimal scale; used for typed prices.
     */
    private void updatePrice(double price) {
        updatePrice(price, priceDecimalScale);
    }

    /**
     * Also stores the chosen price's own scale, so later formatting of this dialog's price uses
     * it, and refreshes the sum with the picker's current count. The value is always underlined
     * because this path is reached only with custom prices enabled.
     */
    private void updatePrice(double price, int scale) {
        this.price = price;
        priceDecimalScale = scale;

        TextView txView = (TextView) findViewById(R.id.price);
        String underlinePrice = getFormattedPrice(price);
        txView.setText(Utils.getUnderLineText(underlinePrice));
        setSum(getSelectedProductCount());
    }

    private String getFormattedPrice(double val) {
        return getFormattedPrice(val, priceDecimalScale);
    }

    private String getFormattedPrice(double val, int decimalScale) {
        return Utils.getRoundedDecimalString(val, decimalScale);
    }

    /**
     * Without a configured additional-data field, a fixed hint is shown and the product cursor is
     * not opened.
     */
    private void initializeAdditionalInfo() {
        String info;
        if(!ProductsReferenceModel.isAdditionalDataSet()){
            info = LiteErp.getAppContext().getResources().getString(R.string.additional_data_no_field_set_info);
        } else {
            info = ProductsReferenceModel.getAdditionalInfoData(getProductCursor());
        }


        ((CheckBox)findViewById(R.id.cb_additional_info)).setChecked(addedInfoShowStatus);
        findViewById(R.id.cb_additional_info).setOnClickListener(view -> {
            changeAddedInfo();
            showAddedInfo();
        });
        ((TextView) findViewById(R.id.additional_info)).setText(info);
        showAddedInfo();
    }

    /**
     * Focus moves to the panel only when it becomes visible.
     */
    public void showAddedInfo() {
        View info = findViewById(R.id.additional_info);
        info.setVisibility(addedInfoShowStatus ? View.VISIBLE : View.GONE);
        if (addedInfoShowStatus) {
            info.requestFocus();
        }
    }

    private void changeAddedInfo() {
        addedInfoShowStatus = !addedInfoShowStatus;
    }

    /**
     * In package mode the count label shows the packaging value followed by the pcs_in_pack text;
     * in piece mode that label is cleared and hidden.
     */
    private void setTypeCalculation(boolean isPackageCalc) {
        if (this.txTypeCalculation != null)
            this.txTypeCalculation.setText(isPackageCalc ? R.string.packaging_label : R.string.pcs_label);
        if (this.txCountInPack != null) {
            this.txCountInPack.setText(isPackageCalc ? packaging + this.getContext().getString(R.string.pcs_in_pack) : "");
            this.txCountInPack.setVisibility(isPackageCalc ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * For 2 packages of 6 at price 1.5 the product is 2 × 1.5 × 6 = 18, shown rounded by
     * Utils.getRoundedDecimalString.
     */
    private void setSum(Double val) {
        double sum = val * price * koef;
        ((TextView) findViewById(R.id.sum)).setText(Utils.getRoundedDecimalString(sum));
    }

    /**
     * Returns the price as last chosen in the dialog, which can differ from the one passed to
     * show.
     */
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
