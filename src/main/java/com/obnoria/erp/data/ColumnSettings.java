/*
 * Describes how one column of a table is shown in a given layout, persisted through ORMLite in the
 * column_settings table. Instances start either from setDefault plus a few key values, or from the
 * long constructors; their int displayName overloads resolve a resource string and delegate to the
 * String forms. Every constructor that takes a layout replaces it with the alias from the layout
 * manager's getAliasOrThrow. Setters return this so calls can be chained, and the text-based
 * setters fall back to defaults when parsing fails. Instances sort by position through compareTo.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.helpers.LiteErp;

@DatabaseTable(tableName = ColumnSettings.TABLE_NAME)
public class ColumnSettings implements EmptyTable, Comparable<ColumnSettings> {

    public static final String TABLE_NAME = "column_settings";
    /**
     * Fallback used by setPositionString when the text is not an integer.
     */
    public static final int DEFAULT_POSITION = 100;
    /**
     * Width given by setDefault, and the fallback of setWidthString.
     */
    public static final int DEFAULT_WIDTH = 100;
    /**
     * Every constructor ends with this scale, matching the column's database default of 2; it is
     * also the fallback of setDecimalScaleString.
     */
    public static final int DEFAULT_DECIMAL_SCALE = 2;

    /**
     * A type value alongside TYPE_TEXT through TYPE_DATE; setWidgetType works only when type
     * equals it.
     */
    public static final int TYPE_WIDGET = 10;
    /**
     * Candidate values for widget_type, passed to setWidgetType.
     */
    public static final int WIDGET_CHECKBOX = 11;
    public static final int WIDGET_IMAGE = 12;

    private static final long serialVersionUID = 1L;
    /**
     * ORMLite assigns the generated id on create; until then it is 0.
     */
    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * Indexed together with layout and position, since rows are looked up by table and layout, as
     * in DBVersion.getNextPosition.
     */
    @DatabaseField(columnName = "table", index = true)
    private String table;
    /**
     * Holds the alias returned by the layout manager, not the raw layout given to constructors;
     * setLayout stores its argument unchanged.
     */
    @DatabaseField(columnName = "layout", index = true)
    private int layout;
    @DatabaseField(columnName = "column_name")
    private String columnName;
    @DatabaseField(columnName = "display_name")
    public String displayName;
    @DatabaseField
    public boolean visible;
    @DatabaseField
    public int width;
    @DatabaseField(columnName = "position", index = true)
    public int position;
    @DatabaseField(columnName = "from_new_line")
    public boolean from_new_line;
    @DatabaseField(columnName = "align")
    public int align;
    @DatabaseField
    public int type;
    /**
     * The database default covers rows inserted without this column; in-memory instances get
     * DEFAULT_DECIMAL_SCALE from their constructor instead.
     */
    @DatabaseField(columnName = "decimal_scale", defaultValue = "2")
    public int decimalScale;
    @DatabaseField(columnName = "stretchable")
    public boolean stretchable;
    @DatabaseField(columnName = "wrap_text")
    public boolean wrap_text;

    /**
     * Turned on by setWidgetType; setDynamic can also set or clear it directly.
     */
    @DatabaseField()
    private boolean dynamic;

    /**
     * In code, only setWidgetType changes it, and that setter requires type to be TYPE_WIDGET
     * first.
     */
    @DatabaseField()
    private int widget_type;

    /**
     * table is an SQL keyword, so raw SQL and ContentValues use this double-quoted form. TABLE is
     * a compile-time constant, so this forward reference resolves to its text rather than null.
     */
    public static final String TABLE_WITH_QUOTES = '"' + ColumnSettings.TABLE + '"';

    /**
     * These names must match the columnName values in the annotations above, because DBVersion
     * writes rows with them through ContentValues.
     */
    public static final String ID = "_id";
    public static final String TABLE = "table";
    public static final String LAYOUT = "layout";
    public static final String COLUMN_NAME = "column_name";
    public static final String DISPLAY_NAME = "display_name";
    public static final String VISIBLE = "visible";
    public static final String WIDTH = "width";
    public static final String FROM_NEW_LINE = "from_new_line";
    public static final String POSITION = "position";
    public static final String ALIGN = "align";
    public static final String VIEW_TYPE = "view_type";
    public static final String TYPE = "type";
    public static final String DECIMAL_SCALE = "decimal_scale";
    public static final String STRETCHABLE = "stretchable";
    public static final String WRAP_TEXT = "wrap_text";
    public static final String DYNAMIC = "dynamic";
    public static final String WIDGET_TYPE = "widget_type";

    /**
     * A comma-separated list of the persisted columns without _id, with the table column quoted.
     * It begins with the quoted table name, then layout, then column_name, and ends with
     * widget_type and dynamic.
     */
    public static final String COLUMNS_LIST =
            TABLE_WITH_QUOTES + ", " +
                    LAYOUT + ", " +
                    COLUMN_NAME + ", " +
                    DISPLAY_NAME + ", " +
                    VISIBLE + ", " +
                    WIDTH + ", " +
                    STRETCHABLE + ", " +
                    WRAP_TEXT + ", " +
                    FROM_NEW_LINE + ", " +
                    POSITION + ", " +
                    ALIGN + ", " +
                    TYPE + ", " +
                    DECIMAL_SCALE + ", " +
                    WIDGET_TYPE + ", " +
                    DYNAMIC;


    /**
     * Values for align.
     */
    public static final int LEFT_ALING = 0;
    public static final int CENTER_ALING = 1;
    public static final int RIGHT_ALING = 2;

    /**
     * Values for type; TYPE_WIDGET is a further option.
     */
    public static final int TYPE_TEXT = 0;
    public static final int TYPE_INTEGER = 1;
    public static final int TYPE_REAL = 2;
    public static final int TYPE_DATE = 3;

    /**
     * Orders by position only, so two different columns with the same position compare as 0;
     * sorting puts lower positions first. Integer.compare avoids the overflow that subtracting
     * could cause.
     */
    @Override
    public int compareTo(ColumnSettings o) {
        return Integer.compare(position, o.position);

    }

    /**
     * No-argument constructor, which ORMLite needs to build rows read from the database; the
     * loaded fields then overwrite these defaults.
     */
    public ColumnSettings() {
        setDefault();
    }

    /**
     * Starts from setDefault, then fills the key fields; displayName starts equal to the column
     * name. The stored layout is the alias, so getLayout can differ from the argument.
     */
    public ColumnSettings(String table, int layout, String columnName, int position) {
        setDefault();
        this.table = table;
        this.layout = LiteErp.getConfiguration().getLayoutManager().getAliasOrThrow(layout);
        this.columnName = columnName;
        displayName = columnName;
        this.position = position;
    }

    /**
     * Leaves stretchable, wrap_text, dynamic and widget_type untouched, so on a new instance they
     * stay false or 0.
     */
    private void setDefault() {
        this.layout = 0;
        this.width = DEFAULT_WIDTH;
        this.visible = true;
        this.from_new_line = false;
        this.align = LEFT_ALING;
        this.type = TYPE_TEXT;
        this.decimalScale = DEFAULT_DECIMAL_SCALE;
    }

    /**
     * Treats displayName as a resource id, turns it into text, then delegates to the String form.
     */
    public ColumnSettings(String table, int layout, String columnName, int displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type) {
        this(table, layout, columnName, LiteErp.getResourceString(displayName), width, visible, from_new_line, position, align, type);
    }

    /**
     * Does not call setDefault: stretchable, wrap_text, dynamic and widget_type keep their Java
     * defaults, and decimal scale is set here explicitly.
     */
    public ColumnSettings(String table, int layout, String columnName, String displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type) {
        this.table = table;
        this.layout = LiteErp.getConfiguration().getLayoutManager().getAliasOrThrow(layout);
        this.columnName = columnName;
        this.displayName = displayName;
        this.width = width;
        this.visible = visible;
        this.from_new_line = from_new_line;
        this.position = position;
        this.align = align;
        this.type = type;
        this.decimalScale = DEFAULT_DECIMAL_SCALE;
    }


    /**
     * Resolves the resource id to text and delegates to the twelve-argument String form.
     */
    public ColumnSettings(String table, int layout, String columnName, int displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type, boolean stretchable, boolean wrap_text) {
        this(table, layout, columnName, LiteErp.getResourceString(displayName), width, visible, from_new_line, position, align, type, stretchable, wrap_text);
    }

    /**
     * Same as the ten-argument form, plus stretchable and wrap_text.
     */
    public ColumnSettings(String table, int layout, String columnName, String displayName, int width, boolean visible, boolean from_new_line, int position, int align, int type, boolean stretchable, boolean wrap_text) {
        this.table = table;
        this.layout = LiteErp.getConfiguration().getLayoutManager().getAliasOrThrow(layout);
        this.columnName = columnName;
        this.displayName = displayName;
        this.width = width;
        this.visible = visible;
        this.from_new_line = from_new_line;
        this.position = position;
        this.align = align;
        this.type = type;
        this.stretchable = stretchable;
        this.wrap_text = wrap_text;
        this.decimalScale = DEFAULT_DECIMAL_SCALE;
    }

    @Override
    public long getId() {
        return _id;
    }

    public String getTable() {
        return table;
    }

    public ColumnSettings setTable(String table) {
        this.table = table;
        return this;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Stores the value as given, without the alias lookup the constructors perform.
     */
    public ColumnSettings setLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public ColumnSettings setWidth(int width) {
        this.width = width;
        return this;
    }

    public String getWidthString() {
        return "" + width;
    }

    /**
     * Any text that is not an integer, including null or empty, sets DEFAULT_WIDTH instead of
     * failing. For example, "abc" gives 100, while "-5" is accepted as -5.
     */
    public ColumnSettings setWidthString(String newValue) {
        try {
            this.width = Integer.parseInt(newValue);
        } catch (NumberFormatException e) {
            this.width = DEFAULT_WIDTH;
        }
        return this;
    }

    public String getColumnName() {
        return columnName;
    }

    public ColumnSettings setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ColumnSettings setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public ColumnSettings setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isFromNewLine() {
        return from_new_line;
    }

    public ColumnSettings setFromNewLine(boolean from_new_line) {
        this.from_new_line = from_new_line;
        return this;
    }

    public int getPosition() {
        return position;
    }

    public ColumnSettings setPosition(int position) {
        this.position = position;
        return this;
    }

    public String getPositionString() {
        return "" + position;
    }

    /**
     * Text that cannot be parsed sets 100, which may equal another column's position; compareTo
     * then treats the two as equal.
     */
    public ColumnSettings setPositionString(String newValue) {
        try {
            this.position = Integer.parseInt(newValue);
        } catch (NumberFormatException e) {
            this.position = DEFAULT_POSITION;
        }
        return this;
    }

    public int getAlign() {
        return align;
    }

    public ColumnSettings setAlign(int align) {
        this.align = align;
        return this;
    }

    public ColumnSettings setType(int type) {
        this.type = type;
        return this;
    }

    public int getType() {
        return type;
    }

    public int getDecimalScale() {
        return decimalScale;
    }

    public ColumnSettings setDecimalScale(int decimalScale) {
        this.decimalScale = decimalScale;
        return this;
    }

    public String getDecimalScaleString() {
        return "" + decimalScale;
    }

    /**
     * For example, "3" gives 3, while "2.5" fails Integer parsing and gives 2.
     */
    public ColumnSettings setDecimalScaleString(String newValue) {
        try {
            this.decimalScale = Integer.parseInt(newValue);
        } catch (NumberFormatException e) {
            this.decimalScale = DEFAULT_DECIMAL_SCALE;
        }
        return this;
    }

    public ColumnSettings setStretchable(boolean stretchable) {
        this.stretchable = stretchable;
        return this;
    }

    public boolean isStretchable() {
        return stretchable;
    }

    public ColumnSettings setWrapText(boolean wrap_text) {
        this.wrap_text = wrap_text;
        return this;
    }

    public boolean isWrapText() {
        return wrap_text;
    }

    public int getWidgetType() {
        return widget_type;
    }

    /**
     * Precondition: type must already be TYPE_WIDGET, so call setType(TYPE_WIDGET) first.
     * Otherwise it throws IllegalArgumentException and changes nothing. On success it also marks
     * the column dynamic.
     */
    public ColumnSettings setWidgetType(int widget_type) {
        if(this.type != TYPE_WIDGET) {
            throw new IllegalArgumentException("Type of column should be TYPE_WIDGET");
        }
        this.dynamic = true;
        this.widget_type = widget_type;
        return this;
    }

    public boolean isDynamic() {
        return dynamic;
    }


    /**
     * Can clear the flag that setWidgetType set, leaving widget_type as it is.
     */
    public ColumnSettings setDynamic(boolean dynamic){
        this.dynamic = dynamic;
        return this;
    }

}
