/*
 * Defines the pre-selling configuration. The constructor registers the database table classes with
 * the ORM manager and fills the settings and help maps. The overrides supply layout aliases,
 * default column and fast-filter settings, the table-to-layout lookup, name aliases and a settings
 * loader. initMetadata also runs DefaultDocumentFormsInstaller so the bundled document form files
 * are installed or updated, and downloadResources copies sample product images into external
 * storage.
 */
package com.obnoria.erp.configuration.preselling.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.Configuration;
import com.obnoria.erp.configuration.NameAliases;
import com.obnoria.erp.configuration.preselling.data.CatPricesTable;
import com.obnoria.erp.configuration.preselling.data.CustomerProductDataTable;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.DebtProductsTable;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.configuration.preselling.data.DeliveryTypesTable;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.PayTypesTable;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.data.ReconciliationActTable;
import com.obnoria.erp.configuration.preselling.data.RouteTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.configuration.preselling.data.TradePointTable;
import com.obnoria.erp.configuration.preselling.dbversions.DbTestVersion;
import com.obnoria.erp.configuration.preselling.settings.InfoSettings;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.OrderProductCountDialogSettings;
import com.obnoria.erp.configuration.preselling.settings.PaymentDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.configuration.preselling.settings.PresellingSettingsLoader;
import com.obnoria.erp.configuration.preselling.settings.PrintEntriesSettings;
import com.obnoria.erp.configuration.preselling.settings.ResetTablesColumnsSettings;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.FastFilterSettingTable;
import com.obnoria.erp.data.HelpSettings;
import com.obnoria.erp.helpers.ExternalStorageHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.managers.LayoutManager;
import com.obnoria.erp.settings.GlobalSettings;
import com.obnoria.erp.settings.GpsSettings;
import com.obnoria.erp.settings.HelpDialogsSettings;
import com.obnoria.erp.settings.PrinterSettings;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.settings.SettingsDescription;
import com.obnoria.erp.settings.SettingsGroup;
import com.obnoria.erp.settings.SettingsLoader;
import com.obnoria.erp.settings.exchange.LocaleExchangeSettings;
import com.obnoria.erp.settings.exchange.RemoteExchangeSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreSellingConfiguration extends Configuration {
    private static final Logger logger = LoggerFactory.getLogger(PreSellingConfiguration.class);

    /**
     * Passed to setDatabaseVersion before any table class is registered.
     */
    public final static int DATABASE_VERSION = 58;

    public PreSellingConfiguration() {
        this.setDatabaseVersion(DATABASE_VERSION);
        // Table classes are registered in groups: references, then documents, then lists, then the
        // relation and route tables.
        getOrmManager()
                //references
                .addTableClass(ProductTable.class)
                .addTableClass(CustomerTable.class);

        //documents
        getOrmManager()
                .addTableClass(OrderTable.class)
                .addTableClass(OrderProductsTable.class)
                .addTableClass(StorecheckTable.class)
                .addTableClass(StorecheckProductsTable.class)
                .addTableClass(InvoiceTable.class)
                .addTableClass(DebtTable.class)
                .addTableClass(DebtProductsTable.class);
        //lists
        getOrmManager()
                .addTableClass(TradePointTable.class)
                .addTableClass(CatPricesTable.class)
                .addTableClass(DeliveryTypesTable.class)
                .addTableClass(PayTypesTable.class);
        //relations
        getOrmManager().addTableClass(CustomerProductDataTable.class);
        getOrmManager().addTableClass(RouteTable.class);
        // The settings and help maps are filled during construction, so they exist as soon as the
        // configuration object does.
        initializeSettings();
        initializeHelpSettings();
    }

    @Override
    public void initLayoutAliases() {
        // The superclass aliases are registered first, then this configuration's.
        super.initLayoutAliases();

        final LayoutManager layoutManager = getLayoutManager();
        // Resources come from the application context held by LiteErp rather than from a
        // parameter, so that context must already be available when this runs.
        Resources resources = LiteErp.getAppContext().getResources();

        //reference
        layoutManager.put(R.layout.ref_customers, resources.getInteger(R.integer.layout_ref_customers));
        layoutManager.put(R.layout.ref_products, resources.getInteger(R.integer.layout_ref_products));
        layoutManager.put(R.layout.ref_products_multiselect, resources.getInteger(R.integer.layout_ref_products_multiselect));
        layoutManager.put(R.layout.ref_gallery, resources.getInteger(R.integer.layout_ref_gallery_products));
        layoutManager.put(R.layout.ref_gallery_multiselect, resources.getInteger(R.integer.layout_ref_gallery_products_multiselect));
        //journal
        layoutManager.put(com.obnoria.erp.liteerp.R.layout.journal, resources.getInteger(R.integer.layout_journal));
        layoutManager.put(com.obnoria.erp.liteerp.R.layout.journal_overall, resources.getInteger(R.integer.layout_journal_overall));
        //document
        layoutManager.put(R.layout.doc_order, resources.getInteger(R.integer.layout_doc_order));
        layoutManager.put(R.layout.doc_storecheck, resources.getInteger(R.integer.layout_doc_storecheck));
        layoutManager.put(R.layout.doc_debt, resources.getInteger(R.integer.layout_doc_debt));

        layoutManager.put(com.obnoria.erp.liteerp.R.layout.related_reference, resources.getInteger(R.integer.layout_related_reference));
        layoutManager.put(R.layout.routes, resources.getInteger(R.integer.layout_routes));

        // This integer resource has no layout_ prefix, unlike the others.
        layoutManager.put(R.layout.reconciliation_act, resources.getInteger(R.integer.reconciliation_act));
    }

    /**
     * Each help entry is stored under a string key with a true flag, a title string and a help
     * text string, all from the liteerp module. Keys are matched exactly as written, so
     * "onCloseDocument" keeps its different spelling style.
     */
    private void initializeHelpSettings() {
        helpSettingsScope.put(
                "ON_SHOW_ABOUT_PROGRAM_HELP",
                new HelpSettings(
                        true,
                        com.obnoria.erp.liteerp.R.string.on_show_about_program,
                        com.obnoria.erp.liteerp.R.string.on_show_about_program_help));

        helpSettingsScope.put(
                "ON_SHOW_HELP_JOURNAL",
                new HelpSettings(
                        true,
                        com.obnoria.erp.liteerp.R.string.on_show_journal,
                        com.obnoria.erp.liteerp.R.string.on_show_journal_help));

        helpSettingsScope.put(
                "ON_SHOW_HELP_DOCUMENT",
                new HelpSettings(
                        true,
                        com.obnoria.erp.liteerp.R.string.on_show_document,
                        com.obnoria.erp.liteerp.R.string.on_show_document_help));

        helpSettingsScope.put(
                "onCloseDocument",
                new HelpSettings(
                        true,
                        com.obnoria.erp.liteerp.R.string.on_close_document,
                        com.obnoria.erp.liteerp.R.string.on_close_document_help));

        helpSettingsScope.put(
                "FILTERS_HELP",
                new HelpSettings(
                        true,
                        com.obnoria.erp.liteerp.R.string.work_with_filters,
                        com.obnoria.erp.liteerp.R.string.work_with_filters_help));
    }

    /**
     * Each description gives a key, a title resource, a settings class and the license roles it
     * lists. Some also name a group.
     */
    private void initializeSettings() {
        // The printer and print-entries settings share the print group, and both exchange settings
        // share the exchange group. The other descriptions get no group.
        SettingsGroup printMenuGroup = new SettingsGroup("print", R.string.print_menu, R.string.print_settings_title);
        SettingsGroup exchangeMenuGroup = new SettingsGroup("exchange", R.string.exchange_menu, com.obnoria.erp.liteerp.R.string.exchange_title);
        // Three role lists are built: all three licenses, FULL with MEDIUM, and FULL alone. GPS,
        // printer and print-entries settings get FULL only, payment settings get FULL and MEDIUM,
        // and everything else gets all three.
        List<String> allLicense = Arrays.asList(LicenseType.FULL.getRole(), LicenseType.MEDIUM.getRole(), LicenseType.LITE.getRole());
        List<String> mediumAndLicense = Arrays.asList(LicenseType.FULL.getRole(), LicenseType.MEDIUM.getRole());
        List<String> fullLicense = Collections.singletonList(LicenseType.FULL.getRole());

        getSettingsManager()
                .addSettings(new SettingsDescription("GLOBAL_SETTINGS", R.string.global_menu, GlobalSettings.class, allLicense))
                .addSettings(new SettingsDescription("HELP_ASSISTENCE_SETTINGS", R.string.help_assistant_menu, HelpDialogsSettings.class, allLicense))
                .addSettings(new SettingsDescription("REFERENCE_SETTINGS", R.string.references_menu, PreSellingReferencesSettings.class, allLicense))
                .addSettings(new SettingsDescription("PRODUCT_IMAGES_SETTINGS", R.string.product_images_menu, ReferenceImageSettings.class, allLicense))
                .addSettings(new SettingsDescription("ORDER_DOCUMENT_SETTINGS", R.string.order_document_menu, OrderDocumentSettings.class, allLicense))
                .addSettings(new SettingsDescription("ADDITIOAL_INFO_PRODUCT_COUNT_DIALOG_SETTINGS", R.string.additional_info_product_count_dialog_menu, OrderProductCountDialogSettings.class, allLicense))
                .addSettings(new SettingsDescription("PAYMENT_DOCUMENT_SETTINGS", R.string.payment_document_menu, PaymentDocumentSettings.class, mediumAndLicense))
                .addSettings(new SettingsDescription("EXCHANGE_LOCALE_SETTINGS", R.string.exchange_locale_menu, LocaleExchangeSettings.class, allLicense, exchangeMenuGroup))
                .addSettings(new SettingsDescription("EXCHANGE_REMOTE_SETTINGS", R.string.exchange_remote_menu, RemoteExchangeSettings.class, allLicense, exchangeMenuGroup))
                .addSettings(new SettingsDescription("GPS_SETTINGS", R.string.gps_menu, GpsSettings.class, fullLicense))
                .addSettings(new SettingsDescription("RESET_TABLES_SETTINGS", R.string.reset_tables_menu, ResetTablesColumnsSettings.class, allLicense))
                .addSettings(new SettingsDescription("PRINTER_SETTINGS", R.string.printer_menu, PrinterSettings.class, fullLicense, printMenuGroup))
                .addSettings(new SettingsDescription("PRINT_ENTRIES_SETTINGS", R.string.print_entries_menu, PrintEntriesSettings.class, fullLicense, printMenuGroup))
                .addSettings(new SettingsDescription("INFO_SETTINGS", R.string.about_app_menu, InfoSettings.class, allLicense));
    }

    @Override
    public void initSqlTables() {
        super.initSqlTables();
    }

    /**
     * Concatenates every table's default column settings into one new list. Products contribute
     * two sets: one for the products reference and one for its use as the order products
     * reference. The order overall settings are appended last.
     */
    @Override
    public List<DefaultColumnSettings> getDefaultColumnSettings() {
        List<DefaultColumnSettings> result = new ArrayList<>();

        result.addAll(ProductTable.getDefaultColumnSettings());
        result.addAll(ProductTable.getDefaultColumnSettingsForOrderProductsReference());

        result.addAll(CustomerTable.getDefaultColumnSettings());

        result.addAll(OrderTable.getDefaultColumnSettings());
        result.addAll(OrderProductsTable.getDefaultColumnSettings());

        result.addAll(StorecheckTable.getDefaultColumnSettings());
        result.addAll(StorecheckProductsTable.getDefaultColumnSettings());

        result.addAll(DebtTable.getDefaultColumnSettings());
        result.addAll(DebtProductsTable.getDefaultColumnSettings());

        result.addAll(InvoiceTable.getDefaultColumnSettings());

        result.addAll(RouteTable.getDefaultColumnSettings());

        result.addAll(ReconciliationActTable.getDefaultColumnSettings());

        result.addAll(OrderTable.getDefaultOverallColumnSettings());

        return result;
    }

    @Override
    protected List<FastFilterSettingTable> getDefaultFastFilterSetting() {
        // Fast filters start on the name column of the products and customers references only.
        List<FastFilterSettingTable> result = new ArrayList<>();

        result.add(new FastFilterSettingTable("ref_products", "name"));
        result.add(new FastFilterSettingTable("ref_customers", "name"));

        return result;
    }

    @Override
    protected void additionalColumnInitialization() {
        ProductTable.initializeCatPricesColumnSettings(R.layout.ref_products);
        ProductTable.initializeCatPricesColumnSettings(R.layout.ref_products_multiselect);
    }

    @Override
    protected void initTablesWithTestDb() {
        new DbTestVersion().installTestDatabases();
    }

    @Override
    public SettingsLoader getSettingsInstaller() {
        return new PresellingSettingsLoader();
    }

    @Override
    public NameAliases getNameAliases() {
        if (nameAliases == null) {
            nameAliases = new PreSellingNameAliases();
        }
        return nameAliases;
    }

    @Override
    public int getDefaultTableLayout(String tableIdentifier, String collectionIdentifier) {
        switch (tableIdentifier) {
            case "ref_products":
                if ("multiselect".equals(collectionIdentifier))
                    return ProductTable.LAYOUT_PRODUCTS_MULTISELECT_ID;
                return ProductTable.LAYOUT_ID;
            case "ref_customers":
                return CustomerTable.LAYOUT_ID;
            case "doc_orders":
                return OrderTable.LAYOUT_ID;
            case "doc_orders_products":
                return OrderProductsTable.LAYOUT_ID;
            case "doc_debts":
                return DebtTable.LAYOUT_ID;
            case "doc_storechecks":
                return StorecheckTable.LAYOUT_ID;
            case "doc_storechecks_products":
                return StorecheckProductsTable.LAYOUT_ID;
            case "doc_debts_products":
                return DebtProductsTable.LAYOUT_ID;
            case "doc_invoices":
                return InvoiceTable.LAYOUT_ID;
            case "routes":
                return RouteTable.LAYOUT_ID;
        }

        return 0;
    }

    @Override
    public void initMetadata(Context context) {
        // The superclass setup runs before the document forms installer.
        super.initMetadata(context);
        // Runs on each call; the installer checks the stored version and hashes itself, so files
        // are only copied when it finds them missing, outdated or unrecorded.
        new DefaultDocumentFormsInstaller(context).installOrUpdate();
    }

    @Override
    public void downloadResources() {
        final Context context = LiteErp.getAppContext();
        try {
            // All copies share one try block, so the first failure skips the remaining images.
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_1", "images/products", "1.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_2", "images/products", "2.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_3", "images/products", "3.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_4", "images/products", "4.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_5a", "images/products", "5A.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_6", "images/products", "6.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_7", "images/products", "7.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_8", "images/products", "8.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_9", "images/products", "9.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_10", "images/products", "10.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_11", "images/products", "11.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_12", "images/products", "12.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_13", "images/products", "13.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_14", "images/products", "14.jpg");
            ExternalStorageHelper.downloadFileFromRawFolder(context, "sample_15", "images/products", "15.jpg");
        } catch (Exception e) {
            // Any exception is only logged, so a failed image copy never stops the caller.
            logger.error("Failed to copy test image resources", e);
        }
    }
}
