/*
 * Builds SQL for journals that list rows from one or several document tables, and summarizes
 * cursors over those rows. getSQLTemplate picks a plain SELECT for one document or a UNION ALL
 * over several. For the union, getDocumentsFieldNames reads each table's columns,
 * findDocumentsCommonFields intersects them, and getMultipleSQLTemplate selects that intersection
 * plus additionalCommonFields from each table, tagged with the document name in _document. The
 * static getReport and getMinDate walk a cursor from such a query using its date_time column.
 */
package com.obnoria.erp.models;

import android.database.Cursor;

import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.metadata.Journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JournalModel extends ModelBase
{
    public static final String DOCUMENT_FIELD = "_document";

    /**
     * Columns added to every union branch even when a table lacks them; a table without one yields
     * an empty string in its place.
     */
    private List<String> additionalCommonFields = new ArrayList<>();

    public JournalModel(Journal metadata)
    {
        super(metadata);
    }

    public JournalModel(Journal metadata, List<String> additionalCommonFields)
    {
        super(metadata);
        this.additionalCommonFields = additionalCommonFields;
    }

    @Override
    public Journal getMetadata()
    {
        return (Journal) super.getMetadata();
    }

    /**
     * Counts the rows whose date_time lies between startDate and endDate as epoch milliseconds,
     * and sums each named field over those rows into values, which runs parallel to fields.
     * Returns null when the cursor is empty. A field absent from the cursor keeps a sum of 0. The
     * cursor is left past its last row.
     */
    public static ReportResults getReport(Date startDate, Date endDate, Cursor cursor, String[] fields)
    {
        if (!cursor.moveToFirst())
        {
            return null;
        }

        int count = 0;
        int dateTimeField = cursor.getColumnIndexOrThrow("date_time");
        int countFields = fields.length;
        int[] valueFields = new int[countFields];
        double[] values = new double[fields.length];

        for (int i = 0; i < fields.length; i++)
        {
            valueFields[i] = cursor.getColumnIndex(fields[i]);
        }

        do
        {
            long dateTime = cursor.getLong(dateTimeField);

            // Both ends are inclusive: with bounds 1000 and 2000, rows at 1000 and 2000 count but
            // a row at 2001 does not.
            if (startDate.getTime() <= dateTime && dateTime <= endDate.getTime())
            {
                for(int i = 0; i < countFields; i++)
                {
                    int valueField = valueFields[i];

                    if (valueField > 0)
                    {
                        values[i] += cursor.getDouble(valueField);
                    }
                }

                count++;
            }
        } while (cursor.moveToNext());

        ReportResults results = new ReportResults();
        results.count = count;
        results.values = values;

        return results;
    }

    /**
     * Returns the smallest date_time in the cursor, starting from the current time, so an empty
     * cursor or one holding only later rows yields now.
     */
    public static long getMinDate(Cursor cursor)
    {
        long minDate = System.currentTimeMillis();

        if (!cursor.moveToFirst())
        {
            return minDate;
        }

        int dateTimeField = cursor.getColumnIndexOrThrow("date_time");

        do
        {
            long dateTime = cursor.getLong(dateTimeField);

            if (dateTime < minDate)
            {
                minDate = dateTime;
            }
        } while (cursor.moveToNext());

        return minDate;
    }

    public String getSQLTemplate()
    {
        // More than one document needs the union; otherwise the first document's table is queried
        // directly.
        if (getMetadata().getDocumentNames().length > 1)
        {
            return getMultipleSQLTemplate();
        }

        return getSingleSQLTemplate();
    }

    public String getSingleSQLTemplate()
    {
        String tableName = LiteErpOrmHelper.getTableName(getMetadata().getFirstDocument().getTableClass());

        return String.format("SELECT * FROM %s ORDER BY %s DESC",
                tableName, "date_time");
    }

    public String getMultipleSQLTemplate()
    {
        String  documentNames[] = getMetadata().getDocumentNames();
        // For tables with columns {_id, date_time, sum} and {_id, date_time, qty}, commonFields
        // becomes {_id, date_time}, and each branch reads like "SELECT 'A' AS
        // _document,_id,date_time" followed by the additional fields.
        Map<String, Set<String>> documentColumns = getDocumentsFieldNames();
        Set<String> commonFields = findDocumentsCommonFields(documentColumns);
        // Every branch reuses this one joined string, so columns line up by position across UNION
        // ALL even though the set's order is unspecified.
        String joinedCommonFields = Utils.joinStrings(",", commonFields);
        StringBuilder sqlTemplate = new StringBuilder();

        sqlTemplate.append("SELECT * FROM (");

        for (int i = 0; i < documentNames.length; i++)
        {
            String documentName = documentNames[i];

            sqlTemplate.append("SELECT '");
            sqlTemplate.append(documentName);
            sqlTemplate.append("' AS ");
            sqlTemplate.append(DOCUMENT_FIELD);
            sqlTemplate.append(',');
            sqlTemplate.append(joinedCommonFields);

            Set<String> fields = documentColumns.get(documentName);

            // Additional fields are appended in list order in every branch, which keeps their
            // positions aligned. A table lacking one supplies '' under the same name.
            for (String field : additionalCommonFields)
            {
                if (fields.contains(field))
                {
                    sqlTemplate.append(',');
                    sqlTemplate.append(field);
                }
                else
                {
                    sqlTemplate.append(",'' AS ");
                    sqlTemplate.append(field);
                }
            }

            sqlTemplate.append(" FROM ");
            sqlTemplate.append(getTableName(documentName));

            if (i < documentNames.length - 1)
            {
                sqlTemplate.append(" UNION ALL ");
            }
        }

        // The outer ORDER BY sees only the selected columns, so date_time must be common to all
        // tables or be listed in additionalCommonFields.
        sqlTemplate.append(") ORDER BY ").append("date_time").append(" DESC");

        return sqlTemplate.toString();
    }

    /**
     * Removes the row with this _id from the named document's table through the writable database.
     */
    public void deleteDocument(String documentName, long id) throws DocumentException
    {
        String tableName = getTableName(documentName);
        String deleteSql = "DELETE FROM " + tableName + " WHERE _id=" + id;

        LiteErpOrmHelper.getInstance().getWritableDatabase().execSQL(deleteSql);
    }

    /**
     * Resolves a document name to its table through the metadata's table class.
     */
    private String getTableName(String documentName)
    {
        return LiteErpOrmHelper.getTableName(MetadataHelper.getDocument(documentName).getTableClass());
    }

    private Map<String, Set<String>> getDocumentsFieldNames()
    {
        String[] documentNames = getMetadata().getDocumentNames();
        Map<String, Set<String>> documentColumns = new HashMap<>();

        for (String documentName : documentNames)
        {
            String[] columnNames = SQLiteHelper.getColumnNames(getTableName(documentName));
            Set<String> columns = new HashSet<>(Arrays.asList(columnNames));

            documentColumns.put(documentName, columns);
        }

        return documentColumns;
    }

    /**
     * Requires at least one document name. Starts from a copy of the first document's columns and
     * drops any column missing from a later table. It then removes additionalCommonFields, so that
     * getMultipleSQLTemplate does not select them twice.
     */
    private Set<String> findDocumentsCommonFields(Map<String, Set<String>> documentColumns)
    {
        String[] documentNames = getMetadata().getDocumentNames();
        Set<String> commonFields = new HashSet<>(documentColumns.get(documentNames[0]));

        for (int i = 1; i < documentNames.length; i++)
        {
            String documentName = documentNames[i];
            Set<String> columns = documentColumns.get(documentName);

            for (Iterator<String> iterator = commonFields.iterator(); iterator.hasNext();)
            {
                if (!columns.contains(iterator.next()))
                {
                    iterator.remove();
                }
            }
        }

        for (String field : additionalCommonFields)
        {
            commonFields.remove(field);
        }

        return commonFields;
    }

    /**
     * Result of getReport: the number of rows in range and the per-field sums, in the same order
     * as fields.
     */
    public static class ReportResults
    {
        public int count;
        public double[] values;
    }
}
