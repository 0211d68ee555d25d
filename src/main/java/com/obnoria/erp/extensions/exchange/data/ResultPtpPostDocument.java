/*
 * Packs documents into a binary layout. Each package starts with a schema giving the field counts
 * and then each field's null-terminated name and type code, followed by every document's head
 * values and, for the single allowed sub-table, a row count and the values of each row. Strings
 * are written as bytes ended by a zero, numbers through BytesHelper according to the column type.
 * The schema is written again at the start of every package, so each package can be read on its
 * own.
 */
package com.obnoria.erp.extensions.exchange.data;

import android.database.Cursor;

import com.obnoria.helper.BytesHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultPtpPostDocument extends ResultPostDocument {
    public ResultPtpPostDocument(Post post) {
        super(post);
    }

    @Override
    protected DocumentPackage packNextDocuments(Cursor cursor, int packageSize) throws IOException, PostException {
        // The cursor arrives on an unpacked row, and each id is taken before that row is written,
        // so docIds and the written documents stay in step.
        int idIndex = cursor.getColumnIndexOrThrow("_id");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> docIds = new ArrayList<>(packageSize);

        // writeSchema also checks every configured field name against the column types, which
        // writeFieldsValues relies on when it unboxes the type.
        writeSchema(out);
        // With seven matching rows and packageSize 3, successive calls pack 3, 3 and 1 documents;
        // the last call breaks when moveToNext fails, leaving the cursor after the last row so
        // prepareData stops.
        for (int docIndex = 0; docIndex < packageSize; docIndex++) {
            docIds.add(cursor.getInt(idIndex));
            writeData(cursor, out);

            if (!cursor.moveToNext()) {
                break;
            }
        }

        return new DocumentPackage(post.getName(), out.toByteArray(), docIds);
    }

    private void writeSchema(ByteArrayOutputStream out) throws IOException, PostException {
        PostDocument post = getPost();
        String tableName = post.tableName;
        List<PostDocument.SubTable> subTables = post.subTables;
        List<String> headFields = post.headFields;

        // The header holds a single sub-table field count, so more than one sub-table is rejected.
        if (subTables.size() > 1) {
            throw new IllegalArgumentException("Only one sub-table for document is supported.");
        }

        // 4 bytes for the two field counts
        short schemaSize = 4;

        // For head fields id and name and no sub-table, schemaSize is 4 + (2+3) + (4+3) = 16.
        for (int i = 0; i < headFields.size(); i++) {
            schemaSize += headFields.get(i).getBytes().length + 3; // + name length + '\0' + field type
        }

        for (PostDocument.SubTable table : subTables) {
            for (int i = 0; i < table.fields.size(); i++) {
                schemaSize += table.fields.get(i).getBytes().length  + 3;
            }
        }
        // schemaSize counts only the bytes after itself; the closing check expects the size field
        // to take two more bytes.
        out.write(BytesHelper.getBytes(schemaSize));

        // Write number of fields in main table
        out.write(BytesHelper.getBytes((short) headFields.size()));

        // Write number of fields in sub table
        if (subTables.size() > 0) {
            for (PostDocument.SubTable table : subTables) {
                out.write(BytesHelper.getBytes((short) table.fields.size()));
            }
        } else {
            // With no sub-table a zero count is still written, so the header always carries two
            // counts.
            out.write(BytesHelper.getBytes((short) 0));
        }

        writeFieldsNames(out, headFields, fieldTypes, tableName);

        for (PostDocument.SubTable table : subTables) {
            writeFieldsNames(out, table.fields, table.fieldTypes, table.tableName);
        }

        // Continuing the example, the buffer must then hold 18 bytes: the two-byte size plus 16
        // bytes of counts, names and types.
        if (schemaSize + 2 != out.size()) {
            throw new IllegalStateException("Buffer size must be " + schemaSize + "2");
        }
    }

    private void writeFieldsNames(ByteArrayOutputStream out, List<String> fields, Map<String,Integer> types, String tableName) throws IOException, PostException {
        for (String name : fields) {
            // Write field name, should be null-terminated
            out.write(name.getBytes());
            out.write(0);

            // Write field type
            Integer type = types.get(name);
            // A configured field that is not a column of its table fails here with PostException,
            // before any values are written.
            if (type == null) {
                throw  new PostException("Column '" + name + "' isn't found in table " + tableName);
            }
            // The type code is narrowed to a short.
            out.write(BytesHelper.getBytes(type.shortValue()));
        }
    }

    private void writeData(Cursor cursor, ByteArrayOutputStream out) throws IOException {
        PostDocument post = getPost();
        List<PostDocument.SubTable> subTables = post.subTables;

        writeFieldsValues(cursor, post.headFields, fieldTypes, out);

        for (PostDocument.SubTable subTable : subTables) {
            try (Cursor subCursor = getSubTableRows(subTable.tableName,
                    cursor.getLong(cursor.getColumnIndexOrThrow("_id")))) {
                // Each document carries a row count per sub-table even when it is zero, so a
                // reader knows how many rows follow.
                out.write(BytesHelper.getBytes((short) subCursor.getCount())); // Write rows count for each table
                while (subCursor.moveToNext()) {
                    writeFieldsValues(subCursor, subTable.fields, subTable.fieldTypes, out);
                }
            }
        }
    }

    private void writeFieldsValues(Cursor cursor, List<String> fields, Map<String, Integer> types, ByteArrayOutputStream out) throws IOException {
        for (String fieldName : fields) {
            int type = types.get(fieldName);
            int index = cursor.getColumnIndexOrThrow(fieldName);

            // Encoding follows the column type loaded from the table, not the type stored in the
            // row; a type with no matching branch writes nothing.
            if (type == Cursor.FIELD_TYPE_STRING) {
                String value = cursor.getString(index);
                // A null string is written as just the terminating zero, the same as an empty
                // string.
                if (value != null) {
                    out.write(value.getBytes());
                }
                out.write(0);
            } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                int value = cursor.getInt(index);
                out.write(BytesHelper.getBytes(value));
            } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                double value = cursor.getDouble(index);
                out.write(BytesHelper.getBytes(value));
            } else if (type == Cursor.FIELD_TYPE_BLOB) {
                throw new IllegalArgumentException("Work with BLOB type isn't realized");
            } else if (type == 12) {
                long value = cursor.getLong(index);
                out.write(BytesHelper.getBytes(value));
            }
        }
    }
}
