/*
 * Maps one product line of an order document to the ORMLite table doc_orders_products and supplies
 * the default column layout used to show those lines. ORMLite reads and writes the fields, while
 * callers fill them through chained setters that each return this. The public
 * getDefaultColumnSettings resolves the table name and delegates to the protected overload, which
 * builds a new list in a fixed order on every call.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.R;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.DocumentTableTable;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = OrderProductsTable.TABLE_NAME)
public class OrderProductsTable extends DocumentTableTable{

    private static final long serialVersionUID = 1L;

    public static final String TABLE_NAME = "doc_orders_products";

    public static final int LAYOUT_ID = R.layout.doc_order;

    /**
     * Each constant must equal the name of its matching field below. Only code sets columnName
     * explicitly; the rest rely on ORMLite naming a column after its field. Renaming a field
     * therefore changes its column and breaks these keys in the column settings.
     */
    public static final String CODE = "code";
    public static final String NUM = "num";
    public static final String NAME = "name";
    public static final String PRICE = "price";
    public static final String PRICE_DISCOUNT = "price_discount";
    public static final String COUNT = "count";
    public static final String KOEF = "koef";
    public static final String DISCOUNT = "discount";
    public static final String SUM_NO_DISCOUNT = "sum_no_discount";
    public static final String SUM = "sum";
    public static final String WEIGHT = "weight";

    /**
     * Indexed, which speeds up finding lines by product code.
     */
    @DatabaseField(columnName = CODE, index = true) private String code;
    /**
     * The fields are boxed, so an unset value is stored as null. The setters take primitives, so
     * once a value is set it cannot be cleared through them.
     */
    @DatabaseField private Long num;
    @DatabaseField private String name;
    @DatabaseField private Double price;
    @DatabaseField private Double price_discount;
    @DatabaseField private Double count;
    @DatabaseField private Double koef;
    @DatabaseField private Double discount;
    @DatabaseField private Double sum_no_discount;
    @DatabaseField private Double sum;
    @DatabaseField private Double weight;

    public String getCode() {
        return code;
    }

    public OrderProductsTable setCode(String code) {
        this.code = code;
        return this;
    }

    public Long getNum() {
        return num;
    }

    public OrderProductsTable setNum(long num) {
        this.num = num;
        return this;
    }

    public String getName() {
        return name;
    }

    public OrderProductsTable setName(String name) {
        this.name = name;
        return this;
    }

    public Double getPrice() {
        return price;
    }

    public OrderProductsTable setPrice(double price) {
        this.price = price;
        return this;
    }

    public Double getPriceDiscount() {
        return price_discount;
    }

    public OrderProductsTable setPriceDiscount(double priceDiscount) {
        this.price_discount = priceDiscount;
        return this;
    }

    public Double getCount() {
        return count;
    }

    public OrderProductsTable setCount(double count) {
        this.count = count;
        return this;
    }

    public Double getKoef() {
        return koef;
    }

    /**
     * Lets callers tell an absent koef from a stored one without unboxing getKoef, which would
     * throw NullPointerException on null.
     */
    public boolean isKoefNull() {
        return koef == null;
    }

    public OrderProductsTable setKoef(double koef) {
        this.koef = koef;
        return this;
    }

    public Double getDiscount() {
        return discount;
    }

    /**
     * The discount and both sums are stored as returned by Utils.getRoundedDecimal. In contrast,
     * price, price_discount and count are stored exactly as passed.
     */
    public OrderProductsTable setDiscount(double discount) {
        this.discount = Utils.getRoundedDecimal(discount);
        return this;
    }

    public Double getSumNoDiscount() {
        return sum_no_discount;
    }

    public OrderProductsTable setSumNoDiscount(double sumNoDiscount) {
        this.sum_no_discount = Utils.getRoundedDecimal(sumNoDiscount);
        return this;
    }

    public Double getSum() {
        return sum;
    }

    public OrderProductsTable setSum(double sum) {
        this.sum = Utils.getRoundedDecimal(sum);
        return this;
    }

    public Double getWeight() {
        return weight;
    }

    /**
     * Unlike the other setters, this one takes a boxed Double, so weight can be set back to null.
     */
    public OrderProductsTable setWeight(Double weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Gets the table name from LiteErpOrmHelper for this class instead of using TABLE_NAME
     * directly.
     */
    public static List<DefaultColumnSettings> getDefaultColumnSettings() {
        return getDefaultColumnSettings(LAYOUT_ID, LiteErpOrmHelper.getTableName(OrderProductsTable.class));
    }

    /**
     * The layout id and table name are parameters, so the same column list can be built for
     * another layout or table. Each call returns a new list that the caller may change.
     */
    protected static List<DefaultColumnSettings> getDefaultColumnSettings(int layoutId, String tableName) {
        List<DefaultColumnSettings> res = new ArrayList<>();
        // _id and doc_id are written as literals because this class declares no constant for them.
        // The eighth argument runs from 1 to 13 in list order.
        res.add(new DefaultColumnSettings(tableName, layoutId, "_id", R.string.column_id,
                20, false, true, 1,
                1, 1));
        res.add(new DefaultColumnSettings(tableName, layoutId, CODE, R.string.column_code,
                50, false, false, 2, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, NUM, R.string.column_num,
                20, true, false, 3, 1, 0));
        res.add(new DefaultColumnSettings(tableName, layoutId, NAME, R.string.column_name,
                220, true, false, 4, 0,
                0,
                true, false));
        // setDecimalScale returns a DefaultColumnSettings, so the chained result can be added
        // directly. Both count and koef get scale 0.
        res.add(new DefaultColumnSettings(tableName, layoutId, COUNT, R.string.column_count,
                60, true, false, 5, 1,
                2).setDecimalScale(0));
        res.add(new DefaultColumnSettings(tableName, layoutId, KOEF, R.string.column_koef,
                50, true, false, 6, 1,
                2).setDecimalScale(0));
        res.add(new DefaultColumnSettings(tableName, layoutId, PRICE, R.string.column_price,
                60, true, true, 7, 2,
                2,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, PRICE_DISCOUNT, R.string.column_price_discount,
                60, true, true, 8, 2,
                2,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, DISCOUNT, R.string.column_discount,
                60, true, true, 9, 2,
                2,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, SUM_NO_DISCOUNT, R.string.column_sum_no_discount,
                80, true, true, 10, 2,
                2,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, SUM, R.string.column_sum,
                80, true, true, 11, 2,
                2,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, WEIGHT, R.string.column_weight,
                80, false, true, 12, 2,
                2,
                true, false));
        res.add(new DefaultColumnSettings(tableName, layoutId, "doc_id", R.string.column_doc_id,
                50, false, false, 13,
                1, 1));
        return res;
    }

}
