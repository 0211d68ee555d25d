package com.obnoria.erp.activities;

import static com.obnoria.erp.configuration.preselling.activities.ReferencesTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obnoria.erp.dialogs.FilterTableDialog;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.widgets.tabletree.HeaderView;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TableToolsTest {

    /** Sort by a header, the column settings form, the filter dialog (text field). */
    @Test
    public void tableToolsSortSetColumnsAndFilter() throws Exception {
        Activity main = launch();
        Activity ref = tile(main, "Products");
        TableTreeLayout table = table(ref);
        ref.onOptionsItemSelected(new RoboMenuItem(R.id.hierarchy)); // the flat list of all products
        assertRows(ref, 15);

        HeaderView header = ref.findViewById(R.id.header);
        tapHeader(header, "name");
        assertEquals("Apple juice 1 l", name(ref, 0));
        tapHeader(header, "name"); // again: descending
        assertEquals("Washing powder 3 kg", name(ref, 0));

        ref.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        List<View> edits = views(form.getWindow().getDecorView(), EditText.class);
        idle();
        ((EditText) edits.get(0)).setText("Product");
        ((EditText) edits.get(1)).setText("250");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String column = String.valueOf(((Spinner) form.findViewById(R.id.column)).getSelectedItem());
        assertEquals("Product", table(ref).getColumnSettings().getColumn(column).getDisplayName());
        assertEquals(250, table(ref).getColumnSettings().getColumn(column).getWidth());
        try (Cursor c = db().rawQuery("SELECT display_name FROM column_settings WHERE column_name=?",
                new String[]{column})) {
            assertTrue(c.moveToFirst());
            assertEquals("Product", c.getString(0));
        }

        ref.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        FilterTableDialog filter = (FilterTableDialog) ShadowDialog.getLatestDialog();
        idle();
        Spinner fields = filter.findViewById(R.id.fields);
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            if ("name".equals(((com.obnoria.erp.data.ValueListTable) fields.getAdapter().getItem(i)).getValue())) {
                fields.setSelection(i);
            }
        }
        idle();
        ((TextView) filter.findViewById(R.id.filter_text)).setText("juice");
        filter.findViewById(R.id.btn_ok).performClick();
        assertRows(ref, 3);
    }

    /** The filter dialog with a date field: the debts journal shows only the documents of the picked day. */
    @Test
    public void filterDialogByDate() throws Exception {
        Activity main = launch();
        Activity debts = tile(main, "Debts");
        assertRows(debts, 2);
        java.util.Calendar day = java.util.Calendar.getInstance();
        try (Cursor c = db().rawQuery("SELECT date_time FROM doc_debts WHERE number='D-0002'", null)) {
            assertTrue(c.moveToFirst());
            day.setTimeInMillis(c.getLong(0));
        }
        debts.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        FilterTableDialog filter = (FilterTableDialog) ShadowDialog.getLatestDialog();
        idle();
        Spinner fields = filter.findViewById(R.id.fields);
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            if ("date_time".equals(((com.obnoria.erp.data.ValueListTable) fields.getAdapter().getItem(i)).getValue())) {
                fields.setSelection(i);
            }
        }
        idle();
        android.widget.DatePicker date = filter.findViewById(R.id.filter_date);
        assertEquals(View.VISIBLE, date.getVisibility());
        date.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
        filter.findViewById(R.id.btn_ok).performClick();
        assertRows(debts, 1);
        Cursor rows = table(debts).getCursor();
        rows.moveToFirst();
        assertEquals("D-0002", rows.getString(rows.getColumnIndexOrThrow("number")));

        // left and opened again, the journal keeps the filter; its dialog starts at the filter's
        // day, and OK keeps it
        close(debts);
        debts = tile(main, "Debts");
        assertRows(debts, 1);
        debts.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        filter = (FilterTableDialog) ShadowDialog.getLatestDialog();
        idle();
        date = filter.findViewById(R.id.filter_date);
        assertEquals(day.get(java.util.Calendar.DAY_OF_MONTH) + "." + day.get(java.util.Calendar.MONTH) + "." + day.get(java.util.Calendar.YEAR),
                date.getDayOfMonth() + "." + date.getMonth() + "." + date.getYear());
        filter.findViewById(R.id.btn_ok).performClick();
        assertRows(debts, 1);
    }

    /** Tables listed in files/custom_tables.xml open from their tiles, as a tree or flat. */
    @Test
    public void customTablesOpenFromTheirTiles() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        files.mkdirs();
        Files.writeString(new File(files, "custom_tables.xml").toPath(), "<?xml version=\"1.0\" encoding=\"utf-8\"?><tables>"
                + "<table><name>cust_regions</name><label>Regions</label></table>"
                + "<table><name>cust_prices</name><label>Price list</label></table>"
                + "<table><name>cust_missing</name><label>Missing</label></table></tables>");
        Activity main = launch();
        db().execSQL("CREATE TABLE cust_regions(_id INTEGER PRIMARY KEY, code TEXT, parent TEXT, \"group\" INTEGER, name TEXT, color INTEGER)");
        db().execSQL("INSERT INTO cust_regions(code, parent, \"group\", name, color) VALUES"
                + " ('N', '', 1, 'North', 0), ('N1', 'N', 0, 'Lakeside', 0), ('N2', 'N', 0, 'Hilltop', 0), ('S1', '', 0, 'Harbour', 0)");
        db().execSQL("CREATE TABLE cust_prices(_id INTEGER PRIMARY KEY, name TEXT, price REAL)");
        db().execSQL("INSERT INTO cust_prices(name, price) VALUES ('Tea', 1.5), ('Coffee', 2.5)");

        Activity regions = tile(main, "Regions");
        assertRows(regions, 2);
        tapRow(regions, "North");
        assertRows(regions, 2);
        Activity prices = tile(main, "Price list");
        assertRows(prices, 2);
        // a listed table the office has not sent: the screen opens empty and its menu does nothing
        Activity missing = tile(main, "Missing");
        assertFalse(table(missing).isValid());
        missing.onOptionsItemSelected(new RoboMenuItem(R.id.filter));
    }

    static String name(Activity a, int position) {
        idle();
        Cursor c = table(a).getCursor();
        c.moveToPosition(position);
        return c.getString(c.getColumnIndexOrThrow("name"));
    }

    /** A tap on the header cell of the column, where the user sees it. */
    static void tapHeader(HeaderView header, String column) {
        header.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, header.getWidth()), Math.max(1, header.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        header.getLocationOnScreen(at);
        for (int x = 1; x < header.getWidth(); x += 5) {
            long t = android.os.SystemClock.uptimeMillis();
            android.view.MotionEvent down = android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN,
                    at[0] + x, at[1] + header.getHeight() / 2f, 0);
            header.dispatchTouchEvent(down);
            if (header.getSelection() != null && column.equals(header.getSelection().getTag())) {
                header.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP,
                        at[0] + x, at[1] + header.getHeight() / 2f, 0));
                idle();
                return;
            }
            header.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_CANCEL, 0, 0, 0));
        }
        throw new AssertionError("no header cell " + column);
    }

    static List<View> views(View root, Class<?> cls) {
        List<View> found = new ArrayList<>();
        if (cls.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
            }
        }
        return found;
    }
}
