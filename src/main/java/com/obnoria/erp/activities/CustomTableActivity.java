/*
 * Shows the rows of the SQLite table named by the activity's metadata in a TableTreeLayout, as a
 * tree when the table has code, parent and group columns, and as a flat list otherwise.
 * onInitViews binds the layout to that table and applies restored table state, while
 * onDestroyViews saves the state before finishing the layout. The options menu offers column
 * settings, filtering and a hierarchy toggle whose checked state and icon follow the layout.
 * Whether the table is hierarchical is worked out once and cached.
 */
package com.obnoria.erp.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.Arrays;
import java.util.List;

public class CustomTableActivity extends MetadataBaseActivity implements MetadataWithTableViewActivity {

    public static final String COLOR_COLUMN_NAME = "color";
    /**
     * Null until isHierarchical() first runs, after which the cached answer is reused for the rest
     * of the activity's life.
     */
    private Boolean isHierarchical;

    @Override
    public int getTableViewId() {
        return R.id.table_view;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        String tableName = getMetadata().getName();

        // With no such table, the layout is never given a source or initialised.
        if (!SQLiteHelper.isTableExist(tableName)) {
            return;
        }

        TableTreeLayout ttl = findViewById(R.id.table_view);

        setTableViewStyle();
        ttl.setColumnSettingsParams(this, getLayoutId());

        // Tree mode starts from ReferenceModel.topParentCode as its root, while flat mode selects
        // every row.
        if (isHierarchical()) {
            ttl.setSqlTable(tableName, ReferenceModel.topParentCode);
        }
        else {
            String sql = "SELECT * FROM " + tableName;
            ttl.setSql(tableName, sql);
        }

        // The source must be set before init, because init applies the restored state to it.
        ttl.init(getRestoredState(savedInstanceState, ttl).getTableState());
        ttl.setColorColumn(COLOR_COLUMN_NAME);
    }

    @Override
    protected void onDestroyViews() {
        TableTreeLayout ttl = findViewById(R.id.table_view);
        if (ttl != null) {
            // State is saved before finish() so it is captured while the layout still holds it.
            saveState(ttl, null);
            ttl.finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (isHierarchical()) {
            MenuItem item = menu.findItem(R.id.hierarchy);
            if (item != null) {
                item.setVisible(true);

                TableTreeLayout ttl = findViewById(R.id.table_view);
                // Checked means the tree is shown, matching the layout's current hierarchy mode.
                item.setChecked(!ttl.isHierarchyOff());

                setHierarchyIcon(item);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        TableTreeLayout ttl = findViewById(R.id.table_view);

        // When the layout is not valid, every item goes to the base class.
        if (ttl.isValid()) {
            if (i == R.id.settings) {
                ttl.showColumnSettings(null);
            } else if (i == R.id.filter) {
                ttl.showFilterDialog();
            } else if (i == R.id.hierarchy) {
                ttl.switchHierarchy();

                // The check mark is flipped here rather than read back from the layout, so it must
                // stay in step with switchHierarchy().
                item.setChecked(!item.isChecked());
                setHierarchyIcon(item);
            } else {
                return super.onOptionsItemSelected(item);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setHierarchyIcon(MenuItem item) {
        // A checked item (tree shown) gets the list icon, so the icon shows the mode a tap
        // switches to.
        if (item.isChecked()) {
            item.setIcon(StyleHelper.getDrawableByAttr(R.attr.ic_menu_list));
        }
        else {
            item.setIcon(StyleHelper.getDrawableByAttr(R.attr.ic_menu_hierarchy));
        }
    }

    private boolean isHierarchical() {
        if (isHierarchical == null) {
            String tableName = getMetadata().getName();
            String[] columnNames = SQLiteHelper.getColumnNames(tableName);

            List<String> columnList = Arrays.asList(columnNames);

            if (!SQLiteHelper.isTableExist(tableName)) {
                isHierarchical = false;
            }

            // All three columns are required; for example, a table with code and parent but no
            // group column is shown flat.
            isHierarchical = columnList.contains("code")
                    && columnList.contains("parent")
                    && columnList.contains("group");
        }

        return isHierarchical;
    }
}
