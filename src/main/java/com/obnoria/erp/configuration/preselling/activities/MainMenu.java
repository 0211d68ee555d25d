/*
 * Builds the pre-selling main menu as a grid of thumbnails and shows the currently selected
 * customer in a panel above it. onCreateFromMetadata adds thumbnails in a fixed order: products,
 * references, routes, journals, reconciliation act, custom tables, exchange and settings, with
 * routes and the reconciliation act depending on the license. The selected customer lives in the
 * session under "customer_id". selectCustomer writes it and the clear button removes it.
 * updateCustomer reads it back into the panel after view setup and after every activity result. A
 * SystemNotifier listener, held for the activity's lifetime, recreates the menu or starts GPS
 * tracking.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obnoria.erp.Environment;
import com.obnoria.erp.R;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.activities.SettingsActivity;
import com.obnoria.erp.activities.ThumbnailMenuActivity;
import com.obnoria.erp.activities.exchange.PalmOrderClientActivity;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceState;
import com.obnoria.erp.configuration.preselling.settings.OrderDocumentSettings;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.helpers.GpsTrackingHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.PermissionHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.managers.MetadataManager;
import com.obnoria.erp.metadata.Icon;
import com.obnoria.erp.metadata.MetadataBase;
import com.obnoria.erp.metadata.MetadataType;
import com.obnoria.erp.notify.SystemNotifier;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainMenu extends ThumbnailMenuActivity {

    public MainMenu() {
        initializeOnBackground = true;
    }

    private static final Logger logger = LoggerFactory.getLogger(MainMenu.class);

    // Types 1 and 2 reload the menu, type 3 (re)starts GPS tracking.
    private final SystemNotifier.Listener systemNotifyListener = (type, data) -> {
        if (type == 1 || type == 2) {
            restartActivity();
        }
        else if (type == 3) {
            // Tracking starts only when location permission is already granted; otherwise
            // permission is requested, and the answer is handed on in onRequestPermissionsResult.
            if (PermissionHelper.isGpsGranted(MainMenu.this)) {
                GpsTrackingHelper.startService(MainMenu.this);
            } else {
                PermissionHelper.requestGps(MainMenu.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The listener is registered before super.onCreate, so notifications raised during base
        // initialization already reach it. Because the lambda captures this activity, onDestroy
        // must unregister it to keep the notifier from holding a destroyed activity.
        SystemNotifier.getInstance().registerListener(systemNotifyListener);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        SystemNotifier.getInstance().unregisterListener(systemNotifyListener);
        super.onDestroy();
    }

    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        // Selects the layout that contains the customer panel, whose views onInitViews and
        // updateCustomer look up.
        setLayoutId(R.layout.thumbnail_menu_with_customer);
        MetadataManager manager = LiteErp.getConfiguration().getMetadataManager();
        Environment environment = LiteErp.getEnvironment();
        addProductsReference();
        addMetadataGroup(manager.getReferences().values());
        License license = LiteErp.getEnvironment().getLicense();
        // A null license is treated like a full one, so routes appear with no license or with a
        // FULL license.
        if (license == null || license.getType() == LicenseType.FULL) {
            addThumbnail(new Thumbnail(com.obnoria.erp.liteerp.R.drawable.ic_main_routes,
                    getString(R.string.route), thumbnail ->
                    environment.startActivityForResult(RoutesActivity.class, MainMenu.this, 0, null)));
        }
        addMetadataGroup(manager.getJournals().values());
        // Reconciliation act appears with no license, MEDIUM or FULL, and only when the
        // reconciliation_act table exists in the local database.
        if ((license == null || license.getType() == LicenseType.MEDIUM || license.getType() == LicenseType.FULL) &&
                SQLiteHelper.isTableExist("reconciliation_act")) {
            addThumbnail(new Thumbnail(com.obnoria.erp.liteerp.R.drawable.ic_main_pig_blue,
                    getString(R.string.reconciliation_act), thumbnail ->
                    environment.startActivityForResult(ReconciliationActActivity.class, MainMenu.this, 0, null)));
        }
        addMetadataGroup(manager.getCustomTables().values());
        addThumbnail(new Thumbnail(com.obnoria.erp.liteerp.R.drawable.ic_main_exchange,
                getString(com.obnoria.erp.liteerp.R.string.exchange), thumbnail ->
                environment.startActivity(PalmOrderClientActivity.class, MainMenu.this, null)));
        addThumbnail(new Thumbnail(com.obnoria.erp.liteerp.R.drawable.ic_main_prefs,
                getString(com.obnoria.erp.liteerp.R.string.settings), thumbnail ->
                environment.startActivity(SettingsActivity.class, MainMenu.this, null)));
    }

    /**
     * Chooses between the list reference "products" and the gallery reference "products_gallery".
     * A saved session state "productsstate" wins: any non-zero view type in it opens the gallery
     * with no extras. Without saved state, reference settings decide: view type 1 or 2 opens the
     * gallery and passes that type as the "view_type" extra, while view type 0 keeps "products"
     * with null extras.
     */
    private void addProductsReference() {
        addThumbnail(new Thumbnail(com.obnoria.erp.liteerp.R.drawable.ic_main_products, getString(R.string.products), thumbnail -> {
            ProductsReferenceState state = (ProductsReferenceState) LiteErp.getSession().getSerializable("productsstate");
            String referenceName = "products";
            Bundle extras = null;
            if (state == null) {
                PreSellingReferencesSettings settings = (PreSellingReferencesSettings) LiteErp.getSettings("REFERENCE_SETTINGS");
                int viewType = settings.getProductsViewType();
                // View types 1 and 2 are gallery views
                if (viewType == 1 || viewType == 2) {
                    extras = new Bundle();
                    extras.putInt("view_type", settings.getProductsViewType());
                    referenceName = "products_gallery";
                }
            } else if (state.getViewType() != 0) {
                referenceName = "products_gallery";
            }
            MetadataBaseActivity.startActivity(MetadataHelper.getReference(referenceName), MainMenu.this, extras);
        }));
    }

    /**
     * Adds a thumbnail for each metadata object whose icon is marked to show in the main menu.
     * With a license present, objects not granted to the license's role are skipped; with no
     * license, every object is considered. The elements are cast to MetadataBase, so callers must
     * pass only metadata values. The order settings are read once and shared by every thumbnail in
     * the group.
     */
    private void addMetadataGroup(Collection<?> metadataCollection) {
        License license = LiteErp.getEnvironment().getLicense();
        OrderDocumentSettings dsettings = (OrderDocumentSettings) LiteErp.getSettings("ORDER_DOCUMENT_SETTINGS");
        for (MetadataBase meta : (Collection<MetadataBase>) metadataCollection) {
            if (license != null && !meta.isGranted(license.getType().getRole())) {
                continue;
            }
            Icon icon = meta.getIcon();
            if (icon != null && icon.isShowInMainMenu()) {
                addThumbnail(getThumbnail(icon, dsettings, meta));
            }
        }
    }

    private Thumbnail getThumbnail(Icon icon, OrderDocumentSettings dsettings, MetadataBase meta) {
        // The metadata object is stored as the thumbnail's data and read back on click. The
        // customers reference is special: unless orders may only be created from a route, the
        // click picks the menu's customer instead of opening the reference. Every other object
        // opens its own activity.
        Thumbnail t = new Thumbnail(icon.getImageId(), icon.getText(), thumbnail -> {
            MetadataBase m = (MetadataBase) thumbnail.getData();
            if (m.getType() == MetadataType.REFERENCE && "customers".equals(m.getName())) {
                if (!dsettings.isCreateOrderOnlyFromRoute()) {
                    selectCustomer();
                    return;
                }
            }
            MetadataBaseActivity.startActivity(m, MainMenu.this);
        });
        t.setData(meta);
        return t;
    }

    /**
     * Stores the chosen customer's code in the session and removes any stored trade point, so a
     * trade point never stays paired with a different customer.
     */
    private void selectCustomer() {
        selectFromReference(null, "customers", (itemCode, fields) -> {
            CustomerTable customer = (CustomerTable) fields;
            LiteErp.getSession().put("customer_id", customer.getCode());
            LiteErp.getSession().remove("trade_point_id");
        });
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Tapping the name or the debt opens customer selection. The clear button removes both
        // session keys and then hides the panel through updateCustomer.
        View.OnClickListener clickListener = v -> selectCustomer();
        findViewById(R.id.customer_name).setOnClickListener(clickListener);
        findViewById(R.id.customer_debt).setOnClickListener(clickListener);
        findViewById(R.id.clear_customer_button).setOnClickListener(v -> {
            LiteErp.getSession().remove("customer_id");
            LiteErp.getSession().remove("trade_point_id");
            updateCustomer();
        });
        updateCustomer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the panel after any child activity returns, so a customer chosen or changed
        // while it was open is shown.
        updateCustomer();
    }

    private void updateCustomer() {
        // Layouts without a customer panel are skipped quietly.
        if (findViewById(R.id.customer_layout) == null) {
            return;
        }
        String customerCode = LiteErp.getSession().get("customer_id");
        // INVISIBLE keeps the panel's space in the layout, so the thumbnails do not shift when a
        // customer is chosen or cleared.
        if (customerCode == null) {
            findViewById(R.id.customer_layout).setVisibility(View.INVISIBLE);
            return;
        }
        Cursor cursor = SQLiteHelper.getCursorRecordByField("ref_customers", "code", customerCode);
        int color;
        double rest;
        String name;
        try {
            // A code that no longer matches a row is only logged; the panel keeps whatever it
            // showed before.
            if (!cursor.moveToFirst()) {
                logger.error("Customer with code isn't found in table: {}", customerCode);
                return;
            }
            name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            // The balance comes from "debt", falls back to "rest", and is 0 when neither column
            // exists. A missing "color" column likewise gives 0.
            int restIndex = cursor.getColumnIndex("debt");
            if (restIndex < 0) {
                restIndex = cursor.getColumnIndex("rest");
            }
            rest = restIndex >= 0 ? cursor.getDouble(restIndex) : 0;
            int colorIndex = cursor.getColumnIndex("color");
            color = colorIndex >= 0 ? cursor.getInt(colorIndex) : 0;
        } finally {
            cursor.close();
        }
        TextView nameTextView = (TextView) findViewById(R.id.customer_name);
        nameTextView.setText(name);
        // Color 0 means no custom color, so the theme's primary text color is restored instead of
        // keeping one from an earlier customer.
        if (color != 0) {
            nameTextView.setTextColor(Utils.getColorRGB(color));
        } else {
            nameTextView.setTextColor(getResources().getColor(StyleHelper.getPrimaryTextColor()));
        }
        ((TextView) findViewById(R.id.customer_debt)).setText(Utils.getRoundedDecimalString(rest));
        findViewById(R.id.customer_layout).setVisibility(View.VISIBLE);
    }

    private void restartActivity() {
        recreate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are forwarded so a granted GPS request can be acted on.
        PermissionHelper.gpsRequestResult(this, requestCode, grantResults);
    }
}
