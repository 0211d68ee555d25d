/*
 * Integer ids of the bindable variables, matching the names in DataBinderMapperImpl.
 */
package com.obnoria.erp.liteerp;

public class BR {
    public static final int _all = 0;

    public static final int columnNum = 1;

    public static final int columnSettings = 2;

    public static final int eventHandler = 3;
}
