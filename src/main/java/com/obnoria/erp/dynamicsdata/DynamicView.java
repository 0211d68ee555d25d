/*
 * Contract for widgets that show and edit one model field; setContext must run before getView.
 */
package com.obnoria.erp.dynamicsdata;

import android.content.Context;
import android.view.View;

@Deprecated
public interface DynamicView {

    void setData(Object data);

    Object getData();

    View getView();

    void setContext(Context context);

    Object getValue();
}
