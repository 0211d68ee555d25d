package com.obnoria.erp.configuration.preselling.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obnoria.erp.AppStart;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.tabletree.TableTreeChildrenView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ReferencesTest {

    /** Job 1: pick the session customer in the header, clear it; a new order gets that customer. */
    @Test
    public void mainMenuPicksAndClearsTheCustomerAndANewOrderTakesIt() throws Exception {
        Activity main = AppStart.launch();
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

    static Activity tile(Activity main, String text) throws Exception {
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
    static Activity start(Activity from) throws Exception {
        Intent intent = lastStarted(from);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        AppStart.waitUntilCreated(activity);
        idle();
        return activity;
    }

    static Intent lastStarted(Activity a) {
        Intent last = null;
        for (Intent next; (next = shadowOf(a).getNextStartedActivity()) != null; ) {
            last = next;
        }
        assertNotNull("nothing started", last);
        return last;
    }

    /** In the customers reference (select mode) opens the group and taps the customer. */
    static void pickCustomer(Activity main, Activity ref, String group, String customer) throws Exception {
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

    static TableTreeLayout table(Activity a) {
        return a.findViewById(R.id.table_view);
    }

    static int position(Activity a, String name) {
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
    static void tapRow(Activity a, String name) {
        int pos = position(a, name);
        TableTreeChildrenView list = table(a).getChildrenView();
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row not on screen: " + name, row);
        row.draw(new Canvas(Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + 5, at[1] + row.getHeight() / 2f, 0));
        list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
        idle();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
