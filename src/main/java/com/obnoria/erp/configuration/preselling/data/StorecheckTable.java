/*
 * Maps storecheck document rows to the doc_storechecks table through ORMLite, adding a free-text
 * info column, a send status and a latitude/longitude pair to the fields inherited from
 * DocumentWithCustomerTPTable. Setters return the instance so calls can be chained, and the number
 * and date setters are narrowed to this type for the same reason. The static
 * getDefaultColumnSettings methods build the default column list for the journal layout, numbering
 * the columns in the order they are added.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.GPSCoordinates;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = StorecheckTable.TABLE_NAME)
public class StorecheckTable extends DocumentWithCustomerTPTable implements GPSCoordinates {
    public static final String TABLE_NAME = "doc_storechecks";
    /**
     * INFO and SEND_STATUS match the field names info and send_status, which ORMLite uses as
     * column names when no columnName is given, so renaming a field means changing its constant
     * too.
     */
    public static final String INFO = "info";
    public static final String SEND_STATUS = "send_status";
    public static final int LAYOUT_ID = R.layout.journal;

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String info;
    @DatabaseField
    private Integer send_status;
    /**
     * Both coordinates are nullable: a row with no location holds null in each, and the getters
     * return that null.
     */
    @DatabaseField
    private Double latitude;
    @DatabaseField
    private Double longitude;

    /**
     * The cast relies on the superclass setter returning this same object; it only narrows the
     * return type so a chain can go on to the StorecheckTable setters.
     */
    @Override
    public StorecheckTable setNumber(String number) {
        return (StorecheckTable) super.setNumber(number);
    }

    @Override
    public StorecheckTable setDateTime(long dateTime) {
        return (StorecheckTable) super.setDateTime(dateTime);
    }

    public String getInfo() {
        return info;
    }

    public StorecheckTable setInfo(String info) {
        this.info = info;
        return this;
    }

    /**
     * A NULL column maps to 0, so callers always get a plain int even for rows where the status
     * was never set.
     */
    public int getSendStatus() {
        return send_status == null ? 0 : send_status;
    }

    public StorecheckTable setSendStatus(int status) {
        this.send_status = status;
        return this;
    }

    @Override
    public Double getLatitude() {
        return latitude;
    }

    @Override
    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    @Override
    public Double getLongitude() {
        return longitude;
    }

    @Override
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Uses the journal layout and the table name that LiteErpOrmHelper resolves from the class.
     */
    public static List<DefaultColumnSettings> getDefaultColumnSettings() {
        return getDefaultColumnSettings(LAYOUT_ID, LiteErpOrmHelper.getTableName(StorecheckTable.class));
    }

    /**
     * Builds eleven columns, and order++ numbers them as they are added: _id gets 1, number 2, and
     * so on up to 11 for longitude, so inserting an entry shifts every later one. The TABLE_NAME
     * parameter shadows the class constant, so each entry carries the name passed in.
     */
    protected static List<DefaultColumnSettings> getDefaultColumnSettings(int layoutId, String TABLE_NAME) {
        int order = 1;
        List<DefaultColumnSettings> columns = new ArrayList<>();
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "_id", com.obnoria.erp.R.string.column_id, 20, false, true, order++, 1, 1));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "number", com.obnoria.erp.R.string.column_number, 60, true, false, order++, 1, 0));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "date_time", com.obnoria.erp.R.string.column_date, 80, true, false, order++, 1, 3));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "save_date_time", com.obnoria.erp.R.string.column_save_date, 100, false, false, order++, 1, 3));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "customer_code", com.obnoria.erp.R.string.column_customer_code, 60, false, false, order++, 1, 0));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "customer_name", com.obnoria.erp.R.string.column_customer_name, 100, true, false, order++, 0, 0, true, true));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "trade_point", com.obnoria.erp.R.string.column_trade_point, 100, false, false, order++, 0, 0));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, INFO, com.obnoria.erp.R.string.column_info, 100, true, false, order++, 0, 0, true, false));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, SEND_STATUS, com.obnoria.erp.R.string.column_send_status, 80, false, false, order++, 1, 0));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "latitude", com.obnoria.erp.R.string.column_latitude, 80, false, false, order++, 1, 0));
        columns.add(new DefaultColumnSettings(TABLE_NAME, layoutId, "longitude", com.obnoria.erp.R.string.column_longitude, 80, false, false, order++, 1, 0));
        return columns;
    }
}
