/*
 * Holds per-project setup: it owns the settings, ORM, layout and assistant-dialog managers plus
 * the loaded metadata, and offers overridable hooks whose base versions do nothing or return empty
 * results. The constructor registers four ORM table classes and subscribes to SystemNotifier code
 * 2. When systemXMLUpdated sees custom_tables.xml, it loads custom tables and broadcasts code 2,
 * and the listener then reloads custom tables on this object's metadata. initMetadata must run
 * before getMetadataManager returns anything or that reload does any work. Database upgrades run
 * one version step at a time through DBVersion_N classes loaded by name.
 */
package com.obnoria.erp.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.data.DBVersion;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.FastFilterSettingTable;
import com.obnoria.erp.data.HelpSettings;
import com.obnoria.erp.data.SettingsTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.managers.AssistantDialogManager;
import com.obnoria.erp.managers.LayoutManager;
import com.obnoria.erp.managers.MetadataManager;
import com.obnoria.erp.managers.OrmManager;
import com.obnoria.erp.managers.SettingsManager;
import com.obnoria.erp.metadata.MetadataParseException;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.models.DefaultColumnSettingsModel;
import com.obnoria.erp.notify.SystemNotifier;
import com.obnoria.erp.settings.SettingsLoader;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Каждый проект имеет свою конфигурацию. Зная конфигрурацию легко отследить все основные настройки.
 */
public class Configuration {

    private static final Logger logger = LoggerFactory.getLogger(Configuration.class);

    /**
     * Set only by initMetadata; stays null until then, and reloadMetadataXML does nothing while it
     * is null.
     */
    private MetadataManager metadata;

    /**
     * Only stored by setDatabaseVersion and returned by getDatabaseVersion in this class.
     */
    private int dbVersion = 0;

    /**
     * Created lazily by getNameAliases; being protected, a subclass may assign its own instance
     * first.
     */
    protected NameAliases nameAliases;

    /**
     * LinkedHashMap keeps help settings in insertion order; getAllHelpSettings returns this live
     * map itself, not a copy.
     */
    protected Map<String, HelpSettings > helpSettingsScope = new LinkedHashMap<String, HelpSettings >();

    private final SettingsManager settingsManager = new SettingsManager();

    private final OrmManager ormManager = new OrmManager();

    private final LayoutManager layoutManager;

    private final AssistantDialogManager assistantDialogManager;

    public Map<String, HelpSettings > getAllHelpSettings() {
        return helpSettingsScope;
    }

    /**
     * Registers the table classes that initSqlTables later walks through getTablesClasses.
     */
    public Configuration() {
        ormManager.addTableClass(DefaultColumnSettings.class);
        ormManager.addTableClass(ColumnSettings.class);
        ormManager.addTableClass(SettingsTable.class);
        ormManager.addTableClass(FastFilterSettingTable.class);
        layoutManager = new LayoutManager();
        assistantDialogManager = new AssistantDialogManager();

        /*
        При обновлении кастомных таблиц (код сообщения 2) перечитываем метаданные.
         */
        SystemNotifier.getInstance().registerListener((messageCode, object) -> {
            // Code 2 is the message systemXMLUpdated sends after custom_tables.xml changes; every
            // other code is ignored.
            if (messageCode == 2) {
                reloadMetadataXML();
            }
        });
    }

    public AssistantDialogManager getAssistenDialogManager(){
        return assistantDialogManager;
    }

    public SettingsManager getSettingsManager() {
        return settingsManager;
    }

    public OrmManager getOrmManager() {
        return ormManager;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Returns a new SettingsLoader on every call rather than a shared one.
     */
    public SettingsLoader getSettingsInstaller() {
        return new SettingsLoader();
    }

    /**
     * The first call creates a NameAliases, which maps every key to itself; later calls return
     * that same instance.
     */
    public NameAliases getNameAliases() {
        if (nameAliases == null) {
            nameAliases = new NameAliases();
        }

        return nameAliases;
    }

    /**
     * Чтение XML файла с контентом и читаем из него все таблицы и их атрибуты.
     *
     * @param context
     * @throws MetadataParseException
     */
    public void initMetadata(Context context) throws MetadataParseException {
        // Replaces any earlier metadata before adding custom tables; if readMetadata throws, the
        // old manager stays and no custom tables are loaded.
        metadata = MetadataManager.readMetadata();
        metadata.loadCustomTables(context);
    }

    /**
     * Инициализация таблиц в БД.
     * Если таблица не создана, то она создается.
     */
    public void initSqlTables() {
        // Each table is tried on its own: a SQLException is logged and the loop moves on, so one
        // failing table does not stop the rest.
        LiteErpOrmHelper helper = LiteErpOrmHelper.getInstance();
        for (Class<?> table : ormManager.getTablesClasses()) {
            try {
                TableUtils.createTableIfNotExists(helper.getConnectionSource(), table);
            } catch (SQLException e) {
                logger.error("Cannot create table for {}", table, e);
            }
        }

        // Runs after every registered table has been attempted; the base hook does nothing.
        initTablesWithTestDb();
    }

    protected void initTablesWithTestDb() {
        // do nothing
    }

    public void systemXMLUpdated(String XMLFileName, Context context) {
        // Calling equals on the literal means a null file name is simply ignored.
        if ("custom_tables.xml".equals(XMLFileName)) {
            LiteErp.getMetadataManager().loadCustomTables(context); //подгружаем новые кастомные таблицы в БД
            // Reaches the listener registered in the constructor, which loads custom tables again
            // on this object's metadata.
            SystemNotifier.getInstance().sendMessage(2);
        }
    }

    public void onDatabaseUpgrade(SQLiteDatabase db, ConnectionSource cs, int oldVersion, int newVersion) {

        // Pre-increment applies each version after oldVersion up to and including newVersion, once
        // each: 3 to 5 runs DBVersion_4 then DBVersion_5, and equal versions run nothing.
        while (++oldVersion <= newVersion) {
            //upgrade
            logger.info("Upgrading DB version to {}", oldVersion);
            //пытаемся найти класс com...DBVersion_*
            try {
                // The class for step N is looked up by name in the preselling.dbversions package;
                // a missing class is logged, that step is skipped and later steps still run.
                @SuppressWarnings("unchecked")
                Class<? extends DBVersion> cls = (Class<? extends DBVersion>) Class.forName("com.obnoria.erp.configuration.preselling.dbversions.DBVersion_" + oldVersion);

                try {
                    // newInstance needs an accessible no-argument constructor; only these
                    // reflection errors are caught and logged, while anything upgrade throws
                    // propagates out of the loop.
                    DBVersion dbVersion = cls.newInstance();
                    dbVersion.upgrade(db, cs);
                } catch (IllegalAccessException | InstantiationException e) {
                    logger.error("Failed to upgrade database to version {}",
                            oldVersion, e);
                }
            } catch (ClassNotFoundException classNotFoundException) {
                logger.error("Database upgrade class is not found, version {}", oldVersion, classNotFoundException);
            }

        }
    }

    /**
     * Empty hook for subclasses to run when the database is first created.
     */
    public void onDatabaseCreate(SQLiteDatabase db, ConnectionSource cs) {

    }

    public void initLayoutAliases() {
        LayoutManager layoutManager = getLayoutManager();
        Resources res = LiteErp.getAppContext().getResources();

        // Maps the custom_table layout to an integer read from resources, which needs LiteErp's
        // application context.
        layoutManager.put(R.layout.custom_table, res.getInteger(R.integer.layout_custom_tables));
    }

    public void setDatabaseVersion(int version) {
        this.dbVersion = version;
    }

    public int getDatabaseVersion() {
        return this.dbVersion;
    }

    /**
     * Seeds default_column_settings from getDefaultColumnSettings only when it is empty, then
     * fills column_settings by copying default_column_settings only when column_settings is empty,
     * so existing rows survive later calls.
     */
    public void initDefaultColumnSettings() throws SQLException {
        TableUtils.createTableIfNotExists(LiteErpOrmHelper.getInstance().getConnectionSource(), DefaultColumnSettings.class);
        DefaultColumnSettingsModel defaultColumnSettingsModel = new DefaultColumnSettingsModel();
        ColumnSettingsModel columnSettingsModel = new ColumnSettingsModel();

        if (defaultColumnSettingsModel.getDao().countOf() == 0) {
            List<DefaultColumnSettings> defaultColumnSettings = getDefaultColumnSettings();
            // A null list returns here, skipping the column_settings copy and
            // additionalColumnInitialization; the base empty list instead falls through to both.
            if (defaultColumnSettings == null) {
                return;
            }

            for (DefaultColumnSettings setting : defaultColumnSettings) {
                defaultColumnSettingsModel.getDao().create(setting);
            }
        }
        if (columnSettingsModel.getDao().countOf() == 0) {
            // The table column is quoted because table is an SQL keyword; both column lists must
            // stay aligned one to one.
            LiteErpOrmHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO column_settings (\"table\", layout, column_name, display_name, visible, " +
                    "width, stretchable, wrap_text, from_new_line, position, align, type, decimal_scale, widget_type, dynamic)" +
                    " SELECT \"table\", layout, column_name, display_name, visible, width, stretchable, " +
                    "wrap_text, from_new_line, position, align, type, decimal_scale, widget_type, dynamic FROM default_column_settings");
        }

        // Subclass hook; runs unless the null-list check above returned early.
        additionalColumnInitialization();
    }

    protected void additionalColumnInitialization() {

    }

    /**
     * The base list is empty, so default_column_settings gets no rows unless a subclass overrides
     * this.
     */
    public List<DefaultColumnSettings> getDefaultColumnSettings() {
        return Collections.emptyList();
    }

    protected List<FastFilterSettingTable> getDefaultFastFilterSetting() {
        return Collections.emptyList();
    }

    /**
     * Inserts the default fast filters only while that table has no rows; with the base empty list
     * nothing is inserted.
     */
    public void initFastFilterSettings() throws SQLException {
        @SuppressWarnings("unchecked") Dao<FastFilterSettingTable, Long> fastFilterSettingTableDao = LiteErpOrmHelper.getInstance().getDao(FastFilterSettingTable.class);

        if (fastFilterSettingTableDao.countOf() == 0) {
            for (FastFilterSettingTable setting : getDefaultFastFilterSetting()) {
                fastFilterSettingTableDao.create(setting);
            }
        }
    }

    public MetadataManager getMetadataManager() {
        return metadata;
    }

    /**
     * Runs on notifier code 2 and uses the application context because the listener has none of
     * its own.
     */
    private void reloadMetadataXML() {
        if (metadata == null) {
            return;
        }

        metadata.loadCustomTables(LiteErp.getAppContext());

    }

    /**
     * Empty hook for subclasses.
     */
    public void downloadResources() {
        // do nothing
    }

    /**
     * The base answers 0 for every table; subclasses override it to choose a layout.
     */
    public int getDefaultTableLayout(String tableName, String tableCode) {
        return 0;
    }
}
