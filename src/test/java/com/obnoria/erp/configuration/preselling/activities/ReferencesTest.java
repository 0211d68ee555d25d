package com.obnoria.erp.configuration.preselling.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import android.database.sqlite.SQLiteDatabase;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.obnoria.erp.AppStart;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.settings.BooleanListSettingsBase;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.dialogs.ReferenceImageDialog;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import androidx.viewpager2.widget.ViewPager2;

import com.obnoria.erp.widgets.tabletree.FastFilterPanel;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReferencesTest {
    public static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    /** Pick the session customer in the header, clear it; a new order gets that customer. */
    @Test
    public void mainMenuPicksAndClearsTheCustomerAndANewOrderTakesIt() throws Exception {
        Activity main = launch();
        TextView name = main.findViewById(com.obnoria.erp.R.id.customer_name);
        View header = main.findViewById(com.obnoria.erp.R.id.customer_layout);
        assertEquals(View.INVISIBLE, header.getVisibility());
        // a route visit put Corner Shop's second trade point in the session before
        LiteErp.getSession().put("customer_id", "C001");
        LiteErp.getSession().put("trade_point_id", "TP02");

        pickCustomer(main, tile(main, "Customers"), "Shops", "Green Market");
        assertEquals("Green Market", name.getText().toString());
        assertEquals("830.50", ((TextView) main.findViewById(com.obnoria.erp.R.id.customer_debt)).getText().toString());
        main.findViewById(com.obnoria.erp.R.id.clear_customer_button).performClick();
        assertEquals(View.INVISIBLE, header.getVisibility());
        assertNull(LiteErp.getSession().get("customer_id"));

        name.performClick();
        pickCustomer(main, start(main), "Shops", "Corner Shop");
        assertEquals("Corner Shop", name.getText().toString());
        Activity journal = tile(main, "Orders");
        journal.onOptionsItemSelected(new RoboMenuItem(R.id.new_document));
        OrderDocument order = (OrderDocument) start(journal);
        assertEquals("C001", order.getTable().getCustomerCode());
        assertEquals("TP01", order.getTable().getTradePoint());
    }

    /**
     * The customer tree (groups open, back goes up a level), today's route customers
     * highlighted, details and image dialogs, and the long-press documents for a customer.
     */
    @Test
    public void customersReferenceShowsTheTreeAndOpensDocumentsForACustomer() throws Exception {
        Activity main = launch();
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", true);
        PreSellingReferencesSettings rs = LiteErp.getSettings("REFERENCE_SETTINGS");
        rs.setHighlightRouteCustomers(true);
        rs.setBackHierarchyUp(true);
        rs.save();
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        db().execSQL("DELETE FROM routes");
        db().execSQL("INSERT INTO routes(customer_code, week_day, trade_point_value) VALUES ('C005', ?, 'TP06')",
                new Object[]{today});

        Activity ref = tile(main, "Customers");
        assertTrue(ref instanceof CustomersReference);
        assertEquals(1, tag(ref, "City Warehouse").color); // in today's route: green, not its own red
        assertEquals(0, tag(ref, "Shops").color);
        // a group row has no long-press menu (the route-only rule hides "order" only in a menu)
        assertEquals(0, rowMenu(ref, "Shops").size());
        tapRow(ref, "Cafes");
        assertRows(ref, 1);
        ContextMenu menu = rowMenu(ref, "Morning Cafe");
        assertFalse(menu.findItem(com.obnoria.erp.R.id.order).isVisible());
        rowAction(ref, "Morning Cafe", R.id.details);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_reference_detail_info))
                .getText().toString().contains("Morning Cafe"));
        rowAction(ref, "Morning Cafe", R.id.image);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReferenceImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        rowAction(ref, "Morning Cafe", com.obnoria.erp.R.id.payment);
        assertEquals(InvoiceDocument.class.getName(), lastStarted(ref).getComponent().getClassName());
        assertEquals("C004", LiteErp.getSession().get("customer_id"));
        ref.onBackPressed(); // back to the top level
        assertFalse(ref.isFinishing());
        assertRows(ref, 3);
        rowAction(ref, "City Warehouse", com.obnoria.erp.R.id.storecheck);
        assertEquals(StorecheckDocument.class.getName(), lastStarted(ref).getComponent().getClassName());
        assertEquals("C005", LiteErp.getSession().get("customer_id"));
        setting("ORDER_DOCUMENT_SETTINGS", "CREATE_ORDER_ONLY_FROM_ROUTE", false);
        assertTrue(rowMenu(ref, "City Warehouse").findItem(com.obnoria.erp.R.id.order).isVisible());
        assertNull(rowMenu(ref, "City Warehouse").findItem(com.obnoria.erp.R.id.image)); // no customer pictures
        rowAction(ref, "City Warehouse", com.obnoria.erp.R.id.order);
        OrderDocument order = (OrderDocument) start(ref);
        assertEquals("City Warehouse", order.getTable().getCustomerName());
        ref.onBackPressed();
        assertTrue(ref.isFinishing());
    }

    /**
     * The products table (tree, fast filter), the switch to the gallery, and the main menu
     * reopening the form used last.
     */
    @Test
    public void productsTableFiltersSwitchesToTheGalleryAndIsRemembered() throws Exception {
        Activity main = launch();
        Activity table = tile(main, "Products");
        assertTrue(table instanceof ProductsTableReference);
        assertRows(table, 3);
        tapRow(table, "Drinks");
        assertRows(table, 4);
        MenuBuilder options = new MenuBuilder(table);
        table.onCreateOptionsMenu(options);
        table.onOptionsItemSelected(options.findItem(R.id.fast_filter_settings));
        checkFastFilterFields("name");
        table.onOptionsItemSelected(new RoboMenuItem(R.id.fast_filter));
        type(table, "JUICE");
        assertRows(table, 1); // in "Drinks" only the "Juices" group matches
        type(table, "nothing like this");
        assertRows(table, 0);
        table.onOptionsItemSelected(new RoboMenuItem(R.id.fast_filter)); // panel off: filter off
        assertRows(table, 4);

        table.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.gallery));
        assertTrue(table.isFinishing());
        Activity gallery = start(table);
        assertTrue(gallery instanceof ProductsGalleryReference);
        assertEquals(View.VISIBLE, gallery.findViewById(com.obnoria.erp.R.id.tiles).getVisibility());
        assertEquals(4, tiles(gallery).getCount()); // the gallery starts in the table's group
        close(gallery);
        gallery = tile(main, "Products");
        assertTrue(gallery instanceof ProductsGalleryReference);
        gallery.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.table));
        table = start(gallery);
        assertTrue(table instanceof ProductsTableReference);
        close(table);
        assertTrue(tile(main, "Products") instanceof ProductsTableReference);
    }

    /**
     * The gallery's tiles and levels, breadcrumbs, on-balance filter, fast filter, pager,
     * details and image dialogs, and the switch to the table.
     */
    @Test
    public void productsGalleryBrowsesFiltersAndShowsDetails() throws Exception {
        Activity main = launch();
        PreSellingReferencesSettings rs = LiteErp.getSettings("REFERENCE_SETTINGS");
        rs.setProductsViewType(1);
        rs.setBackHierarchyUp(true);
        rs.save();
        ProductsGalleryReference gallery = (ProductsGalleryReference) tile(main, "Products");
        GridView tiles = tiles(gallery);
        assertEquals(3, tiles.getCount());
        tileView(gallery, "Drinks").performClick();
        tileView(gallery, "Juices").performClick();
        assertEquals(3, tiles.getAdapter().getCount());
        ViewGroup crumbs = gallery.findViewById(com.obnoria.erp.R.id.breadcrumbs);
        assertEquals(3, crumbs.getChildCount()); // all > Drinks > Juices
        gallery.onBackPressed();
        assertEquals(4, tiles.getAdapter().getCount());
        assertFalse(gallery.isFinishing());
        crumbs.findViewById(com.obnoria.erp.R.id.breadcrumb_all).performClick();
        assertEquals(3, tiles.getAdapter().getCount());

        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.hierarchy));
        assertEquals(15, tiles.getAdapter().getCount());
        RoboMenuItem onBalance = new RoboMenuItem(com.obnoria.erp.R.id.on_balance);
        onBalance.setCheckable(true);
        gallery.onOptionsItemSelected(onBalance);
        assertEquals(13, tiles.getAdapter().getCount()); // lemonade and oat cookies have none
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.fast_filter_settings));
        checkFastFilterFields("name");
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.fast_filter));
        type(gallery, "Mineral");
        assertEquals(2, tiles.getAdapter().getCount());

        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        gallery.onCreateContextMenu(menu, tileView(gallery, "Mineral water 1.5 l"), null);
        gallery.onContextItemSelected(menu.findItem(R.id.details));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_reference_detail_info))
                .getText().toString().contains("Mineral water 1.5 l"));
        gallery.onContextItemSelected(menu.findItem(R.id.image));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ReferenceImageDialog);

        gallery.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.gallery));
        ViewPager2 pager = gallery.findViewById(com.obnoria.erp.R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(2, pager.getAdapter().getItemCount());
        gallery.onOptionsItemSelected(new RoboMenuItem(com.obnoria.erp.R.id.table));
        assertTrue(start(gallery) instanceof ProductsTableReference);
    }

    /** The app's start; the on-balance filter is a process static, which a new process starts without. */
    public static Activity launch() throws Exception {
        ProductsReferenceModel.setOnBalance(false);
        return AppStart.launch();
    }

    public static GridView tiles(Activity gallery) {
        idle();
        return gallery.findViewById(com.obnoria.erp.R.id.tiles);
    }

    public static View tileView(Activity gallery, String title) {
        GridView tiles = tiles(gallery);
        for (int i = 0; i < tiles.getAdapter().getCount(); i++) {
            View v = tiles.getAdapter().getView(i, null, tiles);
            if (title.contentEquals(((TextView) v.findViewById(com.obnoria.erp.R.id.title)).getText())) {
                return v;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** In the fast-filter settings dialog ticks the columns and presses OK. */
    public static void checkFastFilterFields(String... columns) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup items = dialog.findViewById(R.id.items);
        StringBuilder all = new StringBuilder();
        for (String column : columns) {
            for (int i = 0; i < items.getChildCount(); i++) {
                CheckBox box = (CheckBox) items.getChildAt(i);
                all.append(box.getText()).append('|');
                if (column.equalsIgnoreCase(box.getText().toString())) {
                    box.setChecked(true);
                }
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void type(Activity a, String text) {
        FastFilterPanel panel = a.findViewById(R.id.fast_filter_panel);
        ((EditText) panel.findViewById(R.id.text)).setText(text);
        idle();
    }

    public static void close(Activity a) {
        CONTROLLERS.remove(a).pause().stop().destroy();
        idle();
    }


    public static Activity tile(Activity main, String text) throws Exception {
        GridView menu = main.findViewById(R.id.menu);
        ListAdapter adapter = menu.getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            View v = adapter.getView(i, null, menu);
            CharSequence t = ((TextView) v.findViewById(R.id.text)).getText();
            all.append(t).append('|');
            if (text.contentEquals(t)) {
                menu.performItemClick(v, i, 0);
                return start(main);
            }
        }
        throw new AssertionError("no tile " + text + " in " + all);
    }

    /** Builds the last activity the given one started. */
    public static Activity start(Activity from) throws Exception {
        Intent intent = lastStarted(from);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        CONTROLLERS.put(activity, controller);
        AppStart.waitUntilCreated(activity);
        idle();
        return activity;
    }

    public static Intent lastStarted(Activity a) {
        Intent last = null;
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            last = next;
        }
        assertNotNull("nothing started", last);
        return last;
    }

    /** In the customers reference (select mode) opens the group and taps the customer. */
    public static void pickCustomer(Activity main, Activity ref, String group, String customer) throws Exception {
        tapRow(ref, group);
        tapRow(ref, customer);
        assertTrue(ref.isFinishing());
        IntentForResult started = null;
        for (IntentForResult next; (next = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            started = next;
        }
        shadowOf(main).receiveResult(started.intent,
                shadowOf(ref).getResultCode(), shadowOf(ref).getResultIntent());
        idle();
    }

    /** Waits for the table's worker to bring the given number of rows. */
    public static void assertRows(Activity a, int n) {
        long end = System.currentTimeMillis() + 10_000;
        while (table(a).getCursor().getCount() != n && System.currentTimeMillis() < end) {
            idle();
        }
        assertEquals(n, table(a).getCursor().getCount());
    }

    public static TableTreeLayout table(Activity a) {
        return a.findViewById(R.id.table_view);
    }

    public static int position(Activity a, String name) {
        idle();
        Cursor c = table(a).getCursor();
        for (int i = 0; c.moveToPosition(i); i++) {
            if (name.equals(c.getString(c.getColumnIndexOrThrow("name")))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps a row where the user would: on its first cell (the row drawn, as on the screen). */
    public static void tapRow(Activity a, String name) {
        View row = rowView(a, name);
        TableTreeChildrenView list = table(a).getChildrenView();
        int pos = position(a, name);
        row.draw(new Canvas(Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 5, at[1] + row.getHeight() / 2f, 0));
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        idle();
    }

    public static void setting(String settings, String key, boolean on) {
        BooleanListSettingsBase s = LiteErp.getSettings(settings);
        s.getSettingsScope().get(key).setBoolStatus(on);
        s.save();
    }

    public static SQLiteDatabase db() {
        return LiteErpOrmHelper.getInstance().getWritableDatabase();
    }

    public static TableTreeChildrenView.ItemTag tag(Activity a, String name) {
        return (TableTreeChildrenView.ItemTag) rowView(a, name).getTag();
    }

    /** The row as laid out on the screen (waits for the list to lay out its new rows). */
    public static View rowView(Activity a, String name) {
        int pos = position(a, name);
        TableTreeChildrenView list = table(a).getChildrenView();
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            list.requestLayout();
            idle();
            View row = list.getChildAt(pos - list.getFirstVisiblePosition());
            if (row != null && row.getTag() instanceof TableTreeChildrenView.ItemTag
                    && ((TableTreeChildrenView.ItemTag) row.getTag()).id == list.getAdapter().getItemId(pos)) {
                return row;
            }
        }
        throw new AssertionError("row not on screen: " + name);
    }

    public static AdapterView.AdapterContextMenuInfo rowInfo(Activity a, String name) {
        View row = rowView(a, name);
        int pos = position(a, name);
        TableTreeChildrenView list = table(a).getChildrenView();
        return new AdapterView.AdapterContextMenuInfo(row, pos,
                list.getAdapter().getItemId(pos));
    }

    /** The long-press menu of a row, as the screen builds it. */
    public static ContextMenu rowMenu(Activity a, String name) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        a.onCreateContextMenu(menu, table(a).getChildrenView(), rowInfo(a, name));
        return menu;
    }

    public static void rowAction(Activity a, String name, int itemId) {
        AdapterView.AdapterContextMenuInfo info = rowInfo(a, name);
        a.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    public static void idle() {
        JournalsTest.idle();
    }
}
