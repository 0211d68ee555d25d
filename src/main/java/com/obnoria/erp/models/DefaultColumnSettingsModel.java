/*
 * Loads default column settings from XML into the DefaultColumnSettings table, and deletes or
 * queries those defaults by table and layout. updateFromXML runs inside one ORMLite transaction.
 * For each table element it resolves a layout id, clears the existing defaults for that table and
 * layout, and inserts one row per column element. Each row's field values are copied from the
 * column's child elements by reflection, for example: table name="orders" layout="main", column
 * name="qty", with a width child of 80. An exception thrown inside the transaction rolls back
 * every table written in that call.
 */
package com.obnoria.erp.models;

import android.text.TextUtils;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.PositionalXMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DefaultColumnSettingsModel extends BaseDaoModel<DefaultColumnSettings> {

    private static final Logger logger = LoggerFactory
            .getLogger(DefaultColumnSettingsModel.class);

    public void updateFromXML(final InputStream inputStream)
            throws SQLException {

        // All deletes and inserts share this transaction, so any failure leaves the defaults as
        // they were before the call.
        TransactionManager.callInTransaction(getDao().getConnectionSource(), new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                try {
                    Document document = PositionalXMLReader.readXML(inputStream);
                    Element element = document.getDocumentElement();
                    // getElementsByTagName searches all descendants, so table elements at any
                    // depth are loaded, not only direct children of the root.
                    NodeList tables = element.getElementsByTagName("table");
                    for (int i = 0; i < tables.getLength(); i++) {
                        Element table = (Element) tables.item(i);
                        String name = table.getAttribute("name");
                        String layout = table.getAttribute("layout");

                        // resolve the default layout id for the table
                        int layoutId = LiteErp.getConfiguration().getDefaultTableLayout(name, layout);

                        // A layout id of 0 is treated as unresolved. The exception thrown here
                        // aborts the whole load, including tables that were processed earlier in
                        // the same document.
                        if (layoutId == 0) {
                            throw new Exception("Failed to get layout for table: " + name + ", layout: "
                                    + layout);
                        }

                        // Clearing the existing defaults first makes a reload replace this table's
                        // rows instead of adding duplicates. A failed delete is only logged inside
                        // deleteColumnsSettings, so the load carries on.
                        deleteColumnsSettings(name, layoutId);

                        NodeList columns = table.getElementsByTagName("column");
                        for (int k = 0; k < columns.getLength(); k++) {
                            Element column = (Element) columns.item(k);
                            String columnName = column.getAttribute("name");
                            // A column element without a name attribute aborts the whole load.
                            if(TextUtils.isEmpty(columnName))
                                throw new Exception("Name attribute for column isn't found");
                            // k is the column's index within its table and becomes its position.
                            // For example, the third column element of a table gets position 2.
                            DefaultColumnSettings columnSettings = new DefaultColumnSettings(
                                    name, layoutId, columnName, k);

                            // Only element children are read, so whitespace and text nodes between
                            // elements are skipped.
                            NodeList params = column.getChildNodes();
                            for (int j = 0; j < params.getLength(); j++) {
                                Node param = params.item(j);
                                if (param instanceof Element) {
                                    Element paramElement = (Element) param;
                                    String attrName = paramElement
                                            .getTagName();
                                    // These fields are already set from the table attributes, the
                                    // column name and the index k, so child elements with these
                                    // names are ignored rather than allowed to override them.
                                    if ("_id".equals(attrName) || "table".equals(attrName)
                                            || "layout".equals(attrName) || "column_name".equals(attrName)
                                            || "position".equals(attrName))
                                        continue;
                                    String attrValue = paramElement
                                            .getTextContent();
                                    // The field is looked up on ColumnSettings, so a child tag
                                    // that matches no field declared there throws
                                    // NoSuchFieldException and aborts the load. The reflective set
                                    // also requires columnSettings to be an instance of
                                    // ColumnSettings.
                                    Field field = ColumnSettings.class
                                            .getDeclaredField(attrName);

									/*
                                     * The value is parsed according to the
									 * declared type of the field and then set
									 * with the matching setter.
									 */

                                    if (Integer.class.isAssignableFrom(field.getType())
                                            || int.class.isAssignableFrom(field.getType())) {
                                        // A value that is not numeric makes parseInt throw
                                        // NumberFormatException. That exception is not in the
                                        // catch list below, but it still leaves call() and rolls
                                        // the transaction back.
                                        field.setInt(columnSettings,
                                                Integer.parseInt(attrValue));
                                    } else if (boolean.class.isAssignableFrom(field.getType())
                                            || Boolean.class.isAssignableFrom(field.getType())) {
                                        // parseBoolean yields true only for "true", in any letter
                                        // case. Values such as "1" or "yes" become false.
                                        field.setBoolean(columnSettings, Boolean.parseBoolean(attrValue));
                                    } else if(String.class.isAssignableFrom(field.getType())) {
                                        field.set(columnSettings, attrValue);
                                    }
                                    else
                                    {
                                        // Field types other than int, boolean and String, such as
                                        // long or double, abort the load.
                                        throw new Exception("ColumnSetting type isn't supported: " + field.getType());
                                    }
                                }
                            }
                            columnSettings.setPosition(k);
                            getDao().create(columnSettings);
                        }
                    }
                }
                catch (SAXException | IllegalAccessException | IOException | NoSuchFieldException | SQLException e) {
                    // Checked failures are wrapped so that they leave call() and make the
                    // transaction roll back.
                    throw new Exception(e);
                }

                return null;
            }
        });
    }

    /**
     * Failures are logged rather than thrown. Inside updateFromXML this means a failed delete does
     * not stop the new rows from being inserted.
     */
    public void deleteColumnsSettings(String tableName, int layout) {
        try {
            DeleteBuilder<DefaultColumnSettings, Long> db = getDao()
                    .deleteBuilder();
            db.where().eq("layout", getLayoutAlias(layout))
                    .and().eq("table", tableName);
            getDao().delete(db.prepare());
        } catch (SQLException e) {
            logger.error("Failed to delete column settings", e);
        }
    }

    private static int getLayoutAlias(int layout) {
        return LiteErp.getConfiguration().getLayoutManager().getAliasOrThrow(layout);
    }

    /**
     * Returns null on a SQL error instead of throwing, so callers have to handle a null list as
     * well as an empty one.
     */
    public List<DefaultColumnSettings> getSettings(int layout, String table) {
        try {
            QueryBuilder<DefaultColumnSettings, Long> qb = getDao()
                    .queryBuilder();
            qb.where().eq("layout", getLayoutAlias(layout))
                    .and().eq("table", table);
            return qb.query();
        } catch (SQLException e) {
            logger.error("Failed to get settings", e);
            return null;
        }
    }

    @Override
    protected Class<DefaultColumnSettings> getDaoClass() {
        return DefaultColumnSettings.class;
    }
}
