package com.obnoria.erp.widgets.tabletree;

import android.database.Cursor;

import com.obnoria.erp.helpers.LiteErpOrmHelper;

import java.util.Hashtable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Содержит набор курсоров, привязанных к внутреннему идентификатору объекта в БД.
 */
public class UpdatedCursorRows {

    private static final Logger logger =
            LoggerFactory.getLogger(UpdatedCursorRows.class);

    /**
     * The map owns every cursor in it; callers must not close a returned cursor themselves, and
     * clear must be called to release them.
     */
    private final Map<Long, Cursor> rows = new Hashtable<>();
    private String sqlTemplate;

    /**
     * Устанавливает шаблон SQL-выражения для привязки к идентификатору объекта в БД.
     * @param tablePrimaryName основная таблица основного представления
     * @param sqlTemplate SQL-выражения (пример: "select o._id, o.cont, o.desc from objects o")
     *                    Должна быть указана ТОЛЬКО информация об основной таблице
     *                    основного представления, т.е. никаких join, order by и т.п.
     */
    public void setSqlTemplate(String tablePrimaryName, String sqlTemplate) {
        clear();
        int p =  sqlTemplate.toUpperCase().indexOf(" WHERE ");
        if (p < 0) {
            p = sqlTemplate.length();
            sqlTemplate += " WHERE ";
        }
        p += 7; // qty characters ' WHERE '
        // Anything after the original " WHERE " is dropped and replaced by the _id condition; e.g.
        // "select ... from objects o" with table "o" becomes "select ... from objects o WHERE
        // o._id=?".
        this.sqlTemplate = sqlTemplate.substring(0, p) + tablePrimaryName + "._id=?";
    }

    /**
     * Добавляет набор данных строки с заданным _id, на базе уже установленной SQL template
     * @param _id - идентификатор объекта в БД
     * @return - созданный курсор или null, если запись не найдена
     */
    public Cursor addRecord(long _id) {
        if (sqlTemplate == null) {
            throw new IllegalStateException("sqlTemplate isn't set. Did you forget call setSqlTemplate()?");
        }

        Cursor c = LiteErpOrmHelper.getInstance().getReadableDatabase().rawQuery(
                this.sqlTemplate, new String[] {Long.toString(_id)});
        // The cursor is left positioned on its single row so callers can read it at once.
        if (!c.moveToNext()) {
            logger.error("No records found for _id={}, SQL template: {}", _id, this.sqlTemplate);
            c.close();
            return null;
        }
        // Replacing an entry closes the old cursor first so it isn't leaked.
        Cursor cursor = rows.get(_id);
        if (cursor != null) cursor.close();
        rows.put(_id, c);
        return c;
    }

    /**
     * Получает строку по идентификатору _id
     * @param _id - идентификатор строки БД
     * @return - Cursor с ЕДИНСТВЕННОЙ обрабатываемой записью
     */
    public Cursor getRowCursor(long _id) {
        return rows.get(_id);
    }

    /**
     * Закрывает все курсоры, очищает список.
     */
    public void clear() {
        closeCursors();
        rows.clear();
    }

    /**
     * Закрывает все курсоры. Не следует вызывать напрямую.
     */
    private void closeCursors() {
        for (Cursor c : rows.values()) {
             c.close();
        }
    }

    /**
     * Проверяет правильность вызовов методов закрытия открытых курсоров.
     */
    @Override
    protected void finalize() {
        // Only logs a warning; it does not close the remaining cursors.
        if (!rows.isEmpty()) {
            logger.error("Cursors of UpdatedRows are not closed. Did you forget call clear?");
        }
    }
}
