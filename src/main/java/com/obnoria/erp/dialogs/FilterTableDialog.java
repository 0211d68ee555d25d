/*
 * A dialog that builds a filter on one column of a table. Callers register columns with
 * addFilterFields or addReferenceItem and then call show. The first show inflates the layout,
 * fills the field spinner with FilterItem entries and wires the buttons; later calls only
 * redisplay it. Choosing a field switches the input between text, date picker and reference link,
 * and OK copies the field and its input into the shared FilterData before the ActionListener is
 * told.
 */
package com.obnoria.erp.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.activities.TableActivityListener;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.ReferenceTable;
import com.obnoria.erp.data.ValueListTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.widgets.ValueListAdapter;
import com.obnoria.erp.widgets.ValueListSpinner;
import com.obnoria.erp.widgets.tabletree.FilterData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

public class FilterTableDialog extends Dialog {

    /**
     * Called after OK, once the dialog is dismissed, with the same FilterData instance that
     * getFilterData returns.
     */
    public interface ActionListener {
        void onApplyFilter(FilterTableDialog filterTableDialog, FilterData filterData);
    }

    /**
     * Null until the first show, and it doubles as the flag that the view has been built.
     */
    private ViewGroup layout;
    private ValueListSpinner vlsFields;
    private final FilterData data;
    /**
     * Spinner entries in display order. They must be added before the first show, because the list
     * is handed to the adapter only then.
     */
    private final List<FilterItem> filterColumns;
    /**
     * Code chosen through the reference picker. OK is refused while a reference field is selected
     * and this is still null.
     */
    private String referenceCode;
    private ActionListener listener;

    public FilterTableDialog(Activity activity) {
        super(activity, StyleHelper.getDialogTheme());
        this.setOwnerActivity(activity);
        this.layout = null;
        this.filterColumns = new ArrayList<>();
        this.data = new FilterData();
    }

    public void addFilterFields(List<ColumnSettings> columnsSettings) {
        if (columnsSettings.isEmpty()) {
            return;
        }

        // Only the first setting's table is read, so every setting is checked against that table's
        // columns and names not found there are skipped. Set.of throws IllegalArgumentException if
        // the column names repeat.
        Set<String> tableColumnNames = Set.of(SQLiteHelper.getColumnNames(columnsSettings.get(0).getTable()));
        for (ColumnSettings columnSettings : columnsSettings) {
            if (!tableColumnNames.contains(columnSettings.getColumnName())) {
                continue;
            } else {
                // Falls back to the column name when the display name is null or empty; for
                // example, a column qty with no display name is listed as qty.
                String presentation = columnSettings.getDisplayName() != null && !columnSettings.getDisplayName().isEmpty() ? columnSettings.getDisplayName() : columnSettings.getColumnName();

                FilterItem item = new FilterItem();
                // column type 3 is a date column
                if (columnSettings.getType() == 3) {
                    item.type = FilterData.Types.Date;
                }

                item.setPresentation(presentation).setValue(columnSettings.getColumnName());
                this.filterColumns.add(item);
            }
        }
    }

    public FilterData getFilterData() {
        return this.data;
    }

    public void setActionListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the activity class as param. Clicking the reference link for such an item throws
     * IllegalArgumentException, because the click handler accepts only Reference params.
     */
    @Deprecated
    public void addReferenceItem(int pos, String fieldName, String fieldPresentation, String fieldView, Class<? extends Activity> referenceClass) {
        if (fieldName == null) {
            throw new IllegalArgumentException("fieldName can't be null");
        }

        if (fieldPresentation == null) {
            throw new IllegalArgumentException("dropDownView can't be null");
        }

        if (fieldView == null) {
            throw new IllegalArgumentException("fieldView can't be null");
        }

        if (referenceClass == null) {
            throw new IllegalArgumentException("referenceClass can't be null");
        }

        FilterItem item = new FilterItem(FilterData.Types.ReferenceItem);
        item.fieldView = fieldView;
        item.setValue(fieldName).setPresentation(fieldPresentation);
        item.param = referenceClass;
        // Inserts at pos, so a pos larger than the current item count throws
        // IndexOutOfBoundsException.
        this.filterColumns.add(pos, item);
    }

    /**
     * Its Reference param is what the reference link's click handler passes to
     * MetadataBaseActivity.selectFromReference.
     */
    public void addReferenceItem(int pos, String fieldName, String fieldPresentation, String fieldView, Reference reference) {
        if (reference == null) {
            throw new IllegalArgumentException("reference can't be null");
        }

        if (fieldName == null) {
            throw new IllegalArgumentException("fieldName can't be null");
        }

        if (fieldPresentation == null) {
            throw new IllegalArgumentException("dropDownView can't be null");
        }

        if (fieldView == null) {
            throw new IllegalArgumentException("fieldView can't be null");
        }

        FilterItem item = new FilterItem(FilterData.Types.ReferenceItem);
        item.fieldView = fieldView;
        item.setValue(fieldName).setPresentation(fieldPresentation);
        item.param = reference;
        this.filterColumns.add(pos, item);
    }

    /**
     * Presets the reference value in both FilterData and the dialog. It dereferences layout, so it
     * needs a prior show.
     */
    public void setReferenceTypeData(String referenceCode, String text) {
        this.data.setValues(referenceCode, text);
        this.referenceCode = referenceCode;
        ((TextView) layout.findViewById(R.id.filter_reference_item)).setText(Utils.getUnderLineText(text));
    }

    @Override
    public void show() {
        this.show(null);
    }

    /**
     * Leaves one input group visible: the date picker for Date, the reference link for
     * ReferenceItem, and the text box with its remark for every other type.
     */
    private void setVisibility(FilterData.Types type) {
        if (type == FilterData.Types.Date) {
            findViewById(R.id.filter_text).setVisibility(View.GONE);
            findViewById(R.id.remark_text).setVisibility(View.GONE);
            findViewById(R.id.filter_reference_item).setVisibility(View.GONE);
            findViewById(R.id.filter_date).setVisibility(View.VISIBLE);
        } else if (type == FilterData.Types.ReferenceItem) {
            findViewById(R.id.filter_date).setVisibility(View.GONE);
            findViewById(R.id.filter_text).setVisibility(View.GONE);
            findViewById(R.id.remark_text).setVisibility(View.GONE);
            findViewById(R.id.filter_reference_item).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.filter_date).setVisibility(View.GONE);
            findViewById(R.id.filter_reference_item).setVisibility(View.GONE);
            findViewById(R.id.filter_text).setVisibility(View.VISIBLE);
            findViewById(R.id.remark_text).setVisibility(View.VISIBLE);
        }
    }

    public void show(FilterData data) {
        // Once the view is built it is reused and the data argument is ignored, so a previous
        // filter is restored only on the first call.
        if (layout != null) {
            super.show();
            return;
        }

        layout = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_filter, null);
        setContentView(layout);
        setTitle(getContext().getResources().getText(R.string.filter));


        vlsFields = layout.findViewById(R.id.fields);
        ((ValueListAdapter) vlsFields.getAdapter()).setItems(filterColumns);

        vlsFields.setListener((view, position) -> {
            FilterItem filterItem = (FilterItem) view;
            setVisibility(filterItem.type);
        });

        if (data != null) {
            vlsFields.setSelection(data.getFieldName());
            if (data.getType() == FilterData.Types.ReferenceItem) {
                referenceCode = data.getReferenceCode();
                TextView tvFrom = findViewById(R.id.filter_reference_item);
                tvFrom.setText(Utils.getUnderLineText(data.getReferenceName()));
            } else if (data.getType() == FilterData.Types.Date) {
                DatePicker picker = findViewById(R.id.filter_date);
                Calendar calendar = Calendar.getInstance();

                // The date input starts at the saved filter date.
                calendar.setTimeInMillis(Long.parseLong(data.getFilterValues()[0]));
                // The saved value is epoch milliseconds as written by processFilterData. Reading
                // it in the device time zone gives back the picked day, because it was stored as
                // local midnight of that day.
                picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
            } else {
                ((TextView) findViewById(R.id.filter_text)).setText(data.getFilterValues()[0]);
            }
        }

        super.show();

        layout.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            // Only a reference field with nothing chosen is rejected; text and date fields pass
            // without checks, so an empty text filter is accepted.
            if (getSelectedItem().type == FilterData.Types.ReferenceItem && referenceCode == null) {
                AlertHelper.simpleAlert(getContext(), R.string.filter_not_selected, null);
                return;
            }
            processFilterData();
            dismiss();

            if (listener != null)
                listener.onApplyFilter(FilterTableDialog.this, this.data);
        });

        layout.findViewById(R.id.btn_cancel).setOnClickListener(view -> dismiss());

        // Opens the reference picker for the selected item. The callback shows the chosen row's
        // name in the link and keeps its code for OK; the row is cast to ReferenceTable.
        layout.findViewById(R.id.filter_reference_item).setOnClickListener(view -> {
            FilterItem item = (FilterItem) vlsFields.getAdapter().getItem(vlsFields.getSelectedItemPosition());
            TableActivityListener listener = (position, object) -> {
                ReferenceTable row = (ReferenceTable) object;

                TextView tvFrom = layout.findViewById(R.id.filter_reference_item);
                tvFrom.setText(Utils.getUnderLineText(row.getName()));
                referenceCode = row.getCode();
            };


            if (item.param instanceof Reference) {
                ((MetadataBaseActivity) getOwnerActivity()).selectFromReference(view, (Reference) item.param, listener);
            } else {
                throw new IllegalArgumentException("Unknown type of filter paraneter: " + item.param.getClass().getName());
            }
        });
    }

    private FilterItem getSelectedItem() {
        return (FilterItem) vlsFields.getAdapter().getItem(vlsFields.getSelectedItemPosition());
    }

    /**
     * Copies the selected field into data, with fieldView, when set, taking the place of the
     * presentation as the label. The value is then stored by type: reference code with the shown
     * name, the typed text, or the picked date as epoch-millisecond text.
     */
    private void processFilterData() {
        FilterItem item = getSelectedItem();

        data.setFieldName(item.getValue());
        if (item.fieldView != null) {
            data.setFieldView(item.fieldView);
        } else {
            data.setFieldView(item.getPresentation());
        }

        data.setType(item.type);
        if (item.type == FilterData.Types.ReferenceItem) {
            data.setValues(referenceCode, ((TextView) findViewById(R.id.filter_reference_item)).getText().toString());
        } else if (item.type == FilterData.Types.SimpleText) {
            data.setValues(((TextView) findViewById(R.id.filter_text)).getText().toString(), null);
        } else if (item.type == FilterData.Types.Date) {
            DatePicker picker = findViewById(R.id.filter_date);
            // GregorianCalendar months are zero-based like DatePicker.getMonth, so 5 March arrives
            // as month 2 and needs no adjustment; the time is local midnight.
            GregorianCalendar calendar = new GregorianCalendar(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            data.setValues(Long.toString(calendar.getTimeInMillis()), null);
        }
    }

    /**
     * Spinner entry: value holds the column name, presentation the label, type selects the input
     * widget, param the Reference for reference items, and fieldView an optional filter label.
     */
    static class FilterItem extends ValueListTable {
        private static final long serialVersionUID = 1L;
        Object param;
        String fieldView;
        FilterData.Types type;

        public FilterItem(FilterData.Types type) {
            this.type = type;
        }

        public FilterItem() {
            this.type = FilterData.Types.SimpleText;
        }
    }

}
