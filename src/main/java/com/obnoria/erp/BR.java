/*
 * Integer ids for bindable properties, mapped back to names by DataBinderMapperImpl.
 */
package com.obnoria.erp;

public class BR {
  public static final int _all = 0;

  public static final int columnNum = 1;

  public static final int columnSettings = 2;

  public static final int eventHandler = 3;
}
