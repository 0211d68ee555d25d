/*
 * Packs documents as XML text. Each package holds a post element carrying the user agent, a docs
 * element named after the post, and one doc per main row with its head fields and one table per
 * sub-table, holding one row per related record. Every field becomes an element with its name and
 * an HTML-encoded value, and the ids of the packed rows are kept so they can be marked as
 * synchronized later.
 */
package com.obnoria.erp.extensions.exchange.data;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ResultXmlPostDocument extends ResultPostDocument {
    /**
     * Written into every package, so set it before prepareData runs.
     */
    private String userAgent;

    public ResultXmlPostDocument(Post post) {
        super(post);
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    protected DocumentPackage packNextDocuments(Cursor cursor, int packageSize) throws IOException, PostException {
        StringBuilder xmlData = new StringBuilder();
        xmlData.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlData.append("<post user=\"").append(userAgent).append("\" connType=\"remote\">\n");
        xmlData.append("<docs name=\"").append(getPost().getName()).append("\">\n");

        List<PostDocument.SubTable> subTables = getPost().subTables;
        List<String> headFields = getPost().headFields;
        int idIndex = cursor.getColumnIndexOrThrow("_id");

        List<Integer> docIds = new ArrayList<>(packageSize);

        // Same paging as the binary packer: up to packageSize rows per call, stopping once
        // moveToNext fails so the caller's loop ends.
        for (int docIndex = 0; docIndex < packageSize; docIndex++) {
            docIds.add(cursor.getInt(idIndex));
            xmlData.append("<doc>\n");

            // Pack the header first
            if (headFields.size() > 0) {
                // Without head fields the head element is left out entirely.
                xmlData.append("<head>\n");
                writeFields(xmlData, headFields, cursor, getPost().tableName);
                xmlData.append("</head>\n");
            }

            // Write tables
            for (PostDocument.SubTable subTable : subTables) {
                // Sub-tables with no fields are skipped, not written as empty table elements.
                if (subTable.fields.size() <= 0) {
                    continue;
                }
                xmlData.append("<table>\n");
                // Rows are linked to the document through doc_id equal to its _id; the finally
                // block closes the cursor even when writeFields throws.
                Cursor subTableCursor = getSubTableRows(
                        subTable.tableName, cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                try {
                    while (subTableCursor.moveToNext()) {
                        xmlData.append("<row>\n");
                        writeFields(xmlData, subTable.fields, subTableCursor, subTable.tableName);
                        xmlData.append("</row>\n");
                    }
                } finally {
                    subTableCursor.close();
                }
                xmlData.append("</table>\n");
            }

            // Closing document
            xmlData.append("</doc>\n");

            if (!cursor.moveToNext()) {
                break;
            }
        }

        xmlData.append("</docs>\n");
        xmlData.append("</post>\n");

        // The package URL is the post name.
        return new DocumentPackage(getPost().getName(), xmlData.toString().getBytes(), docIds);
    }

    private void writeFields(StringBuilder xmlData, List<String> fields, Cursor cursor,
                             String tableName) throws PostException {
        for (String fieldName : fields) {
            // The column is looked up per row, so a missing one is reported as PostException while
            // packing the first document.
            int colIndex = cursor.getColumnIndex(fieldName);
            if (colIndex < 0) {
                throw new PostException("Field " + fieldName + " isn't found in table " + tableName);
            }

            String value;
            // NULL becomes an empty value, so NULL and an empty string look the same in the
            // output.
            if (cursor.isNull(colIndex)) {
                value = "";
            } else {
                value = cursor.getString(colIndex);
            }
            xmlData.append("<field name=\"").append(fieldName);
            // htmlEncode escapes quotes, ampersands and angle brackets so a value cannot end the
            // attribute early.
            xmlData.append("\" value=\"").append(TextUtils.htmlEncode(value)).append("\"/>\n");
        }
    }
}
