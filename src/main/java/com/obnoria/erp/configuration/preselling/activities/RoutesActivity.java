package com.obnoria.erp.configuration.preselling.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.RouteTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.configuration.preselling.data.TradePointTable;
import com.obnoria.erp.configuration.preselling.helpers.PresellingReferenceHelper;
import com.obnoria.erp.dialogs.FilterTableDialog;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.widgets.tabletree.Cell;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The visit plan of one day (today unless another date is chosen): the rows of table "routes" for
 * that day joined with their customers. A route row gives the day either as a date ("date":
 * epoch milliseconds or an ISO "yyyy-MM-dd" text) or as a day of the week ("week_day": ISO
 * numbering, 1 = Monday ... 7 = Sunday). Customers that already have a document of that day are
 * shown in green (column doc_exists).
 * <p>
 * Tapping a customer makes it the session customer (with the route's trade point) and returns to
 * the caller; the row's menu starts an order, payment or store check for it.
 */
public class RoutesActivity extends TableScreenActivity implements TableTreeLayout.Listener {

    private static final String UNIQUE_IDENTIFIER = RouteTable.TABLE_NAME;
    private static final String STATE_DAY = "route_day";
    private static final String DOC_EXISTS = "doc_exists";
    private static final int REQUEST_DOCUMENT = 101;

    private Calendar day = Calendar.getInstance();

    /**
     * The WHERE clause (with its leading space) that selects the rows of table routes planned for
     * the given day, optionally for one customer only (null = every customer; otherwise a ? that
     * the caller binds to the customer code). Conditions are written on "routes.&lt;column&gt;", so
     * the table must appear as routes in the query.
     */
    public static String getRouteSqlWhere(Calendar day, String customerCode) {
        List<String> dayConditions = new ArrayList<>();
        if (SQLiteHelper.hasColumn(RouteTable.TABLE_NAME, RouteTable.DATE)) {
            String isoDay = String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR),
                    day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
            dayConditions.add("(CASE WHEN typeof(routes.\"date\") IN ('integer','real')"
                    + " THEN date(routes.\"date\"/1000,'unixepoch','localtime')"
                    + " ELSE date(routes.\"date\") END)='" + isoDay + "'");
        }
        if (SQLiteHelper.hasColumn(RouteTable.TABLE_NAME, RouteTable.WEEK_DAY)) {
            dayConditions.add("routes." + RouteTable.WEEK_DAY + "=" + getIsoWeekDay(day));
        }
        StringBuilder where = new StringBuilder(" WHERE (");
        if (dayConditions.isEmpty()) {
            // RouteTable.validate requires one of the two columns; without them nothing is planned
            where.append("0");
        } else {
            where.append(Utils.joinStrings(" OR ", dayConditions));
        }
        where.append(')');
        if (customerCode != null) {
            // the caller binds the customer code
            where.append(" AND routes.").append(RouteTable.CUSTOMER_CODE).append("=?");
        }
        return where.toString();
    }

    /**
     * Whether the customer has a route row for today; false when there is no routes table.
     */
    public static boolean isCustomerInRouteToday(String customerCode) {
        if (customerCode == null || !SQLiteHelper.isTableExist(RouteTable.TABLE_NAME)) {
            return false;
        }
        String sql = "SELECT 1 FROM routes" + getRouteSqlWhere(Calendar.getInstance(), customerCode) + " LIMIT 1";
        try (Cursor cursor = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(sql, new String[]{customerCode})) {
            return cursor.moveToFirst();
        }
    }

    /**
     * 1 = Monday ... 7 = Sunday.
     */
    private static int getIsoWeekDay(Calendar day) {
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK); // Sunday = 1 ... Saturday = 7
        return dayOfWeek == Calendar.SUNDAY ? 7 : dayOfWeek - 1;
    }

    /**
     * Started without metadata: the screen sets its own layout, title, icon and menu.
     */
    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        setLayoutId(R.layout.routes);
        setTitle(R.string.route);
        setActionBarIcon(com.obnoria.erp.liteerp.R.drawable.ic_main_routes);
        setMenu(R.menu.routes);
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_DAY)) {
            day.setTimeInMillis(savedInstanceState.getLong(STATE_DAY));
        }
    }

    @Override
    public String getUniqueIdentifier() {
        return UNIQUE_IDENTIFIER;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        TextView dayView = findViewById(R.id.date);
        dayView.setOnClickListener(v -> selectDay());
        showDay();

        // Without a routes table (none was loaded yet) the screen stays empty.
        if (!SQLiteHelper.isTableExist(RouteTable.TABLE_NAME)) {
            return;
        }
        initTable(savedInstanceState, RouteTable.TABLE_NAME, getRoutesSql(), DOC_EXISTS, this);
    }

    /**
     * Route rows of the chosen day with their customer's columns; _id is the route row's id.
     */
    private String getRoutesSql() {
        StringBuilder sql = new StringBuilder("SELECT routes._id AS _id, routes.")
                .append(RouteTable.CUSTOMER_CODE).append(" AS code");
        boolean withCustomers = SQLiteHelper.isTableExist(CustomerTable.TABLE_NAME);
        if (withCustomers) {
            for (String column : SQLiteHelper.getColumnNames(CustomerTable.TABLE_NAME)) {
                if (!"_id".equals(column) && !"code".equals(column)) {
                    sql.append(", c.\"").append(column).append('"');
                }
            }
        }
        if (SQLiteHelper.hasColumn(RouteTable.TABLE_NAME, RouteTable.TRADE_POINT_VALUE)) {
            sql.append(", routes.").append(RouteTable.TRADE_POINT_VALUE);
            if (SQLiteHelper.isTableExist(TradePointTable.TABLE_NAME)) {
                sql.append(", (SELECT tp.presentation FROM ").append(TradePointTable.TABLE_NAME)
                        .append(" AS tp WHERE tp.value=routes.").append(RouteTable.TRADE_POINT_VALUE)
                        .append(" LIMIT 1) AS trade_point");
            }
        }
        sql.append(", ").append(getDocExistsExpression()).append(" AS ").append(DOC_EXISTS);
        sql.append(" FROM routes");
        if (withCustomers) {
            sql.append(" LEFT JOIN ").append(CustomerTable.TABLE_NAME)
                    .append(" AS c ON c.code=routes.").append(RouteTable.CUSTOMER_CODE);
        }
        sql.append(getRouteSqlWhere(day, null));
        sql.append(" ORDER BY routes._id");
        return sql.toString();
    }

    /**
     * 1 when the customer has an order, payment or store check dated the chosen day, else 0.
     */
    private String getDocExistsExpression() {
        Calendar begin = (Calendar) day.clone();
        begin.set(Calendar.HOUR_OF_DAY, 0);
        begin.set(Calendar.MINUTE, 0);
        begin.set(Calendar.SECOND, 0);
        begin.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) begin.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);

        List<String> exists = new ArrayList<>();
        for (String table : new String[]{OrderTable.TABLE_NAME, InvoiceTable.TABLE_NAME, StorecheckTable.TABLE_NAME}) {
            if (SQLiteHelper.isTableExist(table)) {
                exists.add("EXISTS(SELECT 1 FROM " + table + " AS d WHERE d.customer_code=routes."
                        + RouteTable.CUSTOMER_CODE + " AND d.date_time>=" + begin.getTimeInMillis()
                        + " AND d.date_time<" + end.getTimeInMillis() + ")");
            }
        }
        if (exists.isEmpty()) {
            return "0";
        }
        return "(CASE WHEN " + Utils.joinStrings(" OR ", exists) + " THEN 1 ELSE 0 END)";
    }

    private void showDay() {
        TextView dayView = findViewById(R.id.date);
        dayView.setText(getString(R.string.date_label) + " " + Utils.getStringDate_D_M_Y(day.getTimeInMillis()));
    }

    private void selectDay() {
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            day.set(year, month, dayOfMonth);
            showDay();
            reloadTable();
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(R.string.select_date);
        dialog.show();
    }

    private void reloadTable() {
        reloadTable(RouteTable.TABLE_NAME, getRoutesSql());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.date) {
            selectDay();
            return true;
        }
        if (isTableReady() && id == R.id.filter) {
            TableTreeLayout tableView = findViewById(getTableViewId());
            tableView.showFilterDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.routes_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            return super.onContextItemSelected(item);
        }
        int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        TableTreeLayout tableView = findViewById(getTableViewId());
        int id = item.getItemId();
        String documentName = null;
        if (id == R.id.order) {
            documentName = MyMetadata.DOC_ORDER;
        } else if (id == R.id.payment) {
            documentName = MyMetadata.DOC_INVOICE;
        } else if (id == R.id.storecheck) {
            documentName = MyMetadata.DOC_STORECHECK;
        } else if (id == com.obnoria.erp.liteerp.R.id.details) {
            showRowDetails(position);
            return true;
        }
        if (documentName == null) {
            return super.onContextItemSelected(item);
        }
        // the document takes its customer and trade point from the session
        PresellingReferenceHelper.setDesktopCustomer(tableView, position);
        startActivityForResult(MetadataHelper.getDocument(documentName), REQUEST_DOCUMENT);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // a saved document changes the doc_exists mark of its customer
        if (requestCode == REQUEST_DOCUMENT && resultCode == RESULT_SELECTED) {
            reloadTable();
        }
    }

    @Override
    public void onTableItemClick(int position, Cell cell, TableTreeChildrenView.ItemTag itemTag) {
        TableTreeLayout tableView = findViewById(getTableViewId());
        PresellingReferenceHelper.setDesktopCustomer(tableView, position);
        setResult(RESULT_SELECTED);
        finish();
    }

    @Override
    public void onTableCellDataBinding(Cell cell, TableTreeChildrenView.ItemTag itemTag, Cursor cursor) {
    }

    @Override
    public void onFilterDialogInit(FilterTableDialog filterDialog) {
        Reference customers = MetadataHelper.getReference(MyMetadata.REF_CUSTOMERS);
        if (customers != null) {
            filterDialog.addReferenceItem(0, "routes." + RouteTable.CUSTOMER_CODE,
                    getString(R.string.filter_client_item), customers.getPresentation(), customers);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong(STATE_DAY, day.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }
}
