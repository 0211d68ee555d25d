package com.obnoria.erp.configuration.preselling.activities;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

/**
 * The on-balance and gallery menu items shared by the table forms of the products references.
 */
final class ProductsTableMenu {

    private ProductsTableMenu() {
    }

    /**
     * Checks the on-balance item, when the menu has it, as the filter is.
     */
    static void showOnBalance(Menu menu) {
        MenuItem onBalance = menu.findItem(R.id.on_balance);
        if (onBalance != null) {
            onBalance.setChecked(ProductsReferenceModel.isOnBalanceEnabled());
        }
    }

    /**
     * Handles the on-balance and gallery items; false for any other item.
     */
    static boolean onItemSelected(Activity activity, MenuItem item, Runnable setTableViewSql, Runnable switchToGallery) {
        int id = item.getItemId();
        if (id == R.id.on_balance) {
            switchOnBalance(activity, item, setTableViewSql);
            return true;
        }
        if (id == R.id.gallery) {
            switchToGallery.run();
            return true;
        }
        return false;
    }

    /**
     * Turns the on-balance filter over and reloads the table; setTableViewSql rebuilds the
     * table's SQL template.
     */
    private static void switchOnBalance(Activity activity, MenuItem item, Runnable setTableViewSql) {
        boolean onBalance = !item.isChecked();
        item.setChecked(onBalance);
        ProductsReferenceModel.setOnBalance(onBalance);
        // the balance condition is part of the SQL template, so the template is rebuilt
        setTableViewSql.run();
        TableTreeLayout tableTreeLayout = (TableTreeLayout) activity.findViewById(com.obnoria.erp.liteerp.R.id.table_view);
        tableTreeLayout.updateCursor(null);
    }
}
