/*
 * Selects the main-table rows that still await synchronization, splits them into packages whose
 * byte format a subclass defines, and afterwards marks the rows of a sent package as synchronized.
 * prepareData first loads the column types of the main table and every sub-table, builds a query
 * from the sync fields, then calls packNextDocuments repeatedly. Each call consumes up to
 * packageSize rows and advances the cursor, until it runs past the last row. updateSyncFields is
 * then called per package index to write each sync field's set value into the rows that package
 * recorded.
 */
package com.obnoria.erp.extensions.exchange.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.SQLiteHelper;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class ResultPostDocument extends ResultPost {
    /**
     * Maps column name to type code for the main table; fillFieldTypes fills it before any
     * packing, and subclasses read it when writing values.
     */
    Map<String,Integer> fieldTypes;

    ResultPostDocument(Post post) {
        super(post);
    }

    @Override
    public PostDocument getPost() {
        return (PostDocument) super.getPost();
    }

    @Override
    public void prepareData(Context context, int packageSize) throws IOException, PostException {
        super.prepareData(context, packageSize);

        PostDocument post = getPost();
        String tableName = post.tableName;
        List<PostDocument.SyncField> syncFields = post.syncFields;

        fillFieldTypes();

        LiteErpOrmHelper helper = LiteErpOrmHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ");
        sb.append(tableName);
        sb.append(" WHERE ");
        // One argument per sync field, matching the ? placeholders in order; the extra IS NULL
        // test takes no argument.
        String[] whereArgs = new String[syncFields.size()];
        for (int i = 0; i < syncFields.size(); i++) {
            if (i > 0) {
                sb.append(" OR ");
            }
            PostDocument.SyncField field = syncFields.get(i);
            sb.append(field.name);
            sb.append("=? ");
            whereArgs[i] = field.syncValue;
            // A sync value of "0" also matches NULL, so rows whose field was never set are
            // selected. With fields a (sync value 0) and b (sync value 1) the condition becomes
            // a=? OR a is NULL OR b=? with arguments 0 and 1, so a row passing any one test is
            // selected.
            if (field.syncValue.equals("0")) {
                sb.append(" OR ");
                sb.append(field.name);
                sb.append(" is NULL ");
            }
        }

        try (Cursor cursor = db.rawQuery(sb.toString(), whereArgs)) {
            // There is no increment step: packNextDocuments must move the cursor forward, and
            // leaving it after the last row ends the loop. An empty result leaves the cursor after
            // the last row at once, so no package is added.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); ) {
                addDocumentPackage(packNextDocuments(cursor, packageSize));
            }
        }
    }

    /**
     * Called with the cursor on the first row still to be packed; it must return a package of at
     * most packageSize documents with their ids, and leave the cursor on the next unpacked row or
     * after the last one.
     */
    protected abstract DocumentPackage packNextDocuments(Cursor cursor, int packageSize)
            throws IOException, PostException;

    public void updateSyncFields(int packageIndex) {
        PostDocument post = getPost();
        String tableName = post.tableName;
        List<PostDocument.SyncField> syncFields = post.syncFields;

        LiteErpOrmHelper helper = LiteErpOrmHelper.getInstance();
        SQLiteDatabase db = helper.getWritableDatabase();

        // The same values go to every row of the package: each sync field's set value, not the
        // value used for selection.
        ContentValues values = new ContentValues(syncFields.size());
        for (PostDocument.SyncField field : syncFields) {
            values.put(field.name, field.setValue);
        }

        // The cast holds because prepareData in this class adds only document packages.
        DocumentPackage p = (DocumentPackage) packages.get(packageIndex);
        for (Integer docId : p.docIds) {
            // Each id is updated on its own and must touch exactly one row; any other count raises
            // IllegalStateException at that document.
            int updatesCount = db.update(tableName, values, "_id=?", new String[] {docId.toString()});
            if (updatesCount != 1) {
                throw new IllegalStateException("More than one row is updated");
            }
        }
    }

    /**
     * Loading types before the query makes a missing main or sub table fail with PostException
     * before any package is built.
     */
    private void fillFieldTypes() throws PostException {
        PostDocument post = getPost();
        String tableName = post.tableName;
        List<PostDocument.SubTable> subTables = post.subTables;

        fieldTypes = SQLiteHelper.getColumnTypes(tableName);
        if (fieldTypes == null) {
            throw new PostException("Table " + tableName + " doesn't exists");
        }

        for (PostDocument.SubTable subTable : subTables) {
            subTable.fieldTypes = SQLiteHelper.getColumnTypes(subTable.tableName);
            if (subTable.fieldTypes == null) {
                throw new PostException("Table " + subTable.tableName + " doesn't exists");
            }
        }
    }

    /**
     * Returns the sub-table rows whose doc_id equals the main document's id; the caller owns the
     * cursor and must close it.
     */
    Cursor getSubTableRows(String tableName, long docId) {
        LiteErpOrmHelper helper = LiteErpOrmHelper.getInstance();
        SQLiteDatabase db = helper.getReadableDatabase();

        return db.rawQuery("SELECT * FROM " + tableName + " WHERE doc_id=" + docId, null);
    }
}
