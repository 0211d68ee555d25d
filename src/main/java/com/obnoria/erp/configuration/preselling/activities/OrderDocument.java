package com.obnoria.erp.configuration.preselling.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.CatPricesTable;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.DeliveryTypesTable;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderSum;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.PayTypesTable;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.data.TradePointTable;
import com.obnoria.erp.configuration.preselling.dialogs.OrderProductCountDialog;
import com.obnoria.erp.configuration.preselling.helpers.DocumentHelper;
import com.obnoria.erp.configuration.preselling.models.OrderDocumentModel;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.ValueListTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.widgets.ValueListSpinner;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An order: the header (customer, trade point, price category, pay type, delivery and note) and
 * its products, picked in the order products reference (table or gallery). Line and order
 * discounts in percent or sum; a change of the price category or pay type may recalculate the
 * prices of the lines.
 */
public class OrderDocument extends CustomerDocumentActivity {
    private static final Logger logger = LoggerFactory.getLogger(OrderDocument.class);

    private static final String SUB_TABLE_PRODUCTS = "products";
    private static final String[] DOC_FIELDS = {OrderProductsTable.COUNT, OrderProductsTable.PRICE, OrderProductsTable.KOEF};

    private OrderProductCountDialog productCountDialog;
    /**
     * The order line edited in the quantity dialog.
     */
    private long editRecordId;

    @Override
    public OrderDocumentModel getModel() {
        return (OrderDocumentModel) super.getModel();
    }

    public OrderTable getTable() {
        return (OrderTable) getModel().getTable();
    }

    private OrderDocumentSettings getSettings() {
        return LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        initTabs(R.layout.doc_order_head, R.id.order_head, R.layout.doc_order_products, R.id.order_products);

        // Line weights are kept only when the products have a weight.
        OrderDocumentModel.setHasWeight(LiteErpOrmHelper.hasColumn(ProductTable.class, ProductTable.WEIGHT));

        initCustomerView();
        findViewById(R.id.delivery_date).setOnClickListener(view -> selectDeliveryDate());
        initTradePointView();
        ((ValueListSpinner) findViewById(R.id.cat_price)).setListener((item, isFirstCall) -> {
            if (!item.getValue().equals(getTable().getCatPrice())) {
                getTable().setCatPrice(item.getValue());
                setModified();
                askRecalculatePrices(R.string.recalculate_price_question);
            }
        });
        ((ValueListSpinner) findViewById(R.id.pay_type)).setListener((item, isFirstCall) -> {
            if (!item.getValue().equals(getTable().getPayType())) {
                getTable().setPayType(item.getValue());
                setModified();
                askRecalculatePrices(R.string.recalculate_price_pay_type_question);
            }
        });
        ((ValueListSpinner) findViewById(R.id.delivery_type)).setListener((item, isFirstCall) -> {
            if (!item.getValue().equals(getTable().getDeliveryType())) {
                getTable().setDeliveryType(item.getValue());
                setModified();
            }
        });

        super.onInitViews(savedInstanceState);
    }

    @Override
    protected void initSubTables() {
        addSubTable(SUB_TABLE_PRODUCTS, R.id.table_products, OrderProductsTable.class, R.menu.document_list_context);
    }

    @Override
    protected boolean isEditable() {
        return !(getSettings().isForbidEditSentDocument() && getTable().getSendStatus() == 1);
    }

    @Override
    protected void updateView() {
        OrderTable table = getTable();
        showHeader();

        List<TradePointTable> tradePoints = new ArrayList<>();
        if (table.getCustomerCode() != null) {
            tradePoints = queryValueList(TradePointTable.class, TradePointTable.CUSTOMER_CODE, table.getCustomerCode());
        }
        table.setTradePoint(fillSpinner(R.id.trade_point, tradePoints, table.getTradePoint()));
        table.setCatPrice(fillSpinner(R.id.cat_price, getCatPrices(), table.getCatPrice()));
        table.setPayType(fillSpinner(R.id.pay_type, queryValueList(PayTypesTable.class, null, null), table.getPayType()));
        table.setDeliveryType(fillSpinner(R.id.delivery_type, queryValueList(DeliveryTypesTable.class, null, null), table.getDeliveryType()));

        TextView deliveryView = (TextView) findViewById(R.id.delivery_date);
        deliveryView.setText(table.getDelivery() > 0
                ? Utils.getUnderLineText(new SimpleDateFormat(DATE_FORMAT).format(new Date(table.getDelivery())))
                : null);
        ((EditText) findViewById(R.id.info)).setText(table.getInfo());
        showSums();

        boolean editable = isEditable();
        for (int id : new int[]{R.id.customer, R.id.trade_point, R.id.cat_price, R.id.pay_type,
                R.id.delivery_type, R.id.delivery_date, R.id.info}) {
            findViewById(id).setEnabled(editable);
        }
        findViewById(R.id.request_focus_btn).requestFocus();
    }

    @Override
    protected void updateModel() {
        getTable().setInfo(readInfo(getTable().getInfo()));
    }

    /**
     * The price categories the order may use: the customer's own ones when the settings link the
     * customer to its prices, else every category of the products' prices.
     */
    private List<CatPricesTable> getCatPrices() {
        if (getSettings().getSettingsItem(OrderDocumentSettings.HAS_CUSTOMER_ONLY_OWN_PRICES).getBoolStatus()) {
            String customerCode = getTable().getCustomerCode();
            String customerCatPrice = customerCode == null ? null : getModel().getCatPriceForCustomer(customerCode);
            return OrderDocumentModel.getCustomerCategoriesPrices(customerCatPrice);
        }
        return OrderDocumentModel.getCategoriesPrices();
    }

    private <T extends ValueListTable> List<T> queryValueList(Class<T> tableClass, String field, String value) {
        try {
            QueryBuilder<EmptyTable, Long> query = LiteErp.getConfiguration().getOrmManager()
                    .getTableDaoInstance(tableClass).getDao().queryBuilder().orderBy("_id", true);
            if (field != null) {
                query.where().eq(field, value);
            }
            List<T> result = new ArrayList<>();
            for (EmptyTable record : query.query()) {
                result.add(tableClass.cast(record));
            }
            return result;
        } catch (SQLException e) {
            logger.error("Failed to read value list {}", tableClass.getSimpleName(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Shows the values and selects the given one; a value missing from the list gives way to the
     * first one. Returns the selected value, null for an empty list.
     */
    private String fillSpinner(int spinnerId, List<? extends ValueListTable> values, String value) {
        ValueListSpinner spinner = (ValueListSpinner) findViewById(spinnerId);
        spinner.getAdapter().setItems(values);
        if (values.isEmpty()) {
            return value;
        }
        int position = value == null ? -1 : spinner.getAdapter().getPosition(value);
        if (position < 0) {
            position = 0;
        }
        spinner.setSelection(position);
        return spinner.getAdapter().getValue(position);
    }

    private void showSums() {
        OrderTable table = getTable();
        ((TextView) findViewById(R.id.sum)).setText(Utils.getRoundedDecimalString(table.getSum()));
        findViewById(R.id.weight_line).setVisibility(OrderDocumentModel.isHasWeight() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.weight)).setText(Utils.getRoundedDecimalString(table.getWeight()));
    }

    /**
     * Works out the sums, discount and weight of the order from its lines.
     */
    private void recalculateSums() {
        String sql = getModel().getSubTableSqlNoHierarchy(OrderProductsTable.TABLE_NAME);
        OrderSum sum;
        try (Cursor cursor = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(sql, null)) {
            sum = getModel().calculateSum(cursor);
        }
        OrderTable table = getTable();
        if (Math.abs(table.getSum() - sum.getSum()) > 0.001
                || Math.abs(table.getSumNoDiscount() - sum.getSumNoDiscount()) > 0.001) {
            setModified();
        }
        table.setSum(sum.getSum());
        table.setSumNoDiscount(sum.getSumNoDiscount());
        table.setDiscount(sum.getSumNoDiscount() - sum.getSum());
        table.setWeight(OrderDocumentModel.isHasWeight() ? sum.getTotalWeight() : null);
    }

    @Override
    protected void onSubTableUpdated(String subTableName) {
        recalculateSums();
        showSums();
    }

    // ---------------------------------- header ----------------------------------

    @Override
    protected void onCustomerSelected(CustomerTable customer) {
        if (customer == null) {
            return;
        }
        if (getSettings().isCreateOrderOnlyFromRoute() && !RoutesActivity.isCustomerInRouteToday(customer.getCode())) {
            AlertHelper.simpleAlert(this, R.string.customer_is_not_in_route, null).show();
            return;
        }
        double expiredDebt = getModel().checkExpiredDebt(customer);
        if (expiredDebt > 0) {
            String message = getString(R.string.client_has_expired_debt)
                    .replace("{expired_debt}", Utils.getRoundedDecimalString(expiredDebt))
                    .replace("{client_name}", customer.getName());
            AlertHelper.simpleAlertText(this, message, null).show();
            return;
        }
        OrderTable table = getTable();
        if (customer.getCode().equals(table.getCustomerCode())) {
            return;
        }
        updateModel();
        table.setCustomerCode(customer.getCode());
        table.setCustomerName(customer.getName());
        table.setTradePoint(null);
        setModified();

        String customerCatPrice = getModel().getCatPriceForCustomer(customer.getCode());
        List<String> customerCatPrices = customerCatPrice == null ? new ArrayList<>()
                : Arrays.asList(customerCatPrice.split(OrderDocumentModel.CUSTOMER_CAT_PRICE_SEPARATOR));
        if (customerCatPrices.isEmpty() || customerCatPrices.contains(table.getCatPrice())) {
            updateView();
        } else if (table.getCatPrice() == null || getModel().getSubTablesRecordsCount(OrderProductsTable.class) == 0) {
            table.setCatPrice(customerCatPrices.get(0));
            updateView();
        } else {
            updateView();
            // The customer buys at another price category than the lines were priced at.
            AlertHelper.yesNoAlert(this, R.string.another_cat_price_question, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    table.setCatPrice(customerCatPrices.get(0));
                    updateView();
                    recalculatePrices();
                }
            }).show();
        }
    }

    private void selectDeliveryDate() {
        final Calendar calendar = Calendar.getInstance();
        if (getTable().getDelivery() > 0) {
            calendar.setTimeInMillis(getTable().getDelivery());
        }
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            calendar.set(year, month, dayOfMonth);
            getTable().setDelivery(calendar.getTimeInMillis());
            setModified();
            ((TextView) findViewById(R.id.delivery_date)).setText(
                    Utils.getUnderLineText(new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime())));
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(R.string.select_delivery_date);
        dialog.show();
    }

    private void askRecalculatePrices(int questionId) {
        if (getModel().getSubTablesRecordsCount(OrderProductsTable.class) == 0) {
            return;
        }
        AlertHelper.yesNoAlert(this, questionId, (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                recalculatePrices();
            }
        }).show();
    }

    /**
     * Prices the lines again by the order's price category and pay type.
     */
    private void recalculatePrices() {
        if (getTable().getCatPrice() == null) {
            return;
        }
        getModel().recalculateOrderProductsSum(getModel().getId(), getTable().getCatPrice(), getTable().getPayType());
        updateSubTables();
    }

    // ---------------------------------- products ----------------------------------

    private void addProducts() {
        OrderTable table = getTable();
        if (!checkCustomerSelected(R.string.customer_not_selected_no_add_products)) {
            return;
        }
        CustomerTable customer = ReferenceHelper.getRecordByCode(CustomerTable.class, table.getCustomerCode());
        if (getSettings().isCheckPhoto() && customer != null && customer.isPhotoRequired() && !isPhotoTaken()) {
            AlertHelper.simpleAlert(this, R.string.add_products_impossible_photo_required, null).show();
            return;
        }
        if (getCatPrices().isEmpty()) {
            AlertHelper.simpleAlert(this, OrderDocumentModel.getCategoriesPrices().isEmpty()
                    ? R.string.no_add_products_because_of_no_products_prices
                    : R.string.no_add_products_because_of_no_customer_cat_price, null).show();
            return;
        }
        updateModel();
        Bundle extras = new Bundle();
        extras.putString(ProductsMultiSelectReference.EXTRA_PRICE, table.getCatPrice());
        extras.putString(ProductsMultiSelectReference.EXTRA_PAY_TYPE, table.getPayType());
        startProductsPicker(MyMetadata.REF_ORDER_PRODUCTS_TABLE, OrderProductsTable.TABLE_NAME, DOC_FIELDS, extras);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pickers write the lines themselves and close without a result.
        if (requestCode == DocumentProductsPicker.REQUEST_CODE) {
            updateSubTables();
        }
    }

    @Override
    protected void onSubTableItemClick(String subTableName, TableTreeChildrenView.ItemTag itemTag) {
        editRecord(itemTag.id);
    }

    @Override
    protected boolean onSubTableContextItemSelected(String subTableName, MenuItem item, long rowId) {
        int id = item.getItemId();
        if (id == R.id.change_record) {
            editRecord(rowId);
        } else if (id == R.id.discount_percent_record) {
            OrderProductsTable row = getRecord(rowId);
            if (row == null) {
                return true;
            }
            double sumNoDiscount = row.getSumNoDiscount() == null ? 0 : row.getSumNoDiscount();
            double discount = row.getDiscount() == null ? 0 : row.getDiscount();
            askNumber(R.string.enter_discount_percent,
                    sumNoDiscount == 0 ? 0 : OrderDocumentModel.getPercentDiscountFromSum(discount, sumNoDiscount),
                    percent -> {
                        if (percent <= 100) {
                            getModel().updateDiscountInPercent(rowId, percent);
                        }
                    });
        } else if (id == R.id.discount_sum_record) {
            OrderProductsTable row = getRecord(rowId);
            if (row == null) {
                return true;
            }
            askNumber(R.string.enter_discount_sum, row.getDiscount() == null ? 0 : row.getDiscount(), sum -> {
                if (sum <= (row.getSumNoDiscount() == null ? 0 : row.getSumNoDiscount())) {
                    getModel().updateDiscountInSum(rowId, sum);
                }
            });
        } else if (id == R.id.delete_record) {
            confirmDeleteRecord(() -> deleteRecord(rowId));
        } else {
            return false;
        }
        return true;
    }

    private OrderProductsTable getRecord(long rowId) {
        return (OrderProductsTable) getModel().getSubTableRecordById(OrderProductsTable.class, rowId);
    }

    private void editRecord(long rowId) {
        OrderProductsTable row = getRecord(rowId);
        if (row == null) {
            updateSubTables();
            return;
        }
        ProductTable product = getModel().getProductByCode(row.getCode());
        if (product == null) {
            Toast.makeText(this, R.string.product_was_removed, Toast.LENGTH_LONG).show();
            return;
        }
        editRecordId = rowId;
        Double packaging = product.getPackaging();
        double koef = row.getKoef() == null || row.getKoef() == 0 ? 1 : row.getKoef();
        OrderProductCountDialog dialog = getProductCountDialog();
        dialog.setPackaging(packaging == null || packaging == 0 ? 1 : packaging);
        dialog.show(row.getCode(), row.getCount() == null ? 0 : row.getCount(), row.getName(), row.getPrice(), koef,
                getPriceDecimalScale());
    }

    private int getPriceDecimalScale() {
        TableTreeLayout tableView = getSubTableView(SUB_TABLE_PRODUCTS);
        ColumnSettings columnSettings = tableView.getColumnSettings().getColumn(OrderProductsTable.PRICE);
        return columnSettings != null ? columnSettings.getDecimalScale() : 2;
    }

    private OrderProductCountDialog getProductCountDialog() {
        if (productCountDialog == null) {
            productCountDialog = new OrderProductCountDialog(this);
            productCountDialog.setOkListener(view -> {
                double count = productCountDialog.getSelectedProductCount();
                if (count == 0) {
                    deleteRecord(editRecordId);
                } else {
                    try {
                        getModel().updateProductCount(editRecordId, count, productCountDialog.getKoef(), productCountDialog.getPrice());
                    } catch (SQLException e) {
                        logger.error("Failed to change the order line {}", editRecordId, e);
                    }
                }
                productCountDialog.closeDialog();
                updateSubTables();
            });
        }
        return productCountDialog;
    }

    /**
     * Deletes an order line and gives its quantity back to the product's rest.
     */
    private void deleteRecord(long rowId) {
        OrderProductsTable row = getRecord(rowId);
        if (row != null) {
            getModel().deleteSubTableRecord(OrderProductsTable.class, rowId);
            restoreRest(row);
        }
        updateSubTables();
    }

    private static void restoreRest(OrderProductsTable row) {
        OrderDocumentModel.restoreProductRest(row.getCode(), row.getCount() == null ? 0 : row.getCount(),
                row.getKoef() == null ? 1 : row.getKoef());
    }

    /**
     * The lines of a new order closed unsaved give their quantities back to the rest.
     */
    @Override
    protected void deleteSubTablesRecords() {
        List<EmptyTable> products = getModel().getDocumentProducts(getModel().getId());
        if (products != null) {
            for (EmptyTable product : products) {
                restoreRest((OrderProductsTable) product);
            }
        }
        getModel().deleteAllDocProducts(getModel().getId());
    }

    // ---------------------------------- discounts ----------------------------------

    private interface NumberListener {
        void onNumber(double value) throws SQLException;
    }

    /**
     * Asks for a non-negative number; a comma counts as the decimal mark.
     */
    private void askNumber(int titleId, double initialValue, final NumberListener listener) {
        final View view = LayoutInflater.from(this).inflate(R.layout.decimal_input_text, null);
        final EditText edit = (EditText) view.findViewById(R.id.tb_decimal_input_text);
        edit.setText(Utils.getRoundedDecimalString(initialValue));
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    double value;
                    try {
                        value = Double.parseDouble(edit.getText().toString().trim().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (value < 0) {
                        return;
                    }
                    try {
                        listener.onNumber(value);
                    } catch (SQLException e) {
                        logger.error("Failed to set the discount", e);
                    }
                    updateSubTables();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void setDocumentDiscountInPercent() {
        recalculateSums();
        double sumNoDiscount = getTable().getSumNoDiscount();
        askNumber(R.string.enter_discount_percent,
                sumNoDiscount == 0 ? 0 : OrderDocumentModel.getPercentDiscountFromSum(getTable().getDiscount(), sumNoDiscount),
                percent -> {
                    if (percent > 100) {
                        return;
                    }
                    for (Long id : getModel().getSubTablesIds(OrderProductsTable.class)) {
                        getModel().updateDiscountInPercent(id, percent);
                    }
                });
    }

    private void setDocumentDiscountInSum() {
        recalculateSums();
        final double sumNoDiscount = getTable().getSumNoDiscount();
        askNumber(R.string.enter_discount_sum, getTable().getDiscount(), sum -> {
            if (sumNoDiscount > 0 && sum <= sumNoDiscount) {
                getModel().updateDiscountForDocumentInSum(getModel().getId(), sum, sumNoDiscount);
            }
        });
    }

    // ---------------------------------- menu ----------------------------------

    @Override
    protected void onMenuCreated(Menu menu) {
        super.onMenuCreated(menu);
        DocumentHelper.displayMenuAccordingToRole(menu);
        boolean editable = isEditable();
        DocumentHelper.setMenuItemVisibility(menu, R.id.add_products, editable, null);
        DocumentHelper.setMenuItemVisibility(menu, R.id.discount_main_menu, editable, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_products) {
            addProducts();
        } else if (id == R.id.discount_percent) {
            setDocumentDiscountInPercent();
        } else if (id == R.id.discount_sum) {
            setDocumentDiscountInSum();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isPhotoAllowed() {
        return checkCustomerSelected(R.string.customer_not_selected_no_photo);
    }
}
