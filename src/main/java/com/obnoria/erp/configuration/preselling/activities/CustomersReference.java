/*
 * Customer reference screen that builds its table query from the references settings and colours
 * rows by in_route when route highlighting is on. From a row's context menu it opens an order,
 * invoice or storecheck document after setting that row's customer as the desktop customer. When
 * the order document settings allow orders only from routes, the order menu item is hidden.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.obnoria.erp.activities.ReferenceActivity;
import com.obnoria.erp.configuration.Keys;
import com.obnoria.erp.configuration.preselling.helpers.PresellingReferenceHelper;
import com.obnoria.erp.configuration.preselling.models.CustomersReferenceModel;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

public class CustomersReference extends ReferenceActivity {

    /**
     * Narrows the inherited model; the cast holds only while the activity was given a
     * CustomersReferenceModel.
     */
    @Override
    public CustomersReferenceModel getModel(){
        return (CustomersReferenceModel)super.getModel();
    }
    @Override
    protected void setTableViewSql() {

        PreSellingReferencesSettings settings = (PreSellingReferencesSettings)
                LiteErp.getSettings(Keys.SettingsKeys.REFERENCES_SETTINGS);

        // The highlight flag selects the tree template, and the flat template is then derived from
        // that same tree template, so both follow the flag.
        String treeSql = getModel().getSqlTemplateForTable(settings.isHighlightRouteCustomers());
        TableTreeLayout tableView = (TableTreeLayout) findViewById(R.id.table_view);
        String notTreeSql = getModel().getSqLTemplateWithoutHierarchy(treeSql);
        // Gives the table view the DAO class, the tree query rooted at
        // ReferenceModel.topParentCode and the flat query.
        tableView.setSqlTemplate(getModel().getDaoModel().getDaoClass(), treeSql, ReferenceModel.topParentCode, notTreeSql);
    }

    @Override
    protected void initTableView(Bundle savedState) {
        super.initTableView(savedState);

        PreSellingReferencesSettings settings = (PreSellingReferencesSettings)
                LiteErp.getSettings(Keys.SettingsKeys.REFERENCES_SETTINGS);

        // Reads the same flag used in setTableViewSql; when it is off, rows are not coloured by
        // in_route.
        if (settings.isHighlightRouteCustomers()) {
            TableTreeLayout layout = (TableTreeLayout)findViewById(R.id.table_view);
            layout.setColorColumn("in_route");
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu,view,menuInfo);
        // Looked up by a literal key and cast; a different settings type stored under that key
        // would throw ClassCastException.
        OrderDocumentSettings orderDocumentSettings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");

        if(orderDocumentSettings.isCreateOrderOnlyFromRoute()){
            MenuItem menuItem = menu.findItem(com.obnoria.erp.R.id.order);
            // group rows get no menu, so there is no item to hide
            if (menuItem != null)
                menuItem.setVisible(false);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        TableTreeLayout tableView =  (TableTreeLayout) findViewById(R.id.table_view);

        // Each handled item first marks the pressed row's customer by adapter position, then
        // starts the matching document with request code 101; any other item goes to the
        // superclass.
        if (item.getItemId() == com.obnoria.erp.R.id.order){
            PresellingReferenceHelper.setDesktopCustomer(tableView,((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            startActivityForResult(MetadataHelper.getDocument("order") , 101);
        }else if (item.getItemId() == com.obnoria.erp.R.id.payment) {
            PresellingReferenceHelper.setDesktopCustomer(tableView,((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            startActivityForResult(MetadataHelper.getDocument("invoice") , 101);
        }else if (item.getItemId() == com.obnoria.erp.R.id.storecheck){
            PresellingReferenceHelper.setDesktopCustomer(tableView,((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            startActivityForResult(MetadataHelper.getDocument("storecheck") , 101);
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
}
