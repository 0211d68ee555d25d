/*
 * Holds the order document's product rows, which are linked to an order by doc_id, and keeps the
 * figures derived from them in step. Adding, repricing or discounting a row recomputes its sums
 * through calcSum and writes it through the products DAO. When rest calculation is enabled, a
 * change in count also moves the products table's "rest" column through processProductRest. Prices
 * come from customer_product_data first and from price columns of ref_products after that. The
 * static flags hasWeight and pricesWithPayTypes are shared by every instance, and so is the
 * TempData line-number counter.
 */
package com.obnoria.erp.configuration.preselling.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.R;
import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.activities.RoutesActivity;
import com.obnoria.erp.configuration.preselling.data.CatPricesTable;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderSum;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.PayTypesTable;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.data.ValueListTable;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.metadata.Document;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.settings.adapters.BoolSettingsItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Order document model that also offers static helpers. Those helpers open their own DAOs and do
 * not need a loaded document.
 */
public class OrderDocumentModel extends DocumentWithCustomerModel implements Sendable {

	private static final Logger logger = LoggerFactory.getLogger(OrderDocumentModel.class);
	/**
	 * Created lazily by getProductsEmptyTableDao, which is used by the instance methods. The
	 * static methods fetch a separate DAO from the ORM manager each time.
	 */
	private EmptyTableDao order_products_dao;
	/**
	 * Shared by all instances and changed only through setHasWeight. updateProductCount reads it
	 * to decide whether to look up the product's weight.
	 */
	private static boolean hasWeight;
	/**
	 * Separates the category values in a customer's cat_price string, as in "1,3".
	 */
	public static final String CUSTOMER_CAT_PRICE_SEPARATOR = ",";

    /**
     * Set as a side effect of getCategoriesPrices. It stays false until that method has run.
     */
    private static boolean pricesWithPayTypes;

    /**
     * Uses the metadata registered under "order" and casts it to Document.
     */
    public OrderDocumentModel() {
		super((Document) LiteErp.getMetadataManager().getDocuments().get("order"));
	}

	public OrderDocumentModel(Document metadata) {
		super(metadata);
	}

	public EmptyTableDao getProductsEmptyTableDao() {
		if (order_products_dao == null)
			order_products_dao = getProductsTableInstance();
		return order_products_dao;
	}

	/**
	 * Protected, so a subclass may return a different products DAO. getProductsEmptyTableDao calls
	 * it only once per instance.
	 */
	protected EmptyTableDao getProductsTableInstance() {
		return LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(OrderProductsTable.class);
	}

	/**
	 * Returns the first product whose code matches. It returns null when nothing matches or when
	 * the query fails, and the failure is only logged.
	 */
	public ProductTable getProductByCode(String productCode) {
		EmptyTableDao productsDao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(ProductTable.class);
		try {
			List<EmptyTable> res = productsDao.getDao().queryForEq("code", productCode);
			if (res == null || res.isEmpty())
				return null;
			return (ProductTable) res.get(0);
		} catch (SQLException e) {
			logger.error("Failed to get product by code", e);
			return null;
		}

	}

	public static boolean isHasWeight() {
		return hasWeight;
	}

	public static void setHasWeight(boolean value) {
		hasWeight = value;
	}

	public static boolean arePricesWithPayTypes() {
	    return pricesWithPayTypes;
	}

	/**
	 * Sets a product row to addCount and returns its id. It returns 0 when the row is deleted. A
	 * productRecId of 0 means a new row built from ref. A null count, koef or price is taken from
	 * the existing row, and then from ref for koef and price. A count of 0 deletes an existing row
	 * and gives its quantity back to the rest. Any other count rewrites the row with a zero
	 * discount.
	 */
	public static long addProductCount(Long docId, Long productRecId, ProductsReferenceModel ref,
			Double addCount,
			Double newKoef, Double newPrice) throws DocumentException {
		EmptyTableDao dao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(OrderProductsTable.class);
		OrderProductsTable row;
		try {
			// productRecId is unboxed here, so it must not be null.
			if (productRecId == 0)
				row = new OrderProductsTable();
			else
				row = (OrderProductsTable) dao.getDao().queryForId(productRecId);
		} catch (SQLException e) {
			logger.error("Error getting record, table: {} id: {}", dao.getTableName(), productRecId, e);
			throw new DocumentException("Error getting record, table: " + dao.getTableName() + " id: " + productRecId);
		}

		// A null addCount keeps the row's current count. On an existing row this recomputes the
		// sums with the new koef or price.
		if (addCount == null)
			addCount = row.getCount();

		// The row's own koef wins over the reference default unless the stored koef is null.
		if (newKoef == null) {
			if (!row.isKoefNull()) newKoef = row.getKoef();
			else newKoef = ref.getDefaultKoef();
		}

		if (newPrice == null) {
			newPrice = row.getPrice();
			if (newPrice == null)
				newPrice = ref.getPrice();
		}

		Double oldKoef = row.getKoef();
		if (addCount == 0) {
			// When a new row gets a count of 0, nothing is written and nothing is restored.
			if (productRecId != 0) {
				try {
					dao.getDao().deleteById(productRecId);
					// The target count is 0, so the row's whole quantity (count × koef) is added
					// back to the rest.
					processProductRest(row.getCode(), row.getCount(), 0D, row.getKoef(), oldKoef);
				} catch (SQLException e) {
					throw new DocumentException(
							"Error deleting record. Table: " + dao.getTableName() + " id: " + productRecId);
				}
			}
			return 0;
		}

		// record is new
		if (productRecId == 0) {
			// Only a new row takes code, name, document and line number. An existing row keeps its
			// own values.
			String prodCode = ref.getCode();
			String prodName = ref.getName();
			row.setDocId(docId);
			row.setCode(prodCode).setName(prodName);
			row.setNum(getNextNumInTable(docId));
		}

		row.setKoef(newKoef);
		// recalculate fields sum and sumNoDiscount
		OrderSum sum = calcSum(newKoef, newPrice, 0, addCount, ref.getWeight());
		// Saved before setCount overwrites it, because the rest delta needs the old count.
		Double countBackup = row.getCount();
		row.setCount(addCount).setKoef(newKoef).setPrice(newPrice).setDiscount(0D).setPriceDiscount(sum.getPriceDiscount());
		row.setSum(sum.getSum()).setSumNoDiscount(sum.getSumNoDiscount()).setWeight(sum.getTotalWeight());
		try {
			if (productRecId == 0) {
				dao.getDao().create(row);
				// A new row moves the rest from 0 to count × koef.
				reduceProductRest(row.getCode(), row.getCount(), row.getKoef());
			} else {
				dao.getDao().update(row);
				processProductRest(row.getCode(), countBackup, row.getCount(), row.getKoef(), oldKoef);
			}
		} catch (SQLException e) {
			logger.error("Error creating/updating record in order products table", e);
			throw new DocumentException("Error creating/updating record in order products table");
		}
		// For an update this equals productRecId.
		return row.getId();
	}

	/**
	 * Moves the product's "rest" by the change in base quantity. Base quantity is count × koef.
	 * The rest grows by backupCount − newCount, and both branches work out to this. Example: 2 ×
	 * 10 = 20 before, 3 × 10 = 30 after and a rest of 100 give 90. Nothing happens for an empty
	 * code, when the setting is off, or when the column is missing. The Double arguments are
	 * unboxed, so they must not be null.
	 */
	public static void processProductRest(String productCode, Double countBackup, Double addCount, Double newKoef, Double oldKoef) {
		String productsTableName = LiteErpOrmHelper.getTableName(ProductTable.class);
		if (Utils.isNullOrEmpty(productCode) || !isCalculateProductRestEnabled() ||
				!SQLiteHelper.hasColumn(productsTableName, "rest")) return;

		double newCount = addCount * newKoef;
		double backupCount = countBackup * oldKoef;

		// Reads the first matching row's rest. The update below writes every row with this code.
		double currentCount = getProductCount(productCode);
		if (backupCount > newCount) currentCount += backupCount - newCount;
		else currentCount -= newCount - backupCount;

		SQLiteDatabase db = LiteErp.getEnvironment().getOrmHelper().getWritableDatabase();
		// The update runs alone in a transaction, which is marked successful before it is ended.
		db.beginTransaction();
		ContentValues cv = new ContentValues();
		cv.put("rest", Double.valueOf(currentCount));
		db.update(productsTableName, cv, String.format("%s =  ?", "code"), new String[]{productCode});
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public static void reduceProductRest(String productCode, Double addCount, Double newKoef) {
		// Treats the product as going from nothing to addCount × newKoef. The backup koef of 1 has
		// no effect, because the backup count is 0.
		processProductRest(productCode, 0D, addCount, newKoef, 1D);
	}

	public static void restoreProductRest(String productCode, Double addCount, Double newKoef) {
		// The mirror of reduceProductRest. The koef passed in acts as the old koef, so addCount ×
		// newKoef is added back.
		processProductRest(productCode, addCount, 0D, 1D, newKoef);
	}

	/**
	 * Returns 0 when the products table has no "rest" column, when no row has the code, or when
	 * the cursor lacks the column.
	 */
	public static Double getProductCount(String productCode) {
		if (!SQLiteHelper.hasColumn(LiteErpOrmHelper.getTableName(ProductTable.class), "rest")) return 0D;

		SQLiteDatabase db = LiteErp.getEnvironment().getOrmHelper().getWritableDatabase();
		try (Cursor cur = db.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?",
				LiteErpOrmHelper.getTableName(ProductTable.class), "code"), new String[]{productCode})) {
			Double currentCount = 0D;
			if (!cur.moveToFirst()) return currentCount;
			int iColIndex = cur.getColumnIndex("rest");
			if (iColIndex == -1) return currentCount;
			currentCount = cur.getDouble(iColIndex);

			return currentCount;
		}
	}

	public static boolean isSetCustomPriceEnabled() {
		return isOrderDocSettingsEnable(OrderDocumentSettings.ENABLE_SET_CUSTOM_PRICE);
	}

	public static boolean isCalculateProductRestEnabled() {
		return isOrderDocSettingsEnable(OrderDocumentSettings.ENABLE_CALCULATE_REST);
	}

	/**
	 * Looks the key up in ORDER_DOCUMENT_SETTINGS. A missing item counts as disabled.
	 */
	private static boolean isOrderDocSettingsEnable(String settingKey) {
		OrderDocumentSettings settings = (OrderDocumentSettings) LiteErp.getConfiguration().getSettingsManager()
				.getSettingsInstance("ORDER_DOCUMENT_SETTINGS");
		BoolSettingsItem item = (BoolSettingsItem) settings.getSettingsScope().get(settingKey);
		return item != null && item.getBoolStatus();
	}

	/**
	 * noDiscount = round(koef × price × count) and sum = noDiscount − round(discountSum).
	 * priceDiscount is the price scaled by sum / noDiscount, or the plain price when noDiscount is
	 * 0. Example: koef 1, price 10, count 3 and discount 6 give 30, 24 and 8. A count of 0 makes
	 * both sums 0 and ignores the discount. The weight is round(koef × weight × count), or null
	 * when no weight is given.
	 */
	public static OrderSum calcSum(double koef, double price, double discountSum, double count, Double weight) {
		double roundDiscountSum = Utils.getRoundedDecimal(discountSum);
		double noDiscountSum = count == 0 ? 0 : Utils.getRoundedDecimal(koef * price * count);
		double sum = count == 0 ? 0 : noDiscountSum - roundDiscountSum;
		double discountKoef = noDiscountSum != 0 ? (sum * price) / noDiscountSum : price;

		Double totalWeight = null;
		if (weight != null) totalWeight = Utils.getRoundedDecimal(koef * weight * count);

		OrderSum orderSum = new OrderSum();
		orderSum.setSumNoDiscount(noDiscountSum);
		orderSum.setSum(sum);
		orderSum.setPriceDiscount(discountKoef);
		orderSum.setTotalWeight(totalWeight);
		return orderSum;
	}

	/**
	 * Example: a discount of 5 on 50 is 10 percent. A base of 0 is rejected with an exception.
	 */
	public static double getPercentDiscountFromSum(double sumDiscount, double noDiscountSum) {
		if (noDiscountSum == 0) throw new IllegalArgumentException("sumNoDiscount can't be 0");
		return sumDiscount * 100 / noDiscountSum;
	}

	/**
	 * Reverses getPercentDiscountFromSum. Example: 10 percent of 50 is 5.
	 */
	public static double getSumDiscountFromPercent(double percentDiscount, double noDiscountSum) {
		return percentDiscount * noDiscountSum / 100;
	}

	/**
	 * The percentage is applied to the row's stored sumNoDiscount. A missing row is ignored.
	 */
	public void updateDiscountInPercent(Long id, double discountInPercent) throws SQLException {
		OrderProductsTable row = (OrderProductsTable) (getProductsEmptyTableDao().getDao().queryForId(id));
		if (row == null) return;
		double discount = getSumDiscountFromPercent(discountInPercent, row.getSumNoDiscount());
		updateProductDiscount(row, discount);

		getProductsEmptyTableDao().getDao().update(row);
	}

	/**
	 * Recomputes with the row's stored koef, price and count. The weight is passed as null and is
	 * never written, so the stored weight stays as it is.
	 */
	private void updateProductDiscount(OrderProductsTable row, double discount) {
		OrderSum sum = calcSum(row.getKoef(), row.getPrice(), discount, row.getCount(), null);
		row.setDiscount(discount).setPriceDiscount(sum.getPriceDiscount());
		row.setSum(sum.getSum()).setSumNoDiscount(sum.getSumNoDiscount());
	}

	public void updateDiscountInSum(long id, double discountSum) throws SQLException {
		OrderProductsTable row = (OrderProductsTable) (getProductsEmptyTableDao().getDao().queryForId(id));
		if (row == null) return;
		updateDiscountInSum(row, discountSum);
	}

	/**
	 * Writes the row at once. The rest is not touched, because a discount changes no count.
	 */
	public void updateDiscountInSum(OrderProductsTable product, double discountSum) throws SQLException {
		updateProductDiscount(product, discountSum);

		getProductsEmptyTableDao().getDao().update(product);
	}

	/**
	 * Spreads a document discount over its rows in proportion to each row's sumNoDiscount. The
	 * fraction is discountSum / sumNoDiscount. Example: a discount of 10 on a total of 100 with
	 * rows 30, 30 and 40 gives 3 and 3. The last row gets 10 − 6 = 4, so rounding drift lands only
	 * on it.
	 */
	public void updateDiscountForDocumentInSum(long docId, double discountSum, double sumNoDiscount) throws SQLException {
		List<EmptyTable> products = getDocumentProducts(docId);
		if (products == null || products.isEmpty()) return;
		int totalCount = products.size();
		double discountFraction = discountSum / sumNoDiscount;
		int i = 0;
		double sumDisc = 0;
		// the last product gets the remainder so that the total discount matches exactly
		for (EmptyTable empty : products) {
			OrderProductsTable table = (OrderProductsTable) (empty);
			if (++i == totalCount) {
				updateDiscountInSum(table, discountSum - sumDisc);
				return;
			}
			updateDiscountInSum(table, table.getSumNoDiscount() * discountFraction);
			// Reads back the discount just set on the row, which is the unrounded share.
			sumDisc += table.getDiscount();
		}
	}

	/**
	 * Rewrites count, koef and price, keeps the existing discount (null is treated as 0), and then
	 * moves the rest by the change in base quantity. When hasWeight is false, calcSum returns a
	 * null weight, and that null is written to the row.
	 */
	public void updateProductCount(Long id, double newCount, double newKoef, double price) throws SQLException {
		OrderProductsTable row = (OrderProductsTable) (getProductsEmptyTableDao().getDao().queryForId(id));
		if (row == null) return;

		double oldCount = row.getCount();
		double oldKoef = row.getKoef();
		double discount = row.getDiscount() == null ? 0 : row.getDiscount();
		Double weight = OrderDocumentModel.isHasWeight() ? ReferenceHelper.getDoubleFieldByCode(ProductTable.class, row.getCode(), "weight") : null;
		OrderSum sum = calcSum(newKoef, price, discount, newCount, weight);
		row.setCount(newCount).setKoef(newKoef).setPrice(price).setDiscount(discount).setPriceDiscount(sum.getPriceDiscount());
		row.setSum(sum.getSum()).setSumNoDiscount(sum.getSumNoDiscount()).setWeight(sum.getTotalWeight());

		getProductsEmptyTableDao().getDao().update(row);
		processProductRest(row.getCode(), oldCount, row.getCount(), row.getKoef(), oldKoef);
	}

	/**
	 * Returns null when the query fails, so callers check for both null and an empty list.
	 */
	public List<EmptyTable> getDocumentProducts(Long docId) {
		try {
			QueryBuilder<EmptyTable, Long> builder = getProductsEmptyTableDao().getDao().queryBuilder();
			builder.where().eq("doc_id", docId);

			return getProductsEmptyTableDao().getDao().query(builder.prepare());
		} catch (SQLException e) {
			logger.error("Failed to get document product, docId: {}", docId, e);
			return null;
		}
	}

	/**
	 * Reprices each row of the document. The try surrounds the whole loop, so the first SQL
	 * failure stops the rows that come after it.
	 */
	public void recalculateOrderProductsSum(Long docId, String catPrice, String payType) {
		List<EmptyTable> docProducts = getDocumentProducts(docId);
		if (docProducts == null || docProducts.isEmpty()) return;
		try {
			for (EmptyTable row : docProducts) {
				updateProductPrice(row.getId(), catPrice, payType);
			}
		} catch (SQLException e) {
			logger.error("Failed to update product price, docId: {}", docId, e);
		}
	}

    /**
     * Looks up the loaded document's customer together with the product, so a document table must
     * be loaded first. Only the first row is read. A non-zero price is returned as a fixed price.
     * Otherwise price_multiplier is used. When neither is found, or the table does not exist, the
     * result is null.
     */
    private CustomerPriceData getCustomerPrice(String prodCode, String payTypeValue) {
	    if (!SQLiteHelper.isTableExist("customer_product_data")) return null;

        CustomerPriceData result = new CustomerPriceData();
        SQLiteDatabase db = LiteErpOrmHelper.getInstance().getReadableDatabase();
        String query = "SELECT * FROM customer_product_data WHERE customer_code=? AND product_code=?";
        try (Cursor cur = db.rawQuery(query, new String[]{getTable().getCustomerCode(), prodCode})) {
            if (cur.moveToNext()) {
                double dPrice = 0;
                // A column for the pay type, "price_<payType>", takes precedence over the
                // general "price" column.
                int iColIndex = cur.getColumnIndex("price_" + payTypeValue);
                if (iColIndex < 0) iColIndex = cur.getColumnIndex("price");
                if (iColIndex >= 0 && !cur.isNull(iColIndex))
                    dPrice = cur.getDouble(iColIndex);
                // A price of 0, whether missing or stored, falls back to the multiplier.
                if (dPrice == 0) result.multiplier = getCustomerPriceByMultiplier(cur);
                else result.price = dPrice;
            }

            if (result.price == null && result.multiplier == null) return null;
        }
        return result;
    }

    /**
     * A null or zero multiplier gives null, so it is never applied.
     */
    private Double getCustomerPriceByMultiplier(Cursor cur) {
        int iColIndex = cur.getColumnIndex("price_multiplier");
        Double dResult = null;
        if (iColIndex >= 0 && !cur.isNull(iColIndex)) dResult = cur.getDouble(iColIndex);
        if (dResult != null && dResult == 0) return null;
        return dResult;
    }

    /**
     * A fixed customer price wins outright. Otherwise the ref_products column is read and the
     * customer multiplier is applied. Example: catPrice "2" and payType "3" try price_2_3 and then
     * price_2. A value of 50 with a multiplier of 0.9 gives 45. A missing column or a missing
     * product gives 0, and the error is logged.
     */
    private Double getProductPrice(String prodCode, String catPrice, String payType) {
		Double dResult = null;

        CustomerPriceData customerPriceData = getCustomerPrice(prodCode, payType);
		if (customerPriceData != null && customerPriceData.price != null) return customerPriceData.price;

		SQLiteDatabase db = LiteErpOrmHelper.getInstance().getReadableDatabase();
		try (Cursor cur = db.rawQuery("SELECT * FROM ref_products WHERE code=?", new String[]{prodCode})){
			if (cur.moveToNext()) {
				// The most specific column, "price_<catPrice>_<payType>", is tried first, then
				// "price_<catPrice>". A product that is not found gets a price of 0.
				int iColIndex = cur.getColumnIndex("price_" + catPrice + "_" + payType);
				if (iColIndex < 0) iColIndex = cur.getColumnIndex("price_" + catPrice);
				if (iColIndex < 0) logger.error("Price column is not found: price_{}", catPrice);
				dResult = iColIndex < 0 ? 0.0 : cur.getDouble(iColIndex);

				if (customerPriceData != null && customerPriceData.multiplier != null)
					dResult = dResult * customerPriceData.multiplier;
			} else {
				logger.error("Product with code {} is not found", prodCode);
				dResult = 0.0;
			}
		}

		return dResult;
	}

	/**
	 * Sets the price from getProductPrice and keeps the row's discount, koef, count and weight.
	 * getProductPrice returns a value on every path, so the unboxing below gets a number.
	 */
	public void updateProductPrice(Long id, String catPrice, String payType) throws SQLException {
		OrderProductsTable row = (OrderProductsTable) (getProductsEmptyTableDao().getDao().queryForId(id));
		if (row == null) return;

		double newPrice = getProductPrice(row.getCode(), catPrice, payType);
		double discount = row.getDiscount() == null ? 0 : row.getDiscount();
		OrderSum sum = calcSum(row.getKoef(), newPrice, discount, row.getCount(), null);
		row.setPrice(newPrice).setDiscount(discount).setPriceDiscount(sum.getPriceDiscount());
		row.setSum(sum.getSum()).setSumNoDiscount(sum.getSumNoDiscount());

		getProductsEmptyTableDao().getDao().update(row);
	}

	/**
	 * Totals the rows of a products cursor, and the "sum" column is required. An empty cursor
	 * gives an OrderSum of zeros. Product count is the sum of count × koef, with koef taken as 1
	 * when the column is absent. Position count is the number of rows. Example: rows (2 × 6) and
	 * (1 × 1) give 13 products in 2 positions.
	 */
	public OrderSum calculateSum(Cursor cur) {
		if (!cur.moveToFirst())
			return new OrderSum(0.0, 0.0);
		double sum = 0;
		double sumNoDiscount = 0;
		double weight = 0;
		double count = 0;
		int productsCount = 0;
		int sumIndex = cur.getColumnIndex("sum");
		int weightIndex = cur.getColumnIndex("weight");
		int countIndex = cur.getColumnIndex("count");
		int koefIndex = cur.getColumnIndex("koef");
		int sumNoDiscountIndex = cur.getColumnIndex("sum_no_discount");
		if (sumIndex < 0)
			throw new IllegalArgumentException("Field sum isn't found.");
		do {
			productsCount++;
			sum += cur.getDouble(sumIndex);
			sumNoDiscount += cur.getDouble(sumNoDiscountIndex);
			weight += cur.getDouble(weightIndex);
			double koef = koefIndex != -1 ? cur.getDouble(koefIndex) : 1;
			if (countIndex != -1)
				count += cur.getDouble(countIndex) * koef;
		} while (cur.moveToNext());
		OrderSum orderSum = new OrderSum(sum, sumNoDiscount);
		orderSum.setTotalWeight(weight).setPositionCount(productsCount).setProductsCount(count);
		return orderSum;
	}

	/**
	 * Removes rows by doc_id only. Unlike deleteSubTables, it does not give anything back to the
	 * rest. Failures are logged and otherwise ignored.
	 */
	public void deleteAllDocProducts(long docId) {
		EmptyTableDao dao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(OrderProductsTable.class);
		DeleteBuilder<EmptyTable, Long> builder = dao.getDao().deleteBuilder();
		try {
			builder.where().eq("doc_id", docId);
			dao.getDao().delete(builder.prepare());
		} catch (SQLException e) {
			logger.error("Failed to delete all products, docId: {}", docId, e);
		}
	}

	/**
	 * Returns null when the customers table lacks the column or the customer is not found. Single
	 * quotes are stripped from the stored value.
	 */
	private String getCatPriceForCustomer(String customerCode, String columnName) {
		LiteErpOrmHelper db = LiteErpOrmHelper.getInstance();
		String catPrice = null;
		if (!LiteErpOrmHelper.hasColumn(CustomerTable.class, columnName))
			return null;
		try (Cursor queryCursor = db
				.getReadableDatabase()
				.rawQuery(
						String.format("SELECT %s FROM %s WHERE ref_customers.%s = ?",
								columnName, LiteErpOrmHelper.getTableName(CustomerTable.class), "code"),
						new String[]{customerCode})) {
			int iColIndex = queryCursor.getColumnIndex(columnName);
			if (iColIndex != -1 && queryCursor.getCount() > 0) {
				queryCursor.moveToFirst();
				catPrice = queryCursor.getString(iColIndex);
				if (catPrice != null)
					catPrice = catPrice.replace("'", "");
			}
		}
		return catPrice;
	}

	/**
	 * Tries the "cat_price" column first and then "catprice".
	 */
	public String getCatPriceForCustomer(String customerCode) {
		String price = getCatPriceForCustomer(customerCode, "cat_price");
		if (price == null)
			return getCatPriceForCustomer(customerCode, "catprice");
		else
			return price;
	}

	public static List<CatPricesTable> getCustomerCategoriesPrices(String customerCatPrice) {
		return processCustomerCatPrices(customerCatPrice, getCategoriesPrices());
	}

	/**
	 * Keeps only the known categories named in the customer string, in the order that string gives
	 * them. Example: "1,3" gives the categories "1" and "3". Parts are not trimmed, so "1, 3"
	 * matches only "1". A null string gives an empty list.
	 */
	private static List<CatPricesTable> processCustomerCatPrices(String customerCatPrice, List<CatPricesTable> categoriesPrices) {
		List<CatPricesTable> existingCatPrices = new ArrayList<>();
		if (customerCatPrice != null) {
			String[] catPricesArray = customerCatPrice.split(CUSTOMER_CAT_PRICE_SEPARATOR);
			for (String catPrice : catPricesArray) {
				for (CatPricesTable mainCatPrice : categoriesPrices) {
					if (mainCatPrice.getValue().equals(catPrice)) {
						existingCatPrices.add(mainCatPrice);
					}
				}
			}
		}
		return existingCatPrices;
	}

	/**
	 * Takes every products column whose name contains "price_". When guessPricesAreWithPayTypes
	 * accepts the column layout, it returns those categories and sets pricesWithPayTypes.
	 * Otherwise each column becomes one entry. The entry's value is the column name without
	 * "price_". Its label comes from the cat-prices table, or from the column's display settings,
	 * or is the column name itself.
	 */
	public static List<CatPricesTable> getCategoriesPrices() {
        String[] columnNames = LiteErpOrmHelper.getColumnNames(ProductTable.class);

        List<String> priceColumns = new ArrayList<String>(Utils.filter(Arrays.asList(columnNames), "price_", (item, condition) -> item.toLowerCase().contains((CharSequence) condition)));

		List<CatPricesTable> catPricesValues = (List<CatPricesTable>) getCatPricesValues();

		List<CatPricesTable> catPricesTables = guessPricesAreWithPayTypes(priceColumns, catPricesValues);
		if (catPricesTables != null) {
		    pricesWithPayTypes = true;
		    return catPricesTables;
        }
		pricesWithPayTypes = false;

		List<ColumnSettings> columns = new ColumnSettingsModel().getSettings(R.layout.ref_products,
                LiteErpOrmHelper.getTableName(ProductTable.class));

        catPricesTables = new ArrayList<>();
        for (String column : priceColumns) {
            CatPricesTable tmp = new CatPricesTable();
            tmp.setPresentation(column);
            tmp.setValue(column);

            // Finds the cat-prices row whose value v gives this column name as "price_" + v and
            // whose presentation is not empty.
            CatPricesTable mainCatPrice = Utils.single(catPricesValues, tmp, (x, z) -> z.getValue().equals("price_" + x.getValue()) && x.getPresentation() != null && !x.getPresentation().isEmpty());
            if (mainCatPrice != null) {
                tmp.setPresentation(mainCatPrice.getPresentation());
            } else {
                ColumnSettings columnSettings = ColumnSettingsModel.getSettingsByColumnId(columns, column);
                if (columnSettings != null && !columnSettings.getDisplayName().isEmpty()) {
                    tmp.setPresentation(columnSettings.getDisplayName());
                }
            }
            // Only the first "price_" is stripped, so "price_1" becomes the value "1". This
            // matches how getProductPrice builds "price_" + catPrice + "_" + payType.
            tmp.setValue(tmp.getValue().replace("price_", ""));
            catPricesTables.add(tmp);
        }
        return catPricesTables;
	}

    /**
     * Accepts the layout only when every price column has an underscore after index 6, which means
     * a second underscore after "price_" and at least one character between the two. For each
     * category, the first column seen must name a known category and a known pay type. Example:
     * price_1_2, price_1_3 and price_2_2 with categories {1, 2} and pay types {2, 3} give
     * categories 1 and 2. Any failed check, or a null list of pay types, gives null.
     */
    private static List<CatPricesTable> guessPricesAreWithPayTypes(List<String> priceColumns, List<CatPricesTable> catPricesValues) {
        for (String column : priceColumns) {
            int lastUnderscore = column.lastIndexOf('_');
            if (lastUnderscore <= 6) return null;
        }

        Set<String> catPricesNames = new HashSet<>();
        for (CatPricesTable catPricesTable : catPricesValues) {
            catPricesNames.add(catPricesTable.getValue());
        }

        List<PayTypesTable> payTypes = getPayTypes();
        if (payTypes == null) return null;
        Set<String> payTypesNames = new HashSet<>();
        for (PayTypesTable payTypesTable : payTypes) {
            payTypesNames.add(payTypesTable.getValue());
        }

        // columns are expected as price_<cat price>_<pay type>
        Set<String> catPricesInUse = new HashSet<>();
        for (String column : priceColumns) {
            int underscore = column.lastIndexOf('_');
            String catPrice = column.substring(6, underscore);
            // Only the first column of each category is checked against the pay types. Later
            // columns of that category are skipped.
            if (catPricesInUse.contains(catPrice)) continue;
            catPricesInUse.add(catPrice);

            String payType = column.substring(underscore + 1);
            if (!catPricesNames.contains(catPrice) || !payTypesNames.contains(payType)) return null;
        }

        // The result keeps the order of the cat-prices table, not the order of the columns.
        List<CatPricesTable> resultPrices = new ArrayList<>();
        for (CatPricesTable catPricesTable : catPricesValues) {
            if (catPricesInUse.contains(catPricesTable.getValue())) resultPrices.add(catPricesTable);
        }

        return resultPrices;
    }

	/**
	 * Reads only value and presentation. It returns null when the query fails.
	 */
	protected static List<? extends ValueListTable> getCatPricesValues() {
		EmptyTableDao tableDaoCat = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(CatPricesTable.class);
		try {
			return (List) tableDaoCat
					.getDao()
					.queryBuilder()
					.selectColumns("value", "presentation")
					.query();
		} catch (SQLException e) {
			logger.error("Failed to get category prices", e);
			return null;
		}
	}

	private static List<PayTypesTable> getPayTypes() {
	    EmptyTableDao payTypesDao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(PayTypesTable.class);

	    try {
	        return (List) payTypesDao.getDao().queryBuilder().selectColumns("value", "presentation").query();
        } catch (SQLException e) {
	        logger.error("Failed to get payment types", e);
	        return null;
        }
    }

	/**
	 * Deletes the product rows of sent orders (send_status 1) first, because the subquery finds
	 * them through the orders table. Then it deletes the orders, all in one transaction. The rest
	 * is not restored.
	 */
	public static void deleteSentDocuments() {
		SQLiteDatabase db = LiteErp.getEnvironment().getOrmHelper().getWritableDatabase();
		db.beginTransaction();
		db.delete(LiteErpOrmHelper.getTableName(OrderProductsTable.class),
				String.format("%s in (select %s from %s where %s = ?)",
				"doc_id", "_id", LiteErpOrmHelper.getTableName(OrderTable.class), "send_status"),
				new String[]{"1"});
		db.delete(LiteErpOrmHelper.getTableName(OrderTable.class), String.format("%s =  ?",
				"send_status"), new String[]{"1"});
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Copies the source document's product rows under the target document. When rest calculation
	 * is enabled, the stock is reduced once for each copied row.
	 */
	public static void copySubTable(long copiedDocumentId, long targetDocumentId) {
		List<EmptyTable> secTable = getSubTablesRecords(OrderProductsTable.class, copiedDocumentId);

		for (EmptyTable empty : secTable) {
			((OrderProductsTable) empty).setDocId(targetDocumentId);
		}

		createSubTablesRecords(OrderProductsTable.class, secTable);

		if (isCalculateProductRestEnabled()) {
			for (EmptyTable empty : secTable) {
				OrderProductsTable row = (OrderProductsTable) empty;
				reduceProductRest(row.getCode(), row.getCount(), row.getKoef());
			}
		}
	}

	/**
	 * Blocks the copy, with an alert, when orders must come from routes and the customer is not on
	 * today's route. It also blocks the copy when checkExpiredDebt reports a debt, which is then
	 * put into the message. The first failing check returns false.
	 */
	public static boolean isCopyAllowed(Context context, String documentCode, long docId) {
		OrderDocumentModel docModel = new OrderDocumentModel(MetadataHelper.getDocument(documentCode));
		OrderTable orderTable = (OrderTable) docModel.getDocumentTableById(docId);
		OrderDocumentSettings settings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
		if (settings.isCreateOrderOnlyFromRoute() && !RoutesActivity.isCustomerInRouteToday(orderTable.getCustomerCode())) {
			AlertHelper.simpleAlert(context, R.string.customer_is_not_in_route, null).show();
			return false;
		}

		CustomerTable customerTable = ReferenceHelper.getRecordByCode(CustomerTable.class, orderTable.getCustomerCode());
		double expiredDebt = docModel.checkExpiredDebt(customerTable);
		if (expiredDebt > 0) {
			String msg = context.getResources().getText(R.string.client_has_expired_debt).toString();
			msg = msg.replace("{expired_debt}", Utils.getRoundedDecimalString(expiredDebt));
			msg = msg.replace("{client_name}", customerTable.getName());
			AlertHelper.simpleAlertText(context, msg, null).show();
			return false;
		}

		return true;
	}

	/**
	 * The document is loaded before its rows are removed. Stock is given back only when the
	 * document's send status is 0 and rest calculation is enabled.
	 */
	public void deleteSubTables(long docId) {
		OrderTable docTable = (OrderTable) getDocumentTableById(docId);
		List<EmptyTable> subTables = getSubTablesRecords(OrderProductsTable.class,
				docId);
		List<Long> ids = new ArrayList<Long>();
		for (EmptyTable row : subTables) {
			ids.add(row.getId());
		}

		deleteSubTableRecords(OrderProductsTable.class,
				ids.toArray(new Long[0]));

		if (docTable.getSendStatus() == 0 && isCalculateProductRestEnabled()) {
			for (EmptyTable empty : subTables) {
				OrderProductsTable row = (OrderProductsTable) empty;
				restoreProductRest(row.getCode(), row.getCount(), row.getKoef());
			}
		}
	}

	/**
	 * Toggles the loaded table between 0 and 1, and any non-zero value becomes 0. Only the loaded
	 * table object is changed. This method does not save it.
	 */
	@Override
	public void invertSendStatus() throws DocumentException {
		checkTable();
		OrderTable table = (OrderTable) getTable();
		if (table.getSendStatus() == 0)
			table.setSendStatus(1);
		else
			table.setSendStatus(0);
	}

	/**
	 * Caches the next line number for the last document asked about. It is static, so every model
	 * shares it.
	 */
	static class TempData {
		public static Long docId;
		public static Long nextNum;
	}

	/**
	 * For the cached document it returns the counter and increments it without a query. Otherwise
	 * it reads MAX(num) for the document: a maximum of 4 returns 5, and the next call returns 6.
	 * No rows give 1. A query failure returns -1 and leaves the cache unchanged.
	 */
	public static long getNextNumInTable(Long docId) {
		// the counter is cached for the last requested document
		if (docId.equals(TempData.docId)) {
			Long result = TempData.nextNum;
			TempData.nextNum++;
			return result;
		}
		EmptyTableDao dao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(OrderProductsTable.class);
		QueryBuilder<EmptyTable, Long> builder = dao.getDao().queryBuilder().selectRaw("MAX(num)");
		try {
			builder.where().eq("doc_id", docId);
			GenericRawResults<String[]> results = dao.getDao().queryRaw(builder.prepareStatementString());
			List<String[]> resLst = results.getResults();
			if (resLst.isEmpty() || resLst.get(0)[0] == null)
				TempData.nextNum = 1L;
			else
				TempData.nextNum = Long.parseLong(resLst.get(0)[0]) + 1;
			TempData.docId = docId;
			Long result = TempData.nextNum;
			TempData.nextNum++;
			return result;
		} catch (SQLException e) {
			logger.error("Failed to get next num in table, docId: {}", docId, e);
			return -1;
		}
	}

	/**
	 * Returns the rounded expired debt only when the settings forbid new orders for debtors.
	 * Otherwise it returns 0, so callers can treat any positive result as blocking.
	 */
	public double checkExpiredDebt(CustomerTable customerTable) {
		OrderDocumentSettings settings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
		double expiredDebt = normalizeExpiredDebt(customerTable.getExpiredDebt());
		if (settings.isForbidNewWithExpiredDebt() && expiredDebt > 0) {
			return expiredDebt;
		} else {
			return 0;
		}
	}

	static double normalizeExpiredDebt(double expiredDebt) {
		return Utils.getRoundedDecimal(expiredDebt);
	}

	/**
	 * After the base class creates the document, a preset customer is checked again. A customer
	 * code that is not found only logs an error, and no category price is set. A customer with
	 * expired debt has its code, name and trade point cleared. Otherwise the customer's category
	 * price is copied to the order.
	 */
	@Override
	public void newDocument() throws DocumentException {
		super.newDocument();
		OrderTable newTable = (OrderTable) getTable();
		if (newTable.getCustomerCode() != null) {
			CustomerTable cust = (CustomerTable) SQLiteHelper.getRecordByField(CustomerTable.class, "code", newTable.getCustomerCode());
			if (cust == null) {
				logger.error("Customer with code isn't found in table: {}", newTable.getCustomerCode());
				return;
			}
			if (checkExpiredDebt(cust) > 0) {
				newTable.setCustomerCode(null);
				newTable.setCustomerName(null);
				newTable.setTradePoint(null);
			} else
				((OrderTable) getTable()).setCatPrice(getCatPriceForCustomer(cust.getCode()));
		}
	}

    /**
     * Result of getCustomerPrice. price holds a non-zero fixed price, and multiplier is used only
     * when no fixed price is set.
     */
    private static class CustomerPriceData {
	    private Double price;
	    private Double multiplier;
    }
}
