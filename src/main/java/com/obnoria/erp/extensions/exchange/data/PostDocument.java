package com.obnoria.erp.extensions.exchange.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class implements the logic for work with tables that contain main documents and rows (sub-tables).
 * It allows to read data from database and pack in special format.
 * Usage of sub-tables is optional.
 * If there is no any sub-table then only main document will be packed.
 *
 */
public class PostDocument extends Post {
    /**
     * Read directly by the result classes in this package to build the SELECT and UPDATE
     * statements.
     */
    protected String tableName;
    /**
     * A row is selected when any one of these fields matches its sync value, so the conditions are
     * joined with OR.
     */
    List<SyncField> syncFields;
    /**
     * Order here is the order of fields in the packed output.
     */
    List<String> headFields;
    List<SubTable> subTables;

    /**
     * All lists start empty; with no sync fields the selection has an empty WHERE clause.
     */
    public PostDocument(String name, String from, String tableName) {
        super(name, from);
        this.tableName = tableName;
        syncFields = new ArrayList<>();
        headFields = new ArrayList<>();
        subTables = new ArrayList<>();
    }

    /**
     * This sync fields should be used for tracking synchronization state.
     * @param name field name from main doc table.
     * @param available available value of the fields. If this fields are equals then documents will be send.
     * @param sync value that will be used to mark synchronized documents.
     */
    public void addSyncField(String name, String available, String sync) {
        // The available value becomes the value matched when selecting rows, and sync is the value
        // written back once a package is sent.
        syncFields.add(new SyncField(name, available, sync));
    }

    public List<SyncField> getSyncFields() {
        return syncFields;
    }

    /**
     * Add field from main table that will be used during synchronization.
     * @param name name of the field.
     */
    public void addHeadField(String name) {
        headFields.add(name);
    }

    /**
     * Add sub table to POST.
     * @param tableName name of the sub table in database.
     */
    public SubTable addSubTable(String tableName) {
        SubTable subTable = new SubTable(tableName);
        subTables.add(subTable);
        return subTable;
    }

    /**
     * syncValue is matched when selecting and setValue is written after sending. The value "0"
     * also matches NULL.
     */
    static class SyncField {
        SyncField(String name, String syncValue, String setValue) {
            this.name = name;
            this.syncValue = syncValue;
            this.setValue = setValue;
        }

        String name;
        String syncValue;
        String setValue;
    }

    public static class SubTable {
        SubTable(String tableName) {
            this.tableName = tableName;
            fields = new ArrayList<>();
        }

        /**
         * Fields are written in insertion order and must exist in the sub table, or packing fails.
         */
        public void addField(String field) {
            fields.add(field);
        }
        /**
         * Filled when data is prepared, and null until then.
         */
        Map<String,Integer> fieldTypes;
        String tableName;
        List<String> fields;
    }
}
