/*
 * Binds one ColumnSettings object to a column-settings form: text fields, check boxes and spinners
 * show its values, and edits flow back into it through inverse listeners. Three bound variables
 * (the settings object, an event handler and a column number) each set a bit in a shared dirty
 * mask, and executeBindings later reads and clears that mask under the instance lock. It then
 * refreshes only the view groups whose bits are set. Listeners are attached only during a full
 * rebind, the one invalidateAll schedules. Two spinners also report their selected position to the
 * event handler through numbered callbacks.
 */
package com.obnoria.erp.liteerp.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.adapters.AdapterViewBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.liteerp.BR;
import com.obnoria.erp.liteerp.R;

public class ColumnSettingsBindingImpl extends ColumnSettingsBinding implements com.obnoria.erp.liteerp.generated.callback.OnItemSelected.Listener {

    /**
     * No included layouts, so mapBindings gets null here.
     */
    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        // Holds the views found by id rather than by binding tag; the layout with this id lands in
        // slot 12 of the 13-slot bindings array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.decimal_scale_layout, 12);
    }

    // views
    private final ScrollView mboundView0;
    private final EditText mboundView11;
    private final EditText mboundView2;
    private final EditText mboundView4;
    private final EditText mboundView5;
    private final CheckBox mboundView6;
    private final CheckBox mboundView7;
    private final CheckBox mboundView9;
    // listeners
    private final AdapterViewBindingAdapter.OnItemSelected mCallback2;
    /**
     * Callback 1 serves the column spinner and callback 2 the type spinner; the numbers are the
     * source ids that _internalCallbackOnItemSelected switches on.
     */
    private final AdapterViewBindingAdapter.OnItemSelected mCallback1;

    // inverse binding listeners
    private InverseBindingListener alignandroidSelectedItemPositionAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Writes the align spinner's position back into the settings object; if no settings
            // object is bound, the change is dropped.
            int selectedItemPosition = align.getSelectedItemPosition();
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setAlign(selectedItemPosition);
            }
        }
    };
    private InverseBindingListener mboundView11androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // getTextString turns the field's text into a String, which the settings object
            // receives unparsed as its decimal-scale string.
            String textString = TextViewBindingAdapter.getTextString(mboundView11);
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setDecimalScaleString(textString);
            }
        }
    };
    private InverseBindingListener mboundView2androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(mboundView2);
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setDisplayName(textString);
            }
        }
    };
    private InverseBindingListener mboundView4androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(mboundView4);
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setWidthString(textString);
            }
        }
    };
    private InverseBindingListener mboundView5androidTextAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String textString = TextViewBindingAdapter.getTextString(mboundView5);
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                // The position, like the width above, goes back as raw text, so any parsing or
                // rejection of bad input is left to ColumnSettings.
                columnSettings.setPositionString(textString);
            }
        }
    };
    private InverseBindingListener mboundView6androidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Each check-box listener copies the checked state into one boolean of the settings
            // object, and only while one is bound.
            boolean checked = mboundView6.isChecked();
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setVisible(checked);
            }
        }
    };
    private InverseBindingListener mboundView7androidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = mboundView7.isChecked();
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setWrapText(checked);
            }
        }
    };
    private InverseBindingListener mboundView9androidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = mboundView9.isChecked();
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setFromNewLine(checked);
            }
        }
    };
    private InverseBindingListener stretchableandroidCheckedAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = stretchable.isChecked();
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setStretchable(checked);
            }
        }
    };
    private InverseBindingListener typeandroidSelectedItemPositionAttrChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            // Two-way path for the type spinner; the same spinner also gets mCallback2, so one
            // selection both updates the model and notifies the event handler.
            int selectedItemPosition = type.getSelectedItemPosition();
            ColumnSettings columnSettings = mColumnSettings;
            if (columnSettings != null) {
                columnSettings.setType(selectedItemPosition);
            }
        }
    };

    public ColumnSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Finds the views of the inflated layout and fills a 13-slot array indexed by binding
        // slot, which the private constructor casts into typed fields.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }

    private ColumnSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observable fields tracked locally; none are tracked, which is why
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
                , (android.widget.Spinner) bindings[3]
                , (android.widget.Spinner) bindings[1]
                , (android.widget.LinearLayout) bindings[12]
                , (android.widget.CheckBox) bindings[8]
                , (android.widget.Spinner) bindings[10]
        );
        // Each bound view's tag is cleared once it has been found, since the tag served only to
        // locate it during mapBindings.
        this.align.setTag(null);
        this.column.setTag(null);
        this.mboundView0 = (android.widget.ScrollView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView11 = (android.widget.EditText) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView2 = (android.widget.EditText) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView4 = (android.widget.EditText) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.EditText) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (android.widget.CheckBox) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (android.widget.CheckBox) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView9 = (android.widget.CheckBox) bindings[9];
        this.mboundView9.setTag(null);
        this.stretchable.setTag(null);
        this.type.setTag(null);
        setRootTag(root);
        // listeners
        mCallback2 = new com.obnoria.erp.liteerp.generated.callback.OnItemSelected(this, 2);
        mCallback1 = new com.obnoria.erp.liteerp.generated.callback.OnItemSelected(this, 1);
        // Schedules the first full bind, so every view is filled and every listener attached
        // before the form is shown.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Replaces the mask with flag 3 alone instead of OR-ing; flag 3 is in both masks that
            // executeBindings tests (0x9 and 0xc) and also in the listener test, so it forces
            // every block to run.
            mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the all-ones start value, counts as pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Routes a variable by its generated BR id; an id this layout doesn't declare returns
        // false so the caller can tell it wasn't applied.
        if (BR.columnSettings == variableId) {
            setColumnSettings((com.obnoria.erp.data.ColumnSettings) variable);
        } else if (BR.eventHandler == variableId) {
            setEventHandler((com.obnoria.erp.widgets.tabletree.ColumnSettingsDialog.EventHandler) variable);
        } else if (BR.columnNum == variableId) {
            setColumnNum((Integer) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Replacing the object sets flag 0, which makes the next pass reread all of its values;
     * changes made inside the same object produce no rebind unless it is set again or everything
     * is invalidated.
     */
    public void setColumnSettings(@Nullable com.obnoria.erp.data.ColumnSettings ColumnSettings) {
        this.mColumnSettings = ColumnSettings;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.columnSettings);
        super.requestRebind();
    }

    /**
     * Flag 1 is set, but no block in executeBindings tests it; the callbacks read mEventHandler
     * when a selection happens, so a new handler takes effect without a view refresh.
     */
    public void setEventHandler(@Nullable com.obnoria.erp.widgets.tabletree.ColumnSettingsDialog.EventHandler EventHandler) {
        this.mEventHandler = EventHandler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.eventHandler);
        super.requestRebind();
    }

    /**
     * Flag 2 drives only the column spinner's selection.
     */
    public void setColumnNum(@Nullable Integer ColumnNum) {
        this.mColumnNum = ColumnNum;
        synchronized (this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.columnNum);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing observable is registered, so no field change can mark this binding dirty and
        // this always returns false.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The mask is copied and reset under the lock so that a setter called during the pass sets
        // bits for the next pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.obnoria.erp.data.ColumnSettings columnSettings = mColumnSettings;
        com.obnoria.erp.widgets.tabletree.ColumnSettingsDialog.EventHandler eventHandler = mEventHandler;
        java.lang.String columnSettingsWidthString = null;
        boolean columnSettingsIsStretchable = false;
        int columnSettingsType = 0;
        java.lang.String columnSettingsDecimalScaleString = null;
        java.lang.String columnSettingsDisplayName = null;
        int columnSettingsAlign = 0;
        java.lang.String columnSettingsPositionString = null;
        boolean columnSettingsIsWrapText = false;
        java.lang.Integer columnNum = mColumnNum;
        boolean columnSettingsIsVisible = false;
        int columnNumInt0 = 0;
        boolean columnSettingsIsFromNewLine = false;

        // 0x9 is flag 0 or flag 3: a new settings object or a full rebind. With a null object
        // every value keeps its default (null text, unchecked boxes, spinner position 0), so the
        // form is blanked rather than left stale.
        if ((dirtyFlags & 0x9L) != 0) {



                if (columnSettings != null) {
                    // read columnSettings.widthString
                    columnSettingsWidthString = columnSettings.getWidthString();
                    // read columnSettings.isStretchable()
                    columnSettingsIsStretchable = columnSettings.isStretchable();
                    // read columnSettings.isVisible()
                    columnSettingsIsVisible = columnSettings.isVisible();
                    // read columnSettings.displayName
                    columnSettingsDisplayName = columnSettings.getDisplayName();
                    // read columnSettings.isFromNewLine()
                    columnSettingsIsFromNewLine = columnSettings.isFromNewLine();
                    // read columnSettings.type
                    columnSettingsType = columnSettings.getType();
                    // read columnSettings.align
                    columnSettingsAlign = columnSettings.getAlign();
                    // read columnSettings.isWrapText()
                    columnSettingsIsWrapText = columnSettings.isWrapText();
                    // read columnSettings.decimalScaleString
                    columnSettingsDecimalScaleString = columnSettings.getDecimalScaleString();
                    // read columnSettings.positionString
                    columnSettingsPositionString = columnSettings.getPositionString();
                }
        }
        // 0xc is flag 2 or flag 3. safeUnbox turns a null Integer into 0, so with no column number
        // the column spinner selects position 0.
        if ((dirtyFlags & 0xcL) != 0) {



                // read columnNum
                columnNumInt0 = androidx.databinding.ViewDataBinding.safeUnbox(columnNum);
        }
        // Views are written only after all values are read, so each view gets a value from the
        // same snapshot of the settings object.
        if ((dirtyFlags & 0x9L) != 0) {

            // Spinners take the stored ints as item positions: an align of 2 selects the third
            // entry of the align spinner.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.align, columnSettingsAlign);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView11, columnSettingsDecimalScaleString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, columnSettingsDisplayName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, columnSettingsWidthString);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, columnSettingsPositionString);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView6, columnSettingsIsVisible);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView7, columnSettingsIsWrapText);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.mboundView9, columnSettingsIsFromNewLine);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setChecked(this.stretchable, columnSettingsIsStretchable);
            androidx.databinding.adapters.AdapterViewBindingAdapter.setSelectedItemPosition(this.type, columnSettingsType);
        }
        // Listeners go on only for flag 3, which only invalidateAll and the initial mask set; a
        // later setColumnSettings reuses the same listeners, which read mColumnSettings when they
        // fire and so pick up the new object.
        if ((dirtyFlags & 0x8L) != 0) {

            // The align spinner gets only the inverse listener; it has no event callback.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.align, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnItemSelected)null, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null, alignandroidSelectedItemPositionAttrChanged);
            // The column spinner is one-way: its selection comes from columnNum and goes back only
            // as an onColumnChanged event, never into a bound variable.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.column, mCallback1, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null
                    , (androidx.databinding.InverseBindingListener)null);
            // Each text field gets a watcher whose only job is to fire its inverse listener once
            // the text has changed.
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView11, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView11androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView2, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView2androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView4, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView4androidTextAttrChanged);
            androidx.databinding.adapters.TextViewBindingAdapter.setTextWatcher(this.mboundView5, (androidx.databinding.adapters.TextViewBindingAdapter.BeforeTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.OnTextChanged)null, (androidx.databinding.adapters.TextViewBindingAdapter.AfterTextChanged)null, mboundView5androidTextAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.mboundView6, (android.widget.CompoundButton.OnCheckedChangeListener)null, mboundView6androidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.mboundView7, (android.widget.CompoundButton.OnCheckedChangeListener)null, mboundView7androidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.mboundView9, (android.widget.CompoundButton.OnCheckedChangeListener)null, mboundView9androidCheckedAttrChanged);
            androidx.databinding.adapters.CompoundButtonBindingAdapter.setListeners(this.stretchable, (android.widget.CompoundButton.OnCheckedChangeListener)null, stretchableandroidCheckedAttrChanged);
            // The type spinner gets both the event callback and the inverse listener, matching the
            // two-way path set up above.
            androidx.databinding.adapters.AdapterViewBindingAdapter.setOnItemSelectedListener(this.type, mCallback2, (androidx.databinding.adapters.AdapterViewBindingAdapter.OnNothingSelected)null
                    , typeandroidSelectedItemPositionAttrChanged);
        }
        if ((dirtyFlags & 0xcL) != 0) {

            // Calls setSelection on the spinner directly, using the unboxed column number; a
            // columnNum of 3 selects the fourth item.
            this.column.setSelection(columnNumInt0);
        }
    }
    // callback impls
    public final void _internalCallbackOnItemSelected(int sourceId , android.widget.AdapterView callbackArg_0, android.view.View callbackArg_1, int callbackArg_2, long callbackArg_3) {
        // eventHandler
        com.obnoria.erp.widgets.tabletree.ColumnSettingsDialog.EventHandler eventHandler = mEventHandler;
        // eventHandler != null
        boolean eventHandlerJavaLangObjectNull = false;



        // The handler is read once per event; with no handler bound, both cases do nothing.
        eventHandlerJavaLangObjectNull = (eventHandler) != (null);
        // sourceId matches the number given when each OnItemSelected callback was built: 1 for the
        // column spinner, 2 for the type spinner.
        switch(sourceId) {
            case 1: {
                if (eventHandlerJavaLangObjectNull) {

                    // callbackArg_2 is the position argument of AdapterView's onItemSelected, so
                    // the handler gets the index of the newly selected column.
                    eventHandler.onColumnChanged(callbackArg_2);
                }
                break;
            }
            case 2: {
                if (eventHandlerJavaLangObjectNull) {

                    // Passes the newly selected type position; the inverse listener on the same
                    // spinner separately writes that position into the settings object.
                    eventHandler.onTypeChanged(callbackArg_2);
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): columnSettings
        flag 1 (0x2L): eventHandler
        flag 2 (0x4L): columnNum
        flag 3 (0x8L): null
    flag mapping end*/
}
