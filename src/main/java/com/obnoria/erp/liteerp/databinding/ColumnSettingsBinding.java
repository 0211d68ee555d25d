/*
 * Binding for the column_settings layout: final references to its five views, namely three
 * spinners, a checkbox and the decimal-scale layout, plus three bindable variables, which are a
 * column number, the ColumnSettings data and the dialog's event handler. Setters are abstract and
 * are provided by the concrete binding, ColumnSettingsBindingImpl, which DataBinderMapperImpl
 * creates for this layout. Getters read the protected fields directly. The static inflate and bind
 * methods pass the column_settings layout id to ViewDataBinding, which is how the mapper finds the
 * right class.
 */
package com.obnoria.erp.liteerp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.widgets.tabletree.ColumnSettingsDialog;

public abstract class ColumnSettingsBinding extends ViewDataBinding {
  @NonNull
  public final Spinner align;

  @NonNull
  public final Spinner column;

  @NonNull
  public final LinearLayout decimalScaleLayout;

  @NonNull
  public final CheckBox stretchable;

  @NonNull
  public final Spinner type;

  @Bindable
  protected Integer mColumnNum;

  @Bindable
  protected ColumnSettings mColumnSettings;

  @Bindable
  protected ColumnSettingsDialog.EventHandler mEventHandler;

  /**
   * _localFieldCount goes to ViewDataBinding unchanged; the view references are set once here and
   * are final.
   */
  protected ColumnSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Spinner align, Spinner column, LinearLayout decimalScaleLayout, CheckBox stretchable,
      Spinner type) {
    super(_bindingComponent, _root, _localFieldCount);
    this.align = align;
    this.column = column;
    this.decimalScaleLayout = decimalScaleLayout;
    this.stretchable = stretchable;
    this.type = type;
  }

  /**
   * Each variable can be null, so a caller may clear it by passing null.
   */
  public abstract void setColumnNum(@Nullable Integer columnNum);

  @Nullable
  public Integer getColumnNum() {
    return mColumnNum;
  }

  public abstract void setColumnSettings(@Nullable ColumnSettings columnSettings);

  @Nullable
  public ColumnSettings getColumnSettings() {
    return mColumnSettings;
  }

  public abstract void setEventHandler(@Nullable ColumnSettingsDialog.EventHandler eventHandler);

  @Nullable
  public ColumnSettingsDialog.EventHandler getEventHandler() {
    return mEventHandler;
  }

  @NonNull
  public static ColumnSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the app-wide default component; with attachToRoot false the inflated view is not added
    // to root.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ColumnSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ColumnSettingsBinding>inflateInternal(inflater, com.obnoria.erp.liteerp.R.layout.column_settings, root, attachToRoot, component);
  }

  @NonNull
  public static ColumnSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ColumnSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so root is null here.
    return ViewDataBinding.<ColumnSettingsBinding>inflateInternal(inflater, com.obnoria.erp.liteerp.R.layout.column_settings, null, false, component);
  }

  @NonNull
  public static ColumnSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ColumnSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the mapper returning ColumnSettingsBindingImpl for this layout; a view
    // whose tag is missing or wrong makes the mapper throw instead.
    return (ColumnSettingsBinding)bind(component, view, com.obnoria.erp.liteerp.R.layout.column_settings);
  }
}
