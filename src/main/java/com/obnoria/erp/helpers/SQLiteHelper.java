package com.obnoria.erp.helpers;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.settings.ReferencesSettings;
import com.obnoria.erp.widgets.tabletree.FilterData;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLiteHelper {
    /**
     * Type codes returned by getType and getFieldType; NULL through BLOB equal Android's
     * Cursor.FIELD_TYPE_* values, and LONG is produced only by getType for declared BIGINT
     * columns.
     */
    public static final int NULL = 0;
    public static final int INTEGER = 1;
    public static final int REAL = 2;
    public static final int TEXT = 3;
    public static final int BLOB = 4;
    public static final int LONG = 12;
    private static final String FTS_TABLE_SUFFIX = "_fts";
    private static final String NAME = "name";
    private static final String TYPE = "type";
    /**
     * Bookkeeping table with one row per table name (unique index on tbl_name) holding a creation
     * timestamp in milliseconds.
     */
    private static final String LITEERP_MASTER = "liteerp_master";
    /**
     * Assigned in the static block at the end of the class, with the code, parent and _id column
     * names already substituted.
     */
    private static final String RECURSIVE_SQL_TEMPLATE;
    /**
     * Every {placeholder} must be replaced before execution; addFiltersToSql fills each one, using
     * an empty string for parts the query lacks.
     */
    private static final String SIMPLE_SQL_TEMPLATE = " SELECT {columns} FROM {tableName} {joins} {ftsJoin} {where} {groupBy} {orderBy} {limit}";
    private static final Logger logger = LoggerFactory.getLogger(SQLiteHelper.class);

    public static Map<String, Integer> getColumnTypes(String tableName) {
        if (tableName == null) {
            throw new IllegalArgumentException("tableName can't be null");
        }
        HashMap<String, Integer> res = new HashMap<>();
        try (Cursor c = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ')', null)) {
            if (c.getCount() == 0) {
                return null;
            }
            int typeIdx = c.getColumnIndexOrThrow(TYPE);
            int nameIdx = c.getColumnIndexOrThrow(NAME);
            while (c.moveToNext()) {
                res.put(c.getString(nameIdx), getType(c.getString(typeIdx)));
            }
        }
        return res;
    }

    /**
     * Order of checks matters: "BIGINT" also contains "INT", so it is tested first. Examples:
     * "VARCHAR(50)" gives TEXT, "INTEGER" gives INTEGER, "DOUBLE PRECISION" gives REAL. Any other
     * declared type, including BLOB, DATE or an empty declaration, throws
     * IllegalArgumentException, which aborts getColumnTypes for the whole table.
     */
    private static int getType(String type) {
        String upperType = type.toUpperCase();
        if (upperType.contains("BIGINT")) return LONG;
        if (upperType.contains("INT")) return INTEGER;
        if (upperType.contains("FLOAT") || upperType.contains("DOUBLE") || upperType.contains("REAL")) return REAL;
        if (upperType.contains("CHAR") || upperType.contains("TEXT")) return TEXT;
        throw new IllegalArgumentException("Unknown column type: " + type);
    }

    /**
     * Looks only at objects of type 'table' in sqlite_master, so views, indexes and virtual-table
     * shadow entries of other types are not counted.
     */
    public static boolean isTableExist(String tableName) {
        try (Cursor c = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT * FROM sqlite_master WHERE type = 'table' and name = '" + tableName + "'",
                null)) {
            return c.getCount() > 0;
        }
    }

    /**
     * Returns true when COUNT(*) yields no row or a count of zero or less.
     */
    public static boolean isTableEmpty(String tableName) {
        try (Cursor cursor = LiteErpOrmHelper.getInstance().getWritableDatabase()
                             .rawQuery("SELECT COUNT(*) FROM " + tableName, null)) {
            return !cursor.moveToFirst() || cursor.getInt(0) <= 0;
        }
    }

    public static void addColumnToTable(SQLiteDatabase db, String tableName, String newColumnName, String newColumnDefinition) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + newColumnName + " " + newColumnDefinition);
    }

    public static String[] getColumnNames(String dbName, String tableName) {
        Cursor c;
        {
            LiteErpOrmHelper helper = LiteErpOrmHelper.getInstance();
            SQLiteDatabase database = helper.getReadableDatabase();
            StringBuilder sb = new StringBuilder();
            if (dbName == null) {
                sb.append("PRAGMA table_info(").append(tableName).append(')');
            } else {
                sb.append("PRAGMA ").append(dbName).append(".table_info(")
                        .append(tableName).append(')');
            }
            c = database.rawQuery(sb.toString(), null);
        }
        String[] result = new String[c.getCount()];
        try {
            int nameIndex = c.getColumnIndexOrThrow(NAME);
            for (int i = 0; c.moveToNext(); ++i) {
                result[i] = c.getString(nameIndex);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Comparison is exact and case-sensitive; tableName may carry a schema prefix as accepted by
     * getColumnNames(String).
     */
    public static boolean hasColumn(String tableName, String columnName) {
        String[] columnNames = getColumnNames(tableName);
        for (String s : columnNames) {
            if (s.equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits at the first dot: "aux.goods" gives schema "aux" and table "goods", while "goods"
     * gives index -1, so substring(0) keeps the whole name and the schema stays null.
     */
    public static String[] getColumnNames(String fullTableName) {
        String tableName;
        String dbName;
        int point = fullTableName.indexOf('.');
        tableName = fullTableName.substring(point + 1);
        if (point >= 0) {
            dbName = fullTableName.substring(0, point);
        } else {
            dbName = null;
        }
        return getColumnNames(dbName, tableName);
    }

    /**
     * GROUP is an SQL keyword, so a column with that name is double-quoted before use in a
     * condition; the match ignores case and the result is always the lower-case quoted form.
     */
    public static String getColumnNameForWhere(String columnName) {
        if (columnName.equalsIgnoreCase("group")) {
            return "\"group\"";
        }
        return columnName;
    }

    @SuppressWarnings("unchecked")
    public static <T extends EmptyTable> T getRecordByField(Class<T> table, String fieldName, Object fieldValue) {
        try {
            QueryBuilder<EmptyTable, Long> qb = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(table)
                    .getDao().queryBuilder();
            Where<EmptyTable, Long> where = qb.where();
            where.eq(fieldName, fieldValue);
            List<EmptyTable> result = qb.query();
            if (result.isEmpty()) {
                throw new IllegalArgumentException("Error getting record by ID from " + table.getName());
            }
            return (T) result.get(0);
        } catch (SQLException e) {
            logger.error("Failed to get record by field", e);
            return null;
        }
    }

    /**
     * Looks up by the _id column through getRecordByField.
     */
    public static <T extends EmptyTable> T getRecordById(Class<T> table, long id) {
        return getRecordByField(table, "_id", id);
    }

    /**
     * Zero means "unknown": it is returned when the bookkeeping table is missing or holds no row
     * for the name, and callers treat it as not stamped.
     */
    private static long getTableCreationTime(String tableName) {
        if (!isTableExist(LITEERP_MASTER)) {
            return 0;
        }
        try (Cursor cursor = LiteErpOrmHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT date_time FROM " + LITEERP_MASTER + " WHERE tbl_name=?",
                        new String[]{tableName})) {
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            } else {
                return 0;
            }
        }
    }

    /**
     * Creates the bookkeeping table and its unique index on first use. REPLACE depends on that
     * unique index on tbl_name to overwrite an existing stamp instead of adding a second row for
     * the same table.
     */
    public static void setTableCreationTime(SQLiteDatabase database, String tableName, long time) {
        if (!isTableExist(LITEERP_MASTER)) {
            database.execSQL("CREATE TABLE " + LITEERP_MASTER + " (tbl_name TEXT NOT NULL, date_time INTEGER)");
            database.execSQL("CREATE UNIQUE INDEX " + LITEERP_MASTER + "_tbl_name_idx ON " + LITEERP_MASTER + " (tbl_name)");
        }
        database.execSQL("REPLACE INTO " + LITEERP_MASTER + " (tbl_name,date_time) VALUES (?,?)",
                new String[]{tableName, Long.toString(time)});
    }

    private static void setTableCreationTime(String tableName, long time) {
        setTableCreationTime(LiteErpOrmHelper.getInstance().getWritableDatabase(), tableName, time);
    }

    public static String getFtsTableName(String tableName) {
        return tableName + FTS_TABLE_SUFFIX;
    }

    /**
     * True only when the FTS table exists, the base table has a nonzero stamp and the FTS stamp is
     * not older. Example: base stamped at 1000 and FTS at 1500 gives true; after the base is
     * stamped again at 2000 the result is false until createFtsTable runs again.
     */
    public static boolean isFtsTableCreatedAndActual(String tableName) {
        String ftsTableName = getFtsTableName(tableName);
        if (isTableExist(ftsTableName)) {
            if (isTableExist(LITEERP_MASTER)) {
                long tableCreation = getTableCreationTime(tableName);
                if (tableCreation != 0) {
                    long ftsCreation = getTableCreationTime(ftsTableName);
                    return ftsCreation >= tableCreation;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the FTS copy from scratch: drop, create, copy rows keyed by docid = _id, then write
     * stamps. Only the drop and create run before the transaction; the copy and the stamps are
     * committed together or not at all.
     */
    public static void createFtsTable(String tableName, String[] columnNames) {
        StringBuilder namesList = new StringBuilder(); //comma-separated
        for (int i = 0; i < columnNames.length; ++i) {
            namesList.append(columnNames[i]);
            if (i < columnNames.length - 1) {
                namesList.append(',');
            }
        }
        String ftsTableName = getFtsTableName(tableName);

        String sqlFTS4Template = "CREATE VIRTUAL TABLE {fts_table_name} USING fts4({fields}, tokenize=unicode61);";
        String sqlFTS4 = TextUtils.replace(sqlFTS4Template, new String[]{"{fts_table_name}", "{fields}"}, new String[]{ftsTableName, namesList.toString()}).toString();

        String sqlFTS3Template = "CREATE VIRTUAL TABLE {fts_table_name} USING fts3({fields});";
        String sqlFTS3 = TextUtils.replace(sqlFTS3Template, new String[]{"{fts_table_name}", "{fields}"}, new String[]{ftsTableName, namesList.toString()}).toString();


        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getWritableDatabase();
        // Dropping first means a rebuild never mixes old and new rows or fails on an existing
        // table.
        db.execSQL("DROP TABLE IF EXISTS " + ftsTableName);
        boolean fts4 = true;
        // FTS4 with the unicode61 tokenizer is tried first; if the SQLite build rejects it, the
        // android SQLException switches the method to FTS3 and to the row-by-row copy below.
        try {
            db.execSQL(sqlFTS4);
        } catch (android.database.SQLException e) {
            logger.warn("New FTS version isn't supported", e);
            fts4 = false;
            db.execSQL(sqlFTS3);
        }
        db.beginTransaction();
        try {
            if (fts4) {
                // One INSERT ... SELECT copies every row, with the base _id as docid so FTS hits
                // can be joined back to the base table.
                String sqlInsertTemplate = "INSERT INTO {fts_table_name} (docid,{fields}) SELECT {_id},{fields} FROM {table_name}";
                String sqlInsert = sqlInsertTemplate.replace("{fields}", namesList);
                sqlInsert = TextUtils.replace(sqlInsert, new String[]{"{fts_table_name}", "{_id}", "{table_name}"},
                        new String[]{ftsTableName, BaseColumns._ID, tableName}).toString();
                db.execSQL(sqlInsert);
            } else {
                // One ",?" per column after the docid placeholder; with three columns this gives
                // VALUES (?,?,?,?).
                StringBuilder fieldsPlaceHolders = new StringBuilder();
                for (int i = 0; i < columnNames.length; ++i) {
                    fieldsPlaceHolders.append(",?");
                }

                String sqlInsertTemplate = "INSERT INTO {fts_table_name} (docid,{fields}) VALUES (?{fields_binds})";
                String sqlStatement = TextUtils.replace(sqlInsertTemplate,
                        new String[]{"{fts_table_name}", "{fields}", "{fields_binds}"},
                        new CharSequence[]{ftsTableName, namesList, fieldsPlaceHolders}).toString();

                String sqlSelectTemplate = "SELECT {_id},{fields} FROM {table_name}";
                String sqlSelect = TextUtils.replace(sqlSelectTemplate,
                        new String[]{"{_id}", "{fields}", "{table_name}"}, new CharSequence[]{BaseColumns._ID, namesList, tableName}).toString();
                try (Cursor cursor = db.rawQuery(sqlSelect, null)) {
                    // Each value is lower-cased in Java with Locale.ENGLISH before insertion,
                    // because the default FTS3 tokenizer folds case only for ASCII letters. Null
                    // values stay null.
                    while (cursor.moveToNext()) {
                        Object[] args = new Object[1 + columnNames.length];
                        args[0] = cursor.getLong(0);
                        for (int i = 1; i < columnNames.length + 1; ++i) {
                            String str = cursor.getString(i);
                            if (str != null) {
                                str = str.toLowerCase(Locale.ENGLISH);
                            }
                            args[i] = str;
                        }
                        db.execSQL(sqlStatement, args);
                    }
                }
            }

            // The base table is stamped only if it has no stamp yet, and the FTS table is stamped
            // afterwards with a later or equal time, so isFtsTableCreatedAndActual returns true
            // right after this method.
            long tableCreationTime = getTableCreationTime(tableName);
            if (tableCreationTime == 0) {
                setTableCreationTime(tableName, System.currentTimeMillis());
            }
            setTableCreationTime(ftsTableName, System.currentTimeMillis());

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Only the FTS table is dropped; its stamp in liteerp_master stays, but
     * isFtsTableCreatedAndActual still returns false because the table no longer exists.
     */
    public static void deleteFtsTable(String tableName) {
        String ftsTableName = getFtsTableName(tableName);
        LiteErpOrmHelper.getInstance().getWritableDatabase().execSQL("DROP TABLE IF EXISTS " + ftsTableName);
    }

    /**
     * Updates the statistics about the SQLite.
     *
     * @param tableName the name of the table
     */
    public static void analyzeTable(String tableName) {
        LiteErpOrmHelper.getInstance().getWritableDatabase()
                .execSQL("ANALYZE " + tableName);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor getCursorRecordById(String tableName, long id) {
        return LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT * FROM " + tableName + " WHERE _id=" + id, null);
    }

    /**
     * The value is bound as a parameter; the table and field names are spliced into the SQL text
     * as given. The caller must close the cursor.
     */
    public static Cursor getCursorRecordByField(String tableName, String fieldName, String fieldValue) {
        return LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT * FROM " + tableName + " WHERE " + fieldName + "=?", new String[]{fieldValue});
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe; it uses
     * the default time zone and yields a zero-padded year-month-day string.
     */
    public static String getSQLDateFormat(Date date) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Converts the cursor's reported type to this class's codes. The NULL case works because
     * Cursor.FIELD_TYPE_NULL is also 0; LONG is never returned here.
     */
    static int getFieldType(Cursor cursor, int idx) {
        int sqFt = cursor.getType(idx);
        return switch (sqFt) {
            case NULL -> NULL;
            case Cursor.FIELD_TYPE_INTEGER -> INTEGER;
            case Cursor.FIELD_TYPE_FLOAT -> REAL;
            case Cursor.FIELD_TYPE_STRING -> TEXT;
            case Cursor.FIELD_TYPE_BLOB -> BLOB;
            default -> throw new IllegalStateException("Unknown field type");
        };
    }

    /**
     * parses SQL statement and returns full column name. example result could be 'table_name.column_name' or just 'column_name'
     *
     * @param name       column without the table name
     * @param sql        the query returning the cursor
     * @param tableName  the name of the table
     * @return full column name
     */
    public static String getFullColumnNameFromSQL(String name, String sql, String tableName) {
        // The SQL is lower-cased before matching, so name must be given in lower case to be found
        // in the column list.
        String lowerSql = sql.toLowerCase();
        // The greedy group before \s+from captures everything between the first select and the
        // last " from", so columns of nested selects can fall into the captured list.
        Pattern sqlComplexPattern = Pattern.compile("\\s*select\\s+(.+)\\s+from(.+)");
        Matcher m = sqlComplexPattern.matcher(lowerSql);
        if (!m.find()) {
            throw new IllegalArgumentException("Failed to parse: " + sql);
        }
        String columns =  m.group(1);
        // Looks for a qualified reference such as g.price or g."price" in the column list; the
        // leading greedy group makes the last such occurrence win. Example: for "select g._id,
        // g.price from goods g" and name "price" the result is "g.price".
        Matcher matcherColumn = Pattern.compile("(.*)(\\s+|,|^)(\\w+\\." + "\"?" + name + "\"?" + ")(\\s*)").matcher(columns);
        if (matcherColumn.find()) {
            return matcherColumn.group(3);
        } else if (Set.of(SQLiteHelper.getColumnNames(tableName)).contains(name)) {
            return tableName + "." + name;
        } else {
            return name;
        }
    }

    /**
     * Builds a qualified, quoted column list, e.g. table goods with columns _id and name gives
     * goods."_id",goods."name".
     */
    public static String getTableColumnsForSQL(String tableName) {
        String[] colNames = getColumnNames(tableName);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < colNames.length; i++) {
            String fieldName = colNames[i];
            builder.append(tableName).append(".\"").append(fieldName).append("\"");
            if (i < colNames.length - 1) {
                builder.append(',');
            }
        }
        return builder.toString();
    }

    /**
     * Returns sql unchanged when there is neither a filter nor an FTS value. Only the first filter
     * value is used, and its single quotes are doubled before it is embedded in a literal.
     */
    public static String addFiltersToSql(String sql, String tableName, boolean isReference, FilterData filter, String alias, String ftsValue) {
        if (filter == null && ftsValue == null) {
            return sql;
        }
        // The template rewrite is used when the recursive-filter setting is on and there is no
        // filter, the list is a reference, or FTS is requested; every other case goes to the
        // text-splicing path in addFilterToSqlSimple.
        if (((ReferencesSettings) LiteErp.getSettings("REFERENCE_SETTINGS")).isRecursiveFilter() &&
                (filter == null || isReference || ftsValue != null)) {
            SQLParser parser = new SQLParser();
            parser.parseSQL(sql);

            String selectRaw = parser.findExpression("SELECT");
            String statement = null;
            String filterWhere = null;

            if (filter != null) {
                // for a reference the filter expression goes into a recursive query that also selects
                // the parent groups of the matching rows, otherwise it is added to the WHERE clause

                StringBuilder builder = new StringBuilder();

                if (alias != null) {
                    builder.append(alias).append('.');
                }
                builder.append(getColumnNameForWhere(filter.getFieldName()));
                String value = filter.getFilterValues()[0].replace("'", "''");

                String filterString;

                // A Date filter value is a millisecond count parsed with Long.parseLong, turned
                // into an inclusive range from Utils.getBeginOfDay to Utils.getEndOfDay;
                // ReferenceItem compares for equality and every other type uses a substring LIKE.
                if (filter.getType() == FilterData.Types.Date) {
                    long dateStart = Long.parseLong(value);
                    filterString = builder + ">=" + Utils.getBeginOfDay(dateStart) + " AND " + builder + "<=" + Utils.getEndOfDay(dateStart);
                } else if (filter.getType() == FilterData.Types.ReferenceItem) {
                    filterString = String.format(builder + "='%s'", value);
                } else {
                    filterString = String.format(builder + " LIKE ('%%%s%%')", value);
                }

                // For references the filter sits in the anchor of the recursive CTE, which then
                // walks from each matching row to the row whose code equals its parent, so matches
                // come back together with all their ancestor groups. That walk reads h.parent and
                // h._id, so those columns must be among the table's own selected columns.
                // filterWhere stays null here, so the outer WHERE holds only the original
                // conditions and the FTS match.
                if (isReference) {
                    String selectResult = filterOwnColumn(selectRaw, tableName);
                    statement = RECURSIVE_SQL_TEMPLATE
                            .replace("{tableName}", tableName)
                            .replace("{ownColumns}", selectResult)
                            .replace("{columns}", selectRaw)
                            .replace("{filterExpression}", filterString);
                } else {
                    statement = SIMPLE_SQL_TEMPLATE
                            .replace("{tableName}", tableName)
                            .replace("{columns}", selectRaw);
                    // Parenthesised so the original WHERE and the FTS match are ANDed with the
                    // whole filter.
                    filterWhere = "(" + filterString + ")";
                }

                // Example: filterWhere "(name LIKE ('%ab%'))", original WHERE text goods.active=1
                // and FTS value milk on table goods give "(name LIKE ('%ab%')) AND
                // (goods.active=1) AND ((fts.goods_fts MATCH 'milk'))".
                filterString = appendWhere(filterWhere, parser.findExpression("WHERE"));
                if (ftsValue != null) {
                    FtsSql ftsSql = prepareFtsJoin(ftsValue, tableName);
                    statement = statement.replace("{ftsJoin}", ftsSql.join);
                    filterString = appendWhere(filterString, ftsSql.where);
                } else {
                    statement = statement.replace("{ftsJoin}", "");
                }

                if (filterString != null) {
                    statement = statement.replace("{where}", "WHERE " + filterString);
                } else {
                    statement = statement.replace("{where}", "");
                }
            } else {
                // Without a filter the query is rebuilt from the simple template, and only the
                // original WHERE and the optional FTS match make up its conditions.
                statement = SIMPLE_SQL_TEMPLATE
                        .replace("{tableName}", tableName)
                        .replace("{columns}", selectRaw);

                String filterString = appendWhere(null, parser.findExpression("WHERE"));
                if (ftsValue != null) {
                    FtsSql ftsSql = prepareFtsJoin(ftsValue, tableName);
                    statement = statement.replace("{ftsJoin}", ftsSql.join);
                    filterString = appendWhere(filterString, ftsSql.where);
                } else {
                    statement = statement.replace("{ftsJoin}", "");
                }

                if (filterString != null) {
                    statement = statement.replace("{where}", "WHERE " + filterString);
                } else {
                    statement = statement.replace("{where}", "");
                }
            }

            // The remaining clauses are copied from the parsed input, so both template branches
            // keep the original joins, grouping, ordering and limit.
            statement = statement.replace("{joins}", replaceSqlKeyMultiple("{joins}","JOIN",parser));
            statement = statement.replace("{groupBy}", replaceSqlKey("{groupBy}","GROUP BY",parser));
            statement = statement.replace("{orderBy}", replaceSqlKey("{orderBy}","ORDER BY",parser));
            statement = statement.replace("{limit}", replaceSqlKey("{limit}","LIMIT",parser));
            return statement;
        } else {
            return addFilterToSqlSimple(sql, tableName, isReference, filter, alias, ftsValue);
        }
    }

    /**
     * Splices new conditions into the SQL text right after the keyword of the last " WHERE ", or
     * adds a WHERE before the first GROUP BY, ORDER BY or LIMIT, or at the end. The keywords are
     * matched case-sensitively with surrounding spaces.
     */
    private static String addFilterToSqlSimple(String sql, String tableName, boolean isReference, FilterData filter, String alias, String ftsValue) {
        //фильтрация делается добавлением в запрос условий
        //"(tableAlias.filter LIKE (%фильтруемоеЗначение%)" и "(table.group!=0)"

        StringBuilder builder = new StringBuilder();

        int whereIndex = sql.lastIndexOf(" WHERE ");
        int tailIndex = whereIndex;
        int whereEnd = sql.length();
        if (whereIndex < 0) {
            builder.append(" WHERE ");
            tailIndex = sql.indexOf(" GROUP BY ");
            if (tailIndex < 0) {
                tailIndex = sql.indexOf(" ORDER BY ");
                if (tailIndex < 0) {
                    tailIndex = sql.indexOf(" LIMIT ");
                    if (tailIndex < 0) {
                        tailIndex = sql.length();
                    }
                }
            }
        } else {
            // tailIndex now points just past " WHERE ", where the new conditions are inserted
            // ahead of the existing ones.
            tailIndex += 7; // length of " WHERE "
            // The existing conditions end before GROUP BY, ORDER BY or LIMIT, else at the end.
            // They are put in parentheses so that an OR inside them stays under the AND.
            whereEnd = sql.indexOf(" GROUP BY ", tailIndex);
            if (whereEnd < 0) {
                whereEnd = sql.indexOf(" ORDER BY ", tailIndex);
            }
            if (whereEnd < 0) {
                whereEnd = sql.indexOf(" LIMIT ", tailIndex);
            }
            if (whereEnd < 0) {
                whereEnd = sql.length();
            }
        }
        if (filter != null) {
            builder.append('(');
            StringBuilder builderWhere = new StringBuilder();
            if (alias != null) {
                builderWhere.append(alias).append('.');
            }
            builderWhere.append(getColumnNameForWhere(filter.getFieldName()));
            String value = filter.getFilterValues()[0].replace("'", "''");

            if (filter.getType() == FilterData.Types.Date) {
                long dateStart = Long.parseLong(value);
                builder.append(builderWhere).append(">=").append(Utils.getBeginOfDay(dateStart)).append(" AND ").append(builderWhere).append("<=").append(Utils.getEndOfDay(dateStart));
            } else if (filter.getType() == FilterData.Types.ReferenceItem) {
                builder.append(builderWhere).append("='").append(value).append("'");
            } else {
                builder.append(builderWhere).append(" LIKE ('%").append(value).append("%')");
            }

            // For references, rows whose group column is nonzero stay visible whatever the filter,
            // so group rows are not hidden; filtering on main_reference_code skips this.
            if (isReference && !"main_reference_code".equals(filter.getFieldName())) {
                builder.append(" OR ").append(tableName).append(".\"group\"!=0");
            }

            builder.append(')');

            if (ftsValue != null) {
                builder.append(" AND ");
            }
        }

        String joinStatement;
        // Stays 0 when there is no FTS join: the first substring is then empty and the second
        // covers the whole prefix, so the split changes nothing.
        int findJoinIndex = 0;
        if (ftsValue != null) {
            String sqlTemplate = " INNER JOIN {fts_table} as fts ON fts.docid={table_name}.{_id} ";

            String table = getFtsTableName(tableName);
            joinStatement = TextUtils.replace(sqlTemplate, new String[]{"{fts_table}", "{table_name}", "{_id}"},
                    new String[]{table, tableName, BaseColumns._ID}).toString();

            sqlTemplate = "(fts.{fts_table} MATCH '{value}')";
            String value = ftsValue.replace("'", "''");
            String matchStatement = TextUtils.replace(sqlTemplate, new String[]{"{fts_table}", "{value}"}, new String[]{table, value}).toString();

            // The FTS join goes in before the first LEFT JOIN, or else before WHERE, or else at
            // the insertion point, so it always lands after the FROM table it refers to.
            findJoinIndex = sql.indexOf(" LEFT JOIN");
            if (findJoinIndex < 0) {
                if (whereIndex > 0) {
                    findJoinIndex = whereIndex;
                } else {
                    findJoinIndex = tailIndex;
                }
            }
            builder.append(matchStatement);
        } else {
            joinStatement = "";
        }
        if (whereIndex > 0) { //if SQL statement contains 'WHERE'
            builder.append(" AND (");
        }
        // add condition "filter LIKE %filterValue%"
        sql = sql.substring(0, findJoinIndex) + joinStatement + sql.substring(findJoinIndex, tailIndex) + builder
                + (whereIndex > 0 ? sql.substring(tailIndex, whereEnd) + ")" + sql.substring(whereEnd) : sql.substring(tailIndex));
        return sql;
    }

    /**
     * Returns the keyword followed by the parsed expression, e.g. "ORDER BY goods.name", or an
     * empty string when the parser found no such clause; replacing the whole mask just yields the
     * replacement.
     */
    private static String replaceSqlKey(String mask, String keyword, SQLParser parser) {
        var expression = parser.findExpression(keyword);
        if (expression != null) {
            return mask.replace(mask, keyword + " " + expression);
        } else {
            return mask.replace(mask, "");

        }
    }

    /**
     * Joins every part the parser found for the keyword, each with the keyword the part reports,
     * so several JOIN clauses come back in their original order; the result is empty when there
     * are none.
     */
    private static String replaceSqlKeyMultiple(String mask, String keyword, SQLParser parser) {
        var parts = parser.findParts(keyword);
        var replaceString = new StringBuilder();
        for (SQLParser.SQLPart part:parts) {
            replaceString.append(" ").append(part.getKeyword()).append(" ").append(part.getExpression());
        }
        if (!replaceString.isEmpty()) {
                return mask.replace(mask, replaceString);
            } else {
                return mask.replace(mask, "");

            }
    }

    /**
     * Builds the same join and MATCH text as addFilterToSqlSimple. MATCH on the column named after
     * the FTS table searches all of its columns, and docid links hits back to the base _id.
     */
    private static FtsSql prepareFtsJoin(String ftsValue, String tableName) {
        String sqlTemplate = TextUtils.replace(" INNER JOIN {fts_table} as fts ON fts.docid={table_name}.{_id} ",
                new String[]{"{fts_table}", "{table_name}", "{_id}"},
                new String[]{getFtsTableName(tableName), tableName, BaseColumns._ID}).toString();
        String where = TextUtils.replace("(fts.{fts_table} MATCH '{value}')",
                new String[]{"{fts_table}", "{value}"},
                new String[]{getFtsTableName(tableName), ftsValue.replace("'", "''")}).toString();
        return new FtsSql(sqlTemplate, where);
    }

    /**
     * A null or empty expression leaves where unchanged, which may be null; otherwise the
     * expression is parenthesised and ANDed on, e.g. "(a)" plus "b" gives "(a) AND (b)".
     */
    private static String appendWhere(String where, String expression) {
        if (expression == null || expression.isEmpty()) {
            return where;
        }
        if (where == null) {
            where = "(" + expression + ")";
        } else {
            where = where + " AND (" + expression + ")";
        }
        return where;
    }

    /**
     * Keeps unqualified columns and those whose qualifier before the first dot, trimmed, equals
     * tableName. Example: "goods._id, goods.name, u.title" for goods keeps the first two; leading
     * spaces from the split are kept, so the list is joined as "goods._id,  goods.name".
     */
    private static String filterOwnColumn(String selectRaw, String tableName) {
        var columns = List.of(selectRaw.split(","));
        List<String> filtered = new ArrayList<>();
        for (String column : columns) {
            if (!column.contains(".")) {
                filtered.add(column);
                continue;
            }
            var tableAtColumn = column.split("\\.");
            if (tableName.equals(tableAtColumn[0].trim())) {
                filtered.add(column);
            }
        }
        return String.join(", ", filtered);
    }

    /**
     * Pair of SQL fragments built by prepareFtsJoin: the join clause that goes into {ftsJoin} and
     * the MATCH condition that is ANDed into the WHERE clause.
     */
    static class FtsSql {
        String join;
        String where;

        public FtsSql(String join, String where) {
            this.join = join;
            this.where = where;
        }
    }

    static {
        // The code, parent and _id column names are substituted once at class load; the other
        // placeholders are filled for each call in addFiltersToSql.
        RECURSIVE_SQL_TEMPLATE=
                ("WITH RECURSIVE hierarchy AS ("+
                        "  SELECT {ownColumns}"+
                        "  FROM {tableName}"+
                        "  WHERE {filterExpression}"+
                        "  UNION ALL"+
                        "  SELECT {ownColumns}"+
                        "  FROM {tableName}"+
                        "  INNER JOIN hierarchy h ON {tableName}.{codeField} = h.{parentField}"+
                        ") "+
                        "SELECT DISTINCT {columns} FROM {tableName} " +
                        "INNER JOIN hierarchy h ON {tableName}.{idField} = h.{idField} "+
                        "{joins} {ftsJoin} {where} {groupBy} {orderBy} {limit}")
                        .replace("{codeField}", "code")
                        .replace("{parentField}", "parent")
                        .replace("{idField}", "_id");
    }
}
