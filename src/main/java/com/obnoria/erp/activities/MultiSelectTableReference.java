/*
 * Reference screen in multi-select mode. It checks the document id and fields in the intent,
 * builds the table query from them, restores the table state and marks the document's columns in
 * the table. The marked column names use the same join naming as getExtraFields, so they match the
 * extra fields.
 */
package com.obnoria.erp.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.MetadataWithTableState;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.ArrayList;

public class MultiSelectTableReference extends ReferenceActivity implements MultiSelectReference {


    @Override
    public ArrayList<String> getExtraFields() {
        // Uses the interface's default, so the join columns come from the intent.
        return MultiSelectReference.super.getExtraFields();
    }


    @Override
    protected void initTableView(Bundle savedInstanceState) {
        // Without a DAO model, the table view is left uninitialized.
        if (getModel().getDaoModel() != null) {
            initColumnSettings();

            if (getIntent() == null) {
                throw new IllegalArgumentException("Intent isn't set");
            }

            Bundle extras = getIntent().getExtras();
            long docId = extras.getLong(EXTRA_DOC_ID);
            // Rejects a missing id, since getLong returns 0 when the extra is absent.
            if (docId == 0) {
                throw new IllegalStateException("Document ID can't be 0");
            }
            String[] docFields = extras.getStringArray(EXTRA_DOC_FIELDS);
            if (docFields == null) {
                throw new NullPointerException("No document fields are found");
            }
            String doсTableName = extras.getString(EXTRA_DOC_TABLE_NAME);


            // The SQL template is set before the table is initialized with the restored state.
            setTableViewSql();

            TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
            MetadataWithTableState state = getRestoredState(savedInstanceState, tableTreeLayout);
            tableTreeLayout.init(state.getTableState());

            tableTreeLayout.setColorColumn("color");

            // Marked columns are set after init, from the docFields checked above.
            setTableMarkedColumns(doсTableName, docFields);

            // A context menu is registered only when the layout defines a table view menu.
            if (getMetadata().getLayout().getTableViewMenuId() != 0) {
                registerForContextMenu(tableTreeLayout.getChildrenView());
            }
        }

    }

    @Override
    protected void setTableViewSql() {
        Bundle extras = getIntent().getExtras();
        long docId = extras.getLong(EXTRA_DOC_ID);
        String[] docFields = extras.getStringArray(EXTRA_DOC_FIELDS);
        String doсTableName = extras.getString(EXTRA_DOC_TABLE_NAME);

        // The model builds the SQL for the document table, docId and docFields; the variant
        // without hierarchy is derived from the same template.
        String sqlTemplate = getModel().getSqlTemplateForTable(doсTableName, docId, docFields);
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        tableTreeLayout.setSqlTemplate(getModel().getDaoModel().getDaoClass(), sqlTemplate, ReferenceModel.topParentCode,
                getModel().getSqLTemplateWithoutHierarchy(sqlTemplate));
    }


    protected void setTableMarkedColumns(String doсTableName, String[] docFields) {
        // One marked column per document field; for example, fields {"qty","price"} give two names
        // built by getAsJoinFieldName.
        String[] markedColumn = new String[docFields.length];
        for (int i = 0; i < docFields.length; i++) {
            markedColumn[i] = ReferenceModel.getAsJoinFieldName(doсTableName, docFields[i]);
        }
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(R.id.table_view);
        tableTreeLayout.setMarkedColumns(markedColumn);
    }

    @Override
    protected void onMenuCreated(Menu menu) {
        // The inflated menu must contain an item with id ok, which is made visible here.
        MenuItem menuItemOk = menu.findItem(R.id.ok);
        menuItemOk.setVisible(true);
    }


}
