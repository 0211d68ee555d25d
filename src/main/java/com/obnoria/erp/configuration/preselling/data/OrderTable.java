/*
 * Maps an order document header to the ORMLite table doc_orders. It adds totals, price category,
 * payment and delivery details, send status, weight and GPS coordinates to what
 * DocumentWithCustomerTPTable provides. Getters turn null numeric columns into zero, and the
 * totals are stored as returned by Utils.getRoundedDecimal. Two static builders return default
 * column lists for the journal and journal_overall layouts. The overall builder adds a _document
 * column first and then reuses the journal builder, which numbers its entries after whatever the
 * list already holds.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.GPSCoordinates;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = OrderTable.TABLE_NAME)
public class OrderTable extends DocumentWithCustomerTPTable implements GPSCoordinates{

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "doc_orders";

    /**
     * Layout ids come from the imported liteerp R. String resources are written fully qualified as
     * com.obnoria.erp.R.string, because two classes named R cannot both be imported.
     */
    public static final int LAYOUT_ID = R.layout.journal;
    public static final int LAYOUT_OVERALL_ID = R.layout.journal_overall;

    /**
     * These must match the field names below, since ORMLite names each column after its field.
     * They also serve as keys in the column settings.
     */
    public static final String INFO = "info";
    public static final String SUM = "sum";
    public static final String SUM_NO_DISCOUNT = "sum_no_discount";
    public static final String DISCOUNT = "discount";
    public static final String CAT_PRICE = "cat_price";
    public static final String PAY_TYPE = "pay_type";
    public static final String DELIVERY = "delivery";
    public static final String DELIVERY_TYPE = "delivery_type";
    public static final String SEND_STATUS = "send_status";
    public static final String WEIGHT = "weight";

    @DatabaseField private String info;
    @DatabaseField private Double sum;
    @DatabaseField private Double sum_no_discount;
    @DatabaseField private Double discount;

    /**
     * Backing fields for the GPSCoordinates interface; they stay null until set.
     */
    @DatabaseField private Double latitude;
    @DatabaseField private Double longitude;

    @DatabaseField private String cat_price;
    @DatabaseField private String pay_type;
    /**
     * A primitive long, so the delivery column always gets a value and reads back as 0 when it was
     * never set, unlike the boxed fields around it.
     */
    @DatabaseField private long delivery;
    @DatabaseField private String delivery_type;
    @DatabaseField private Integer send_status;
    @DatabaseField private Double weight;

    @Override
    public OrderTable setNumber(String number) {
        return (OrderTable) super.setNumber(number);
    }

    @Override
    public OrderTable setDateTime(long dateTime) {
        return (OrderTable) super.setDateTime(dateTime);
    }

    public String getInfo() {
        return info;
    }

    public OrderTable setInfo(String info) {
        this.info = info;
        return this;
    }

    /**
     * A null status reads as 0, so callers cannot tell a stored null from a stored 0.
     */
    public int getSendStatus() {
        return send_status == null ? 0 : send_status;
    }

    public OrderTable setSendStatus(int sendStatus) {
        this.send_status = sendStatus;
        return this;
    }

    /**
     * A null sum reads as 0. setSum stores the value as returned by Utils.getRoundedDecimal.
     */
    public double getSum() {
        return sum == null ? 0 : sum;
    }

    public OrderTable setSum(double sum) {
        this.sum = Utils.getRoundedDecimal(sum);
        return this;
    }

    public double getSumNoDiscount() {
        return sum_no_discount == null ? 0 : sum_no_discount;
    }

    public OrderTable setSumNoDiscount(double sumNoDiscount) {
        this.sum_no_discount = Utils.getRoundedDecimal(sumNoDiscount);
        return this;
    }

    public String getCatPrice() {
        return cat_price;
    }

    public OrderTable setCatPrice(String catPrice) {
        this.cat_price = catPrice;
        return this;
    }

    public String getPayType() {
        return pay_type;
    }

    public OrderTable setPayType(String payType) {
        this.pay_type = payType;
        return this;
    }

    public long getDelivery() {
        return delivery;
    }

    public OrderTable setDelivery(long delivery) {
        this.delivery = delivery;
        return this;
    }

    public String getDeliveryType() {
        return delivery_type;
    }

    public OrderTable setDeliveryType(String deliveryType) {
        this.delivery_type = deliveryType;
        return this;
    }

    /**
     * Declared as Double but never returns null, because a null column becomes 0.
     */
    public Double getDiscount() {
        return discount == null ? 0 : discount;
    }

    public OrderTable setDiscount(double discount) {
        this.discount = Utils.getRoundedDecimal(discount);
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
     * Reads as 0.0 when unset. setWeight accepts null and returns void, so it cannot be chained
     * like the other setters.
     */
    public double getWeight() {
        return weight != null ? weight : 0.0d;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public static List<DefaultColumnSettings> getDefaultColumnSettings() {
        // Starts from an empty list, so the entries are numbered 1 through 19.
        return getDefaultColumnSettings(LAYOUT_ID, TABLE_NAME, new ArrayList<DefaultColumnSettings>());
    }

    protected static List<DefaultColumnSettings> getDefaultColumnSettings(int layoutId, String tableName,
                                                                          List<DefaultColumnSettings> res) {
        // Numbering continues after any existing entries: the first ++i gives size()+1. With the
        // one-entry list from getDefaultOverallColumnSettings, _id gets 2 and longitude gets 20.
        int i = res.size();
        // Several column names are literals because this class declares no constants for them.
        res.add(new DefaultColumnSettings(tableName, layoutId, "_id", com.obnoria.erp.R.string.column_id,
                20, false, true, ++i, 1, 1));
        res.add(new DefaultColumnSettings(tableName, layoutId, "number", com.obnoria.erp.R.string.column_number,
                60, true, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, "date_time", com.obnoria.erp.R.string.column_date,
                80, true, false, ++i, 1,
                3));
        res.add(new DefaultColumnSettings(tableName, layoutId, "save_date_time", com.obnoria.erp.R.string.column_save_date,
                100, false, false, ++i, 1,
                3));
        res.add(new DefaultColumnSettings(tableName, layoutId, "customer_code", com.obnoria.erp.R.string.column_customer_code,
                60, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, "customer_name", com.obnoria.erp.R.string.column_customer_name,
                100, true, false, ++i, 0,
                0,
                true, true));
        res.add(new DefaultColumnSettings(tableName, layoutId, SUM, com.obnoria.erp.R.string.column_sum,
                80, true, false, ++i, 2,
                2));
        res.add(new DefaultColumnSettings(tableName, layoutId, WEIGHT, com.obnoria.erp.R.string.column_weight,
                80, true, false, ++i, 2,
                2));
        res.add(new DefaultColumnSettings(tableName, layoutId, "trade_point", com.obnoria.erp.R.string.column_trade_point,
                100, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, CAT_PRICE, com.obnoria.erp.R.string.column_cat_price,
                100, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, DISCOUNT, com.obnoria.erp.R.string.column_discount,
                80, true, false, ++i, 2,
                2));
        res.add(new DefaultColumnSettings(tableName, layoutId, SUM_NO_DISCOUNT, com.obnoria.erp.R.string.column_sum_no_discount,
                80, false, false, ++i, 2,
                2));
        res.add(new DefaultColumnSettings(tableName, layoutId, PAY_TYPE, com.obnoria.erp.R.string.column_pay_type,
                100, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, DELIVERY, com.obnoria.erp.R.string.column_delivery_date,
                100, false, false, ++i, 1,
                3));
        res.add(new DefaultColumnSettings(tableName, layoutId, DELIVERY_TYPE, com.obnoria.erp.R.string.column_delivery_type,
                100, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, INFO, com.obnoria.erp.R.string.column_info,
                100, true, false, ++i, 0,
                0,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, SEND_STATUS, com.obnoria.erp.R.string.column_send_status,
                80, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, "latitude", com.obnoria.erp.R.string.column_latitude,
                80, false, false, ++i, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, "longitude", com.obnoria.erp.R.string.column_longitude,
                80, false, false, ++i, 1, 0));
        return res;
    }

    public static List<DefaultColumnSettings> getDefaultOverallColumnSettings() {
        List<DefaultColumnSettings> res = new ArrayList<>();
        // _document goes in first so it holds position 1 before the shared journal columns are
        // appended after it.
        res.add(new DefaultColumnSettings(TABLE_NAME, LAYOUT_OVERALL_ID, "_document", com.obnoria.erp.R.string.column_document,
                80, false, false, 1, 1, 0));
        return getDefaultColumnSettings(LAYOUT_OVERALL_ID, TABLE_NAME, res);
    }
}
