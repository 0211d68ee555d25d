/*
 * Fills a new customer document from the customer and trade point chosen earlier, and shows or
 * enables the photo and print menu items according to the licence. setCustomerFromSession reads
 * the session keys "customer_id" and "trade_point_id", which
 * PresellingReferenceHelper.setDesktopCustomer writes when a customer row is picked. The customer
 * is looked up in CustomerTable by its code. The menu methods go through setMenuItemVisibility,
 * which ignores ids the menu does not contain.
 */
package com.obnoria.erp.configuration.preselling.helpers;

import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.MenuItem;

import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTPTable;
import com.obnoria.erp.configuration.preselling.data.DocumentWithCustomerTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.liteerp.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentHelper
{
    private static final Logger logger = LoggerFactory.getLogger(DocumentHelper.class);

    /**
     * Does nothing when no customer is in the session. If the stored code has no matching
     * CustomerTable row, it logs an error and leaves the document unchanged, trade point included.
     * The trade point is copied only for DocumentWithCustomerTPTable documents, and only when the
     * session holds one.
     */
    public static void setCustomerFromSession(DocumentWithCustomerTable document)
    {
        String customerId = LiteErp.getSession().get("customer_id");
        if (customerId != null)
        {
            CustomerTable customer = SQLiteHelper.getRecordByField(CustomerTable.class, "code", customerId);
            if (customer == null)
            {
                logger.error("Customer with code isn't found in table: {}", customerId);
                return;
            }
            document.setCustomerCode(customer.getCode());
            document.setCustomerName(customer.getName());
            if (document instanceof DocumentWithCustomerTPTable)
            {
                String tradePointId = LiteErp.getSession().get("trade_point_id");
                if (tradePointId != null)
                {
                    ((DocumentWithCustomerTPTable) document).setTradePoint(tradePointId);
                }
            }
        }
    }

    /**
     * There are three outcomes. With no licence on a real device, photo and print are shown but
     * disabled. With a FULL licence, or on an emulator, print is shown with its enabled state
     * untouched, and photo is shown only when a camera exists. Any other licence type leaves both
     * items as they were.
     */
    public static void displayMenuAccordingToRole(Menu menu)
    {
        License license = LiteErp.getEnvironment().getLicense();
        if (license == null && !Utils.isEmulator())
        {
            setMenuItemVisibility(menu, R.id.photo, true, false);
            setMenuItemVisibility(menu, R.id.print, true, false);
        }
        else if ((license != null && license.getType() == LicenseType.FULL) || Utils.isEmulator())
        {
            // do not show photo menu-item for devices without camera
            if (LiteErp.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            {
                setMenuItemVisibility(menu, R.id.photo, true, null);
            }
            setMenuItemVisibility(menu, R.id.print, true, null);
        }
    }

    /**
     * A null enabled value leaves the item's current enabled state as it is, so callers can change
     * visibility alone.
     */
    public static void setMenuItemVisibility(Menu menu, int id, boolean visible, Boolean enabled)
    {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null)
        {
            menuItem.setVisible(visible);
            if (enabled != null)
            {
                menuItem.setEnabled(enabled);
            }
        }
    }

    public static void setMenuItemEnabled(Menu menu, int id, boolean enabled)
    {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem != null)
        {
            menuItem.setEnabled(enabled);
        }
    }
}
