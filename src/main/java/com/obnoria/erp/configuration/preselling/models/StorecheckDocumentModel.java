/*
 * Manages the product lines of a storecheck document in the storecheck products table through
 * ORMLite DAOs, and toggles and purges sent documents. addProductCount creates, updates or deletes
 * a line depending on the count. New lines are numbered by getNextNumInTable, which keeps the next
 * number for the last document in the static TempData. deleteSentDocuments removes lines and then
 * headers whose send_status is 1, inside one transaction.
 */
package com.obnoria.erp.configuration.preselling.models;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.activities.DocumentException;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.metadata.Document;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorecheckDocumentModel extends DocumentWithCustomerModel implements Sendable {
    private static final Logger logger = LoggerFactory.getLogger(StorecheckDocumentModel.class);

    /**
     * Created on first use by getProductsEmptyTableDao; subclasses may supply another DAO through
     * getProductsTableInstance.
     */
    private EmptyTableDao storecheck_products_dao;

    public StorecheckDocumentModel() {
        this((Document) LiteErp.getMetadataManager().getDocuments().get("storecheck"));
    }

    public StorecheckDocumentModel(Document doc) {
        super(doc);
    }

    /**
     * Static cache of the last document id and its next line number, shared by every instance and
     * by the static methods.
     */
    static class TempData {
        public static Long docId = null;
        public static Long nextNum = null;
    }

    public EmptyTableDao getProductsEmptyTableDao() {
        if (storecheck_products_dao == null) {
            storecheck_products_dao = getProductsTableInstance();
        }
        return storecheck_products_dao;
    }

    protected EmptyTableDao getProductsTableInstance() {
        return LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(StorecheckProductsTable.class);
    }

    /**
     * A recordId of 0 means a new line. A null count or price keeps the stored value, and a count
     * of 0 deletes an existing line and returns 0 without saving anything. For example, recordId 0
     * with count 3 creates a numbered line from the cursor's code and name, while recordId 7 with
     * count 0 deletes row 7. SQL errors are rethrown as IllegalStateException.
     */
    public static long addProductCount(Long docId, Long recordId, ProductsReferenceModel refModel, Double count, Double price) {

        EmptyTableDao StorecheckProductsEmptyTableDao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(StorecheckProductsTable.class);

        StorecheckProductsTable record;
        if (recordId == 0) {
            record = new StorecheckProductsTable();
        } else {
            try {
                record = (StorecheckProductsTable) StorecheckProductsEmptyTableDao.getDao().queryForId(recordId);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }

        if (count == null) {
            count = record.getCount();
        }
        if (price == null) {
            price = record.getPrice();
        }

        if (count == 0d) {
            if (recordId != 0) {
                try {
                    StorecheckProductsEmptyTableDao.getDao().deleteById(recordId);
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
            return 0;
        }

        // Document, product and number are set only on creation, so updates keep the line's
        // product and position.
        if (recordId == 0) {
            String code = refModel.getCode();
            String name = refModel.getName();
            record.setDocId(docId);
            record.setCode(code).setName(name);
            record.setNum(getNextNumInTable(docId));
        }
        record.setCount(count).setPrice(price);

        try {
            if (recordId == 0L) {
                StorecheckProductsEmptyTableDao.getDao().create(record);
            } else {
                StorecheckProductsEmptyTableDao.getDao().update(record);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return record.getId();
    }

    /**
     * Loads the lines of ordId, points each one at baseOrdId and hands them to
     * createSubTablesRecords; nothing here removes the lines of ordId.
     */
    public static void copySubTable(long ordId, long baseOrdId) {
        List<EmptyTable> subTabs = getSubTablesRecords(StorecheckProductsTable.class, ordId);
        for (EmptyTable subTab : subTabs) {
            ((StorecheckProductsTable) subTab).setDocId(baseOrdId);
        }
        createSubTablesRecords(StorecheckProductsTable.class, subTabs);
    }

    /**
     * A missing record is silently ignored. Unlike addProductCount, a count of 0 keeps the line
     * and a null price is stored as given, and SQLException reaches the caller.
     */
    public void updateProductCount(Long recordId, double count, Double price) throws SQLException {
        StorecheckProductsTable record = (StorecheckProductsTable) getProductsEmptyTableDao().getDao().queryForId(recordId);
        if (record == null) {
            return;
        }
        record.setCount(count).setPrice(price);
        getProductsEmptyTableDao().getDao().update(record);
    }

    public void deleteAllDocProducts(long docId) {
        EmptyTableDao StorecheckProductsEmptyTableDao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(StorecheckProductsTable.class);
        DeleteBuilder<EmptyTable, Long> deleteBuilder = StorecheckProductsEmptyTableDao.getDao().deleteBuilder();
        try {
            deleteBuilder.where().eq("doc_id", docId);
            StorecheckProductsEmptyTableDao.getDao().delete(deleteBuilder.prepare());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lines go first because their subquery selects from the headers that the second delete
     * removes. Both deletes share one transaction.
     */
    public static void deleteSentDocuments() {
        SQLiteDatabase db = LiteErp.getEnvironment().getOrmHelper().getWritableDatabase();
        db.beginTransaction();

        db.delete(LiteErpOrmHelper.getTableName(StorecheckProductsTable.class), String.format("%s in (select %s from %s where %s = ?)",
                        "doc_id",
                        "_id",
                        LiteErpOrmHelper.getTableName(StorecheckTable.class),
                        "send_status"
                )
                , new String[]{"1"});

        db.delete(LiteErpOrmHelper.getTableName(StorecheckTable.class), String.format("%s =  ?", "send_status"), new String[]{"1"});

        // Without marking success, endTransaction would roll both deletes back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void invertSendStatus() throws DocumentException {
        checkTable();
        StorecheckTable table = (StorecheckTable) getTable();
        if (table.getSendStatus() == 0){
            table.setSendStatus(1);
        } else {
            table.setSendStatus(0);
        }
    }

    public static long getNextNumInTable(Long docId) {
        if (docId.equals(TempData.docId)) {
            Long nextNum = TempData.nextNum;
            TempData.nextNum++;
            return nextNum;
        } else {
            EmptyTableDao StorecheckProductsEmptyTableDao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(StorecheckProductsTable.class);
            QueryBuilder<EmptyTable, Long> qb = StorecheckProductsEmptyTableDao.getDao().queryBuilder().selectRaw("MAX(num)");
            try {
                qb.where().eq("doc_id", docId);
                GenericRawResults<String[]> rawResults = StorecheckProductsEmptyTableDao.getDao().queryRaw(qb.prepareStatementString());
                List<String[]> results = rawResults.getResults();
                // MAX over no rows returns a single NULL, hence the null check.
                if (!results.isEmpty() && results.get(0)[0] != null)
                    TempData.nextNum = Long.parseLong(results.get(0)[0]) + 1;
                else
                    TempData.nextNum = 1L;
                TempData.docId = docId;
                Long nextNum = TempData.nextNum;
                TempData.nextNum++;
                return nextNum;
            } catch (SQLException e) {
                logger.error("Failed to get next num in table, docId: {}", docId, e);
                return -1L;
            }
        }
    }

}
