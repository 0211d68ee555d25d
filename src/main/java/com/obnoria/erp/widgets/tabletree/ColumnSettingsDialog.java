/*
 * Edits, in a dialog, the display settings of each column of a table view under one layout. Saved
 * settings are loaded once and keyed by column name, and any column without them gets defaults, so
 * every column has an entry. Picking another column first records the shown column for saving,
 * shifts the other columns' positions and then binds the chosen one. OK does the same for the
 * shown column, saves every recorded column and calls the update listener.
 */
package com.obnoria.erp.widgets.tabletree;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.liteerp.databinding.ColumnSettingsBinding;
import com.obnoria.erp.models.ColumnSettingsModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ColumnSettingsDialog {

    public interface OnUpdateListener {
        void onUpdate();
    }

    /**
     * show gives a fresh handler to the binding each time, so the first column event is skipped
     * once per showing.
     */
    public class EventHandler {
        private boolean firstFieldChangeCall = true;

        public void onColumnChanged(int position) {
            // the first call comes from the initial binding, not from the user
            if (firstFieldChangeCall) {
                firstFieldChangeCall = false;
                return;
            }

            // Order matters: the shown column must be recorded and reindexed against prevPosition
            // before bindColumnSettings replaces both the bound settings and prevPosition.
            addCurrentColumnForSave();
            bindColumnSettings(position);
        }

        public void onTypeChanged(int position) {
            // position 2 is the "real" type, which needs a decimal scale
            if (position == 2) {
                binding.decimalScaleLayout.setVisibility(View.VISIBLE);
            } else {
                binding.decimalScaleLayout.setVisibility(View.GONE);
            }
        }
    }

    private final Context context;
    /**
     * Names of columns whose settings changed, whether edited in the dialog or shifted by a move;
     * a set, so each column is saved once.
     */
    private final Set<String> columnsToSave;
    private final TableTreeChildrenView tableForSettings;
    private final Map<String, ColumnSettings> columnsSettings;
    private final int tableLayoutId;
    private final String tableName;
    private final ColumnSettingsModel settingsModel;
    private final List<String> columns;
    private final ColumnSettingsBinding binding;
    /**
     * The bound column's position at bind time, compared with its edited position to detect a
     * move.
     */
    private int prevPosition = 0;
    private OnUpdateListener onUpdateListener;

    ColumnSettingsDialog(Context context, TableTreeChildrenView table, int tableLayoutId, String tableName) {
        this.context = context;
        tableForSettings = table;
        this.tableLayoutId = tableLayoutId;
        this.tableName = tableName;
        settingsModel = new ColumnSettingsModel();
        columnsToSave = new HashSet<>();
        columns = tableForSettings.getColumns();
        List<ColumnSettings> settings =
            settingsModel.getSettings(tableLayoutId, tableName);
        columnsSettings = new HashMap<>();
        for (ColumnSettings setting : settings) {
            columnsSettings.put(setting.getColumnName(), setting);
        }
        bindMissedSettingsWithDefault();

        LayoutInflater inflater = LayoutInflater.from(context);
        binding = ColumnSettingsBinding.inflate(inflater);
    }

    void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        this.onUpdateListener = onUpdateListener;
    }

    /**
     * A null or unknown name falls back to column 0; if a name repeats, the last match is used.
     */
    public void show(String currentColumnName) {
        int currentColumnNum = 0;
        if (currentColumnName != null) {
            for (int i = 0; i < columns.size(); i++) {
                if (currentColumnName.equals(columns.get(i))) {
                    currentColumnNum = i;
                }
            }
        }

        setSpinnerAdapter(R.id.column, columns.toArray(new String[0]));
        setSpinnerAdapter(R.id.align, R.string.left, R.string.center, R.string.right);
        setSpinnerAdapter(R.id.type, R.string.text, R.string.integer, R.string.real, R.string.date);

        bindColumnSettings(currentColumnNum);
        binding.setColumnNum(currentColumnNum);
        binding.setEventHandler(new EventHandler());

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(R.string.column_settings_title)
                .setView(binding.getRoot())
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    // No column-change event records the column shown when OK is pressed, so it is
                    // recorded here. The saves then run in set order, which is unspecified.
                    addCurrentColumnForSave();
                    for (String column : columnsToSave) {
                        settingsModel.saveColumnSettings(columnsSettings.get(column));
                    }
                    if (onUpdateListener != null) {
                        onUpdateListener.onUpdate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Shifts the other columns to make room for a move from prevPosition to currentPosition.
     * Moving from 2 to 4 lowers positions 3 and 4 to 2 and 3; moving from 4 to 2 raises 2 and 3 to
     * 3 and 4. Each shifted column is recorded for saving. After the shift, the moved column is
     * clamped to 1 through the column count: with 5 columns, a move from 2 to 9 lowers 3..5 to
     * 2..4 and sets the moved column to 5.
     */
    private void reindexColumnPositions(int currentPosition, int prevPosition, ColumnSettings currentColumn) {
        if (currentPosition == prevPosition) {
            return;
        }
        for (ColumnSettings settings : columnsSettings.values()) {
            // The moved column is matched by id and skipped, so it keeps its new position.
            if (currentColumn.getId() == settings.getId()) {
                continue;
            }
            if (currentPosition > prevPosition
                    && settings.getPosition() > prevPosition
                    && settings.getPosition() <= currentPosition) {
                settings.setPosition(settings.getPosition() - 1);
                addColumnToSave(settings);
            }
            if (currentPosition < prevPosition
                    && settings.getPosition() >= currentPosition
                    && settings.getPosition() < prevPosition) {
                settings.setPosition(settings.getPosition() + 1);
                addColumnToSave(settings);
            }
        }

        if (currentPosition > columnsSettings.size()) {
            currentColumn.setPosition(columnsSettings.size());
        } else if (currentPosition <= 0) {
            currentColumn.setPosition(1);
        }
    }

    /**
     * Defaults use the column name as display name and take the cursor index plus one as position,
     * so positions start at 1. A column absent from the cursor gets index -1 and so position 0.
     */
    private void bindMissedSettingsWithDefault() {
        for (String column : columns) {
            ColumnSettings columnSettings = columnsSettings.get(column);
            if (columnSettings == null) {
                ColumnSettings missedSettings = new ColumnSettings();
                missedSettings.setColumnName(column);
                missedSettings.setDisplayName(column);
                missedSettings.setTable(tableName);
                missedSettings.setLayout(LiteErp.getConfiguration()
                    .getLayoutManager().getAliasOrThrow(tableLayoutId));
                int position = tableForSettings.getCursor().getColumnIndex(column);
                missedSettings.setPosition(position + 1);
                columnsSettings.put(column, missedSettings);
            }
        }
    }

    private void addColumnToSave(ColumnSettings columnSettings) {
        columnsToSave.add(columnSettings.getColumnName());
    }

    /**
     * Resolves each string resource id through the context and passes the texts on to the String
     * overload.
     */
    private void setSpinnerAdapter(int spinnerId, int... spinnerValues) {
        String[] arrayOfValues = new String[spinnerValues.length];
        for (int i = 0; i < spinnerValues.length; i++) {
            int arrayValue = spinnerValues[i];
            String stringValue = context.getString(arrayValue);
            arrayOfValues[i] = stringValue;
        }
        setSpinnerAdapter(spinnerId, arrayOfValues);
    }

    private void setSpinnerAdapter(int spinnerId, String... spinnerValues) {
        ArrayAdapter<String> columnAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
            spinnerValues);
        columnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = binding.getRoot().findViewById(spinnerId);
        spinner.setAdapter(columnAdapter);
    }

    private void addCurrentColumnForSave() {
        ColumnSettings currentColumn = binding.getColumnSettings();
        int currentPosition = currentColumn.getPosition();

        reindexColumnPositions(currentPosition, prevPosition, currentColumn);
        addColumnToSave(binding.getColumnSettings());
    }

    /**
     * Every column has an entry, so the lookup is never null for an index in range. prevPosition
     * is taken before binding so that later edits can be compared with it.
     */
    private void bindColumnSettings(int columnNumber) {
        ColumnSettings settings = columnsSettings.get(columns.get(columnNumber));
        prevPosition = settings.getPosition();
        binding.setColumnSettings(settings);
    }
}
