/*
 * Stores the customer picked in a reference tree as the session's current customer, for
 * DocumentHelper.setCustomerFromSession to use.
 */
package com.obnoria.erp.configuration.preselling.helpers;

import android.database.Cursor;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

public class PresellingReferenceHelper
{
    /**
     * The "code" column is required: getColumnIndexOrThrow throws when it is absent.
     * "trade_point_value" is optional. When that column is missing, any earlier "trade_point_id"
     * stays in the session.
     */
    public static void setDesktopCustomer(TableTreeLayout tableTreeLayout, int position)
    {
        Cursor cursor = (Cursor) tableTreeLayout.getChildrenView().getItemAtPosition(position);
        int columnIndex = cursor.getColumnIndexOrThrow("code");
        String code = cursor.getString(columnIndex);
        LiteErp.getSession().put("customer_id", code);
        columnIndex = cursor.getColumnIndex("trade_point_value");
        if (columnIndex >= 0)
        {
            code = cursor.getString(columnIndex);
            LiteErp.getSession().put("trade_point_id",code);
        }
    }
}
