package com.obnoria.erp.configuration.preselling.activities;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.ReconciliationActTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.widgets.tabletree.FilterData;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

/**
 * The statement of account of one customer, as loaded by the exchange into table
 * reconciliation_act: document rows with their debit and credit, and total rows (opening balance,
 * turnover, closing balance) marked by is_total_row, which are shown in colour. The customer is
 * the session customer until another is picked from the customers reference.
 */
public class ReconciliationActActivity extends TableScreenActivity {

    private static final String UNIQUE_IDENTIFIER = ReconciliationActTable.TABLE_NAME;
    private static final String STATE_CUSTOMER = "reconciliation_customer";

    private String customerCode;

    /**
     * Started without metadata: the screen sets its own layout, title, icon and menu.
     */
    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        setLayoutId(R.layout.reconciliation_act);
        setTitle(R.string.reconciliation_act);
        setActionBarIcon(com.obnoria.erp.liteerp.R.drawable.ic_main_pig_blue);
        setMenu(R.menu.reconciliation_act);
        if (savedInstanceState != null) {
            customerCode = savedInstanceState.getString(STATE_CUSTOMER);
        } else {
            customerCode = LiteErp.getSession().get(MyMetadata.SESSION_CUSTOMER_CODE);
        }
    }

    @Override
    public String getUniqueIdentifier() {
        return UNIQUE_IDENTIFIER;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        findViewById(R.id.customer).setOnClickListener(v -> selectCustomer());
        showCustomer();

        if (!SQLiteHelper.isTableExist(ReconciliationActTable.TABLE_NAME)) {
            return;
        }
        initTable(savedInstanceState, ReconciliationActTable.TABLE_NAME, getActSql(), ReconciliationActTable.IS_TOTAL_ROW, null);
        filterByCustomer();

        if (customerCode == null) {
            selectCustomer();
        }
    }

    /**
     * The act's rows in their loaded order; no rows while no customer is chosen. The customer's
     * rows are picked by the table's own reference filter (filterByCustomer).
     */
    private String getActSql() {
        return "SELECT * FROM " + ReconciliationActTable.TABLE_NAME
                + (customerCode == null ? " WHERE 0" : "")
                + " ORDER BY " + ReconciliationActTable.TABLE_NAME + "._id";
    }

    private void filterByCustomer() {
        if (customerCode == null) {
            return;
        }
        FilterData filter = new FilterData();
        filter.setDataAsReference(ReconciliationActTable.CUSTOMER_CODE, getString(R.string.filter_client_item),
                customerCode, ((TextView) findViewById(R.id.customer)).getText().toString());
        ((TableTreeLayout) findViewById(getTableViewId())).applyFilter(filter);
    }

    private void showCustomer() {
        TextView customerView = findViewById(R.id.customer);
        String name = null;
        if (customerCode != null) {
            name = ReferenceHelper.getNameByCode(CustomerTable.class, customerCode);
            if (name == null) {
                name = customerCode;
            }
        }
        customerView.setText(name != null ? name : getString(R.string.select_customer));
    }

    private void selectCustomer() {
        selectFromReference(null, MyMetadata.REF_CUSTOMERS, (viewId, record) -> {
            CustomerTable customer = (CustomerTable) record;
            customerCode = customer.getCode();
            showCustomer();
            reloadTable(ReconciliationActTable.TABLE_NAME, getActSql());
            filterByCustomer();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.customer) {
            selectCustomer();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.reconciliation_act_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == com.obnoria.erp.liteerp.R.id.details
                && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo) {
            showRowDetails(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_CUSTOMER, customerCode);
        super.onSaveInstanceState(outState);
    }
}
