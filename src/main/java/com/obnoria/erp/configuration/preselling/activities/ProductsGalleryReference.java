/*
 * Shows the products reference as a tile grid or a swipeable full-screen gallery, both fed by one
 * cursor adapter built from a raw SQL query on ref_products. Each change of folder, hierarchy
 * mode, on-balance flag or fast-filter text rebuilds the query in initAdapter. That method applies
 * filters and then sorting, binds a new adapter to the visible view and closes the old cursor.
 * Folder navigation keeps a breadcrumb list whose items mirror the views after the fixed "all"
 * view in the breadcrumbs layout. The current folder, breadcrumb codes, hierarchy flag,
 * fast-filter state and view type are saved to the session and the instance bundle, and are
 * restored in onInitViews before the first query.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.obnoria.erp.R;
import com.obnoria.erp.activities.GalleryReferenceActivity;
import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceState;
import com.obnoria.erp.configuration.preselling.settings.PreSellingReferencesSettings;
import com.obnoria.erp.data.ColumnSettings;
import com.obnoria.erp.dialogs.ReferenceDetailDialog;
import com.obnoria.erp.dialogs.ReferenceImageDialog;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.helpers.ReferenceHelper;
import com.obnoria.erp.helpers.SQLiteHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.settings.ReferencesSettings;
import com.obnoria.erp.widgets.tabletree.FastFilterPanel;
import com.obnoria.erp.widgets.tabletree.FastFilterSettingsDialog;
import com.obnoria.erp.widgets.tabletree.TableState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductsGalleryReference extends GalleryReferenceActivity
          implements ProductsReference {
   /**
    * Breadcrumb entry: the folder code that becomes the query parameter when returning to this
    * level, and the name shown in the trail.
    */
   private static class BreadcrumbItem {
      private final String code;

      private final String name;

      private BreadcrumbItem(String code, String name) {
         this.code = code;
         this.name = name;
      }

      public String getCode() {
         return code;
      }

      public String getName() {
         return name;
      }
   }

   private static final Logger LOGGER = LoggerFactory
        .getLogger(ProductsGalleryReference.class);

   /**
    * Current adapter; each initAdapter call replaces it rather than changing it, and closes the
    * previous adapter's cursor.
    */
   private ProductReferenceAdapter adapter;

   /**
    * Folder whose children are listed while the hierarchy is on; it is bound as the single query
    * argument and starts at the top parent code.
    */
   private String parentCode;

   /**
    * Folders entered from the top, outermost first; item i sits at child index i + 1 of the
    * breadcrumbs layout, after the "all" view.
    */
   private List<BreadcrumbItem> breadcrumbs;

   private boolean hierarchyEnabled;

   /**
    * Lower-cased fast-filter text with a trailing asterisk, or null when no fast filter applies.
    */
   private String ftsFilter;

   // 1 - tiles, 2 - gallery
   private int viewType;

   /**
    * Tile image size in dp, converted to pixels for the tile adapter; the gallery uses the display
    * size instead.
    */
   private static final int TILE_IMAGE_WIDTH = 120;

   private static final int TILE_IMAGE_HEIGHT = 130;

   /**
    * Pager adapter with one page per adapter row; each page fragment receives only its position,
    * and the page count follows the adapter's current cursor.
    */
   private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {

      final ProductReferenceAdapter adapter;

      public ScreenSlidePagerAdapter(FragmentActivity fa,
         ProductReferenceAdapter adapter) {
         super(fa);
         this.adapter = adapter;
      }

      @Override
      public Fragment createFragment(int position) {
         return ProductGallerySlidePageFragment.newInstance(position);
      }

      @Override
      public int getItemCount() {
         return adapter.getCount();
      }
   }

   /**
    * Defaults are the top-level folder, tile view and hierarchy on, until saved state or the
    * intent's view_type change them.
    */
   public ProductsGalleryReference() {
      this.parentCode = ReferenceModel.topParentCode;
      viewType = 1;
      hierarchyEnabled = true;
   }

   @Override
   protected void onCreateFromMetadata(Bundle savedInstanceState) {
      super.onCreateFromMetadata(savedInstanceState);
      // Starts empty, meaning no folder has been entered yet.
      breadcrumbs = new ArrayList<>();
   }

   @Override
   public String getUniqueIdentifier() {
      // Also prefixes the session key that holds the saved state, giving "productsstate".
      return "products";
   }



   @Override
   protected void onInitViews(Bundle savedInstanceState) {
      super.onInitViews(savedInstanceState);

      ViewGroup breadcrumbsLayout = findViewById(R.id.breadcrumbs);
      View all = breadcrumbsLayout.findViewById(R.id.breadcrumb_all);
      all.setOnClickListener(__ -> levelTop());

      // Saved state is restored before the intent is read, so a view_type extra overrides the
      // saved view type; the adapter is built only afterwards, so the first query uses the
      // restored folder and filter.
      ProductsReferenceState state = getSavedState(savedInstanceState);
      if(state != null) {
         restoreState(state);
      }

      Bundle extras = getIntent().getExtras();
      if (extras != null) {
         if (extras.get("view_type") != null) {
            viewType = extras.getInt("view_type");
         }
      }
      initAdapter();
      setViewTypeVisibility(viewType);
      setBreadcrumbsVisibility();
      initFastFilter();
   }

   @Override
   protected void onDestroyViews() {
      // Saving only to the session keeps the folder and filter for the next time this screen
      // opens.
      saveState(null);
      super.onDestroyViews();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      saveState(outState);
      super.onSaveInstanceState(outState);
   }

   private void saveState(Bundle outState) {
      ProductsReferenceState state = getState();
      // The session copy outlives the activity, while the bundle copy serves a recreated instance.
      LiteErp.getSession().putSerializable(getUniqueIdentifier() + "state", state);

      if(outState != null) {
         outState.putSerializable("state", state);
      }
   }

   /**
    * Prefers the bundle of a recreated activity and falls back to the session copy, which may be
    * null on a first launch.
    */
   private ProductsReferenceState getSavedState(Bundle savedInstanceState) {
      if(savedInstanceState != null) {
         ProductsReferenceState state = (ProductsReferenceState)savedInstanceState.getSerializable("state");
         if(state != null)
            return state;
      }

      ProductsReferenceState value = (ProductsReferenceState)
         LiteErp.getSession().getSerializable(getUniqueIdentifier() + "state");
      return value;
   }

   /**
    * Only switches which of the grid and the pager is visible; callers rebind the adapter
    * themselves.
    */
   private void setViewTypeVisibility(int viewType) {
      this.viewType = viewType;
      if(viewType == 1) {
         findViewById(R.id.tiles).setVisibility(View.VISIBLE);
         findViewById(R.id.pager).setVisibility(View.GONE);
      } else {
         findViewById(R.id.tiles).setVisibility(View.GONE);
         findViewById(R.id.pager).setVisibility(View.VISIBLE);
      }
   }

   @Override
   public ProductsReferenceModel getModel() {
      return (ProductsReferenceModel) super.getModel();
   }



   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      MenuItem hierarchyItem = menu.findItem(R.id.hierarchy);
      if (hierarchyItem != null) {
         hierarchyItem.setChecked(hierarchyEnabled);
         setHierarchyIcon(hierarchyItem);
      }
      menu.findItem(R.id.on_balance).setChecked(ProductsReferenceModel.isOnBalanceEnabled());

      // Only the option for the other view mode is shown, so tiles offer gallery and gallery
      // offers tiles.
      if(viewType == 1) {
            menu.findItem(R.id.tiles).setVisible(false);
            menu.findItem(R.id.gallery).setVisible(true);
      } else if(viewType == 2) {
         menu.findItem(R.id.tiles).setVisible(true);
         menu.findItem(R.id.gallery).setVisible(false);
      }

      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.hierarchy) {
         // The menu item's checked state is flipped here, and switchHierarchy flips the field in
         // step with it.
         boolean hierarchyChecked = !item.isChecked();
         item.setChecked(hierarchyChecked);
         switchHierarchy();
         setHierarchyIcon(item);
      } else if (id == R.id.on_balance) {
         boolean onBalanceEnabled = !item.isChecked();
         item.setChecked(onBalanceEnabled);
         // The on-balance flag is held statically by the model; rebuilding the adapter requeries
         // with the new value.
         ProductsReferenceModel.setOnBalance(onBalanceEnabled);
         initAdapter();
      } else if (id == R.id.table) {
         // Saving first lets this screen reopen at the same folder and filter.
         saveState(null);

         // The table takes over the caller's result request, so a document sees its lines when the table closes.
         com.obnoria.erp.metadata.Reference sibling = MetadataHelper.getReference(
                  MyMetadata.getProductsReferenceSibling(getMetadata().getName()));
         startActivity(new android.content.Intent(this, sibling.getActivityClass()).putExtras(getIntent())
                  .putExtra(EXTRA_METADATA_NAME, sibling.getName()).putExtra(EXTRA_METADATA_TYPE, sibling.getType().ordinal())
                  .addFlags(android.content.Intent.FLAG_ACTIVITY_FORWARD_RESULT));
         finish();
      } else if(id == R.id.tiles) {
         // invalidateOptionsMenu reruns onCreateOptionsMenu, so the tiles and gallery items swap
         // visibility.
         setViewTypeVisibility(1);
         bindAdapterToViewType();
         invalidateOptionsMenu();
     } else if(id == R.id.gallery) {
         setViewTypeVisibility(2);
         bindAdapterToViewType();
         invalidateOptionsMenu();
      } else if (id == R.id.ok) {
         finish();
      } else if (id == R.id.fast_filter) {
         toggleFastFilter();
      } else if (id == com.obnoria.erp.liteerp.R.id.fast_filter_settings) {
         showFastFilterSettings();
      } else {
         return super.onOptionsItemSelected(item);
      }
      return true;
   }

   /**
    * A checked hierarchy item shows the list icon, and an unchecked one shows the hierarchy icon.
    */
   private void setHierarchyIcon(MenuItem hierarchyItem) {
      if (hierarchyItem.isChecked()) {
         hierarchyItem
               .setIcon(StyleHelper.getDrawableByAttr(com.obnoria.erp.liteerp.R.attr.ic_menu_list));
      } else {
         hierarchyItem.setIcon(
            StyleHelper.getDrawableByAttr(com.obnoria.erp.liteerp.R.attr.ic_menu_hierarchy));
      }
   }

   @Override
   public void onBackPressed() {
      ReferencesSettings settings = (ReferencesSettings) LiteErp
            .getSettings("REFERENCE_SETTINGS");
      // With back-goes-up enabled, back climbs one folder: breadcrumbs [A, B, C] (size 3) go to
      // index 1, which is B; a single breadcrumb goes to the top; at the top, back behaves as
      // usual.
      if (settings != null && settings.isBackHierarchyUp()) {
         int size = breadcrumbs.size();
         if (size > 1) {
            levelUp(breadcrumbs.size() - 2);
            return;
         }
         if (size == 1) {
            levelTop();
            return;
         }
      }
      super.onBackPressed();
   }

   private void switchHierarchy() {
      hierarchyEnabled = !hierarchyEnabled;
      // Requeries first, then shows or hides the breadcrumb trail to match the new mode.
      initAdapter();
      setBreadcrumbsVisibility();
   }

   private void setBreadcrumbsVisibility() {
      if (hierarchyEnabled) {
         findViewById(R.id.breadcrumbs).setVisibility(View.VISIBLE);
      } else {
         findViewById(R.id.breadcrumbs).setVisibility(View.GONE);
      }
   }

   public void toggleFastFilter() {
      final ViewGroup panel = findViewById(com.obnoria.erp.liteerp.R.id.fast_filter_panel);
      boolean visible;
      // Hiding the panel drops the filter, and showing it reapplies whatever text the field still
      // holds.
      if (panel.getVisibility() == View.VISIBLE) {
         visible = false;
         updateTableByFtsFilter(null);
      } else {
         visible = true;
         final EditText editText2 = panel.findViewById(com.obnoria.erp.liteerp.R.id.text);
         updateTableByFtsFilter(editText2.getText().toString());
      }
      panel.setVisibility(visible ? View.VISIBLE : View.GONE);
   }

   public void showFastFilterSettings() {
      FastFilterSettingsDialog dialog = new FastFilterSettingsDialog();
      // After new field names are chosen, the full-text index is rebuilt and the filter is
      // reapplied only if the panel is showing. A SQLException from setting the fields is rethrown
      // unchecked.
      dialog.setOnUpdateListener(fieldNames -> {
         final FastFilterPanel panel = findViewById(com.obnoria.erp.liteerp.R.id.fast_filter_panel);
         try {
            panel.setFieldNames(fieldNames);
         } catch (SQLException e) {
            throw new IllegalStateException(e);
         }
         panel.createFtsIndex(() -> {
            if (panel.getVisibility() == View.VISIBLE) {
               updateTableByFtsFilter(panel.getText());
            }
         });
      });
      dialog.show(this, "ref_products", R.layout.ref_products);
   }

   private void updateTableByFtsFilter(String filterText) {
      // Null or empty text clears the filter; otherwise "Milk" becomes "milk*". Lower-casing uses
      // the English locale, so the result does not depend on the device language.
      if (TextUtils.isEmpty(filterText)) {
         ftsFilter = null;
      } else {
         ftsFilter = filterText.toLowerCase(Locale.ENGLISH) + "*";
      }
      initAdapter();
   }

   public ProductReferenceAdapter getAdapter() {
      return adapter;
   }

   /**
    * Builds the SQL from the model template, adds filters and then sorting, runs it and wraps the
    * cursor in a new adapter.
    */
   protected void initAdapter() {
      final LiteErpOrmHelper helper = LiteErpOrmHelper.getInstance();
      final SQLiteDatabase database = helper.getReadableDatabase();

      final ProductReferenceAdapter oldAdapter = adapter;
      Cursor cursor;
      String sqlTemplate = getSqlTemplate();
      String sql;
      // Flat mode takes the model's template without hierarchy and binds no arguments; hierarchy
      // mode binds parentCode as the one argument.
      if (!hierarchyEnabled) {
         sql = getModel().
            getSqLTemplateWithoutHierarchy(sqlTemplate);
         sql = addFilterToSql(sql);
         sql = addSorting(sql);
         cursor = database.rawQuery(sql, new String[0]);
      } else {
         sql = addFilterToSql(sqlTemplate);
         sql = addSorting(sql);
         cursor = database.rawQuery(sql, new String[] { parentCode });
      }
      // Tiles get fixed 120 by 130 dp images, while the gallery gets the full display width and
      // height.
      if(viewType == 1) {
         adapter = new ProductReferenceAdapter(
            this, cursor, sql, Utils.dpToPx(TILE_IMAGE_WIDTH),
            Utils.dpToPx(TILE_IMAGE_HEIGHT));
      } else {
         WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
         Display display = wm.getDefaultDisplay();
         adapter = new ProductReferenceAdapter(
            this, cursor, sql, display.getWidth(), display.getHeight());
      }
      // The old cursor is closed only after the new adapter is bound, so the grid or pager never
      // reads from a closed cursor.
      bindAdapterToViewType();
      if (oldAdapter != null && oldAdapter.getCursor() != null) {
         oldAdapter.getCursor().close();
      }
   }


   /**
    * Sort column and direction come from the reference settings. A column missing from
    * ref_products falls back to _id with direction 1, which is passed on as ascending.
    */
   private String addSorting(String sql) {
      final PreSellingReferencesSettings settings = (PreSellingReferencesSettings) LiteErp.getSettings("REFERENCE_SETTINGS");
      String sortColumnName = settings.getGallerySortingColumn();
      int direction = settings.getGallerySortingDirection();
      final String tableName = "ref_products";
      if (!SQLiteHelper.hasColumn(tableName, sortColumnName)) {
         sortColumnName = "_id";
         direction = 1;
      }
      ColumnSettings columnSettings = null;
      if (sortColumnName != null) {
         columnSettings = ColumnSettingsModel
               .getColumnSettings(tableName, sortColumnName);
      }

      return ReferenceHelper.addSorting(sql, tableName, sortColumnName,
            direction == 1, hierarchyEnabled, columnSettings);
   }

   /**
    * Passes the hierarchy flag and the fast-filter value; the two other filter arguments are null
    * here.
    */
   private String addFilterToSql(String sql) {
      return SQLiteHelper.addFiltersToSql(sql, "ref_products", hierarchyEnabled,
            null, null, ftsFilter);
   }

   private void initFastFilter() {
      final FastFilterPanel fastFilterPanel = findViewById(com.obnoria.erp.liteerp.R.id.fast_filter_panel);
      fastFilterPanel.setTableName("ref_products");
      fastFilterPanel.setListener(new FastFilterPanel.Listener() {
         @Override
         public void onTextChanged(CharSequence s) {
            final String tableName = "ref_products";
            // When the full-text index is missing or out of date, it is built first and the filter
            // runs in its completion callback.
            if (!SQLiteHelper.isFtsTableCreatedAndActual(tableName)) {
               fastFilterPanel.createFtsIndex(() -> updateTableByFtsFilter(s.toString()));
            } else {
               updateTableByFtsFilter(s.toString());
            }
         }

         @Override
         public void onClearButtonClicked() {
         }
      });
   }

   void bindAdapterToViewType() {
      if(viewType == 1) {
         final GridView tiles = findViewById(R.id.tiles);
         // Refreshes one tile after its row changes. Only visible positions are scanned, and the
         // child index is the position minus the first visible one: first 10 and position 12 give
         // child 2. getView then rebinds that child in place.
         adapter.setUpdateItemListener((itemId) -> {
            int first = tiles.getFirstVisiblePosition();
            int last = tiles.getLastVisiblePosition();
            for (int position = first; position <= last; position++) {
               long currId = adapter.getItemId(position);
               if (currId == itemId) {
                  final View child = tiles.getChildAt(position - first);
                  View view = tiles.getAdapter().getView(position, child, tiles);
                  view.invalidate();
                  break;
               }
            }
         });

         tiles.setAdapter(adapter);
      } else {
         final ViewPager2 pager = findViewById(R.id.pager);
         // A new pager adapter is created on each bind, so the page count follows the new cursor.
         pager.setAdapter(new ScreenSlidePagerAdapter(this, adapter));

         // Finds the page whose tag matches the item id, moves the shared cursor to the tag's
         // position and rebinds that page; nothing happens when no such page is attached.
         adapter.setUpdateItemListener((itemId) -> {
            View view = pager.findViewWithTag(
               new ProductReferenceAdapter.ItemTag(itemId));
            if (view == null) {
               return;
            }
            ProductReferenceAdapter.ItemTag tag = (ProductReferenceAdapter.ItemTag)view.getTag();
            Cursor cursor = getAdapter().getCursor();
            cursor.moveToPosition(tag.position);
            getAdapter().bindView(view, this, cursor);
         });
      }
   }

   /**
    * Subclass hooks: these two return -1, and the two click handlers below do nothing here.
    */
   protected int getDocumentPriceFieldIndex(final Cursor cursor) {
      return -1;
   }


   protected int getCountFieldIndex(final Cursor cursor) {
      return -1;
   }

   /**
    * The hierarchical query template; initAdapter derives the flat template from it.
    */
   protected String getSqlTemplate() {
      return getModel().getSqlTemplateForTable();
   }

   protected void onCountClick(final Cursor cursor, int position) {
   }

   protected void onRestClick(final Cursor cursor, int position) {
   }

   /**
    * Descends into a folder: it becomes the query parameter and gets a breadcrumb at the end of
    * the trail.
    */
   void levelDown(String currentCode, String currentName) {
      parentCode = currentCode;
      addToBreadcrumb(currentCode, currentName);
      initAdapter();
   }

   /**
    * Finds the clicked breadcrumb by its code and trims the trail back to it.
    */
   private void levelUp(String breadcrumCode) {
      int index = -1;
      for (int i = 0; i < breadcrumbs.size(); i++) {
         BreadcrumbItem bi = breadcrumbs.get(i);
         if (bi.code.equals(breadcrumCode)) {
            index = i;
            break;
         }
      }
      levelUp(index);
   }

   /**
    * Keeps breadcrumbs 0..index and removes the views after them. With [A, B, C] and index 0, two
    * views are removed starting at child 2, leaving [A] with parentCode A. Choosing the last
    * breadcrumb changes nothing.
    */
   private void levelUp(int index) {
      String toCode =  breadcrumbs.get(index).code;
      if (index == -1) {
         LOGGER.error("Breadcrumb with code {} is not found", toCode);
         return;
      }

      if (breadcrumbs.size() == index + 1) {
         return;
      }
      ViewGroup breadcrumbsLayout = findViewById(R.id.breadcrumbs);
      breadcrumbsLayout.removeViews(index + 2,
            breadcrumbs.size() - index - 1);
      breadcrumbs = breadcrumbs.subList(0, index + 1);
      parentCode = toCode;
      initAdapter();
   }

   /**
    * Removes every breadcrumb view after the fixed "all" view at child 0, returns to the top
    * parent code and requeries; with no breadcrumbs, nothing changes.
    */
   private void levelTop() {
      if (breadcrumbs.size() == 0) {
         return;
      }
      ViewGroup breadcrumbsLayout = findViewById(R.id.breadcrumbs);
      breadcrumbsLayout.removeViews(1, breadcrumbs.size());
      breadcrumbs = new ArrayList<>();
      parentCode = ReferenceModel.topParentCode;
      initAdapter();
   }

   private void addToBreadcrumb(String currentCode, String currentName) {
      breadcrumbs.add(new BreadcrumbItem(currentCode, currentName));
      ViewGroup breadcrumbsLayout = findViewById(R.id.breadcrumbs);
      LayoutInflater inflater = LayoutInflater.from(this);
      View item = inflater.inflate(com.obnoria.erp.liteerp.R.layout.breadcrumb_item, null, false);
      TextView text = item.findViewById(com.obnoria.erp.liteerp.R.id.text);
      text.setText(currentName);
      // The code is kept in the view's tag, so the click handler can find the breadcrumb it
      // belongs to.
      text.setTag(currentCode);
      text.setOnClickListener(v -> levelUp((String) v.getTag()));
      breadcrumbsLayout.addView(item);
      final HorizontalScrollView scrollView = findViewById(R.id.breadcrumbs_scroll);
      // Delayed so the scroll runs after the new item is laid out, keeping the newest breadcrumb
      // in view.
      scrollView.postDelayed(
         () -> scrollView.fullScroll(View.FOCUS_RIGHT), 100);
   }

   /**
    * Extra field names handed to the details dialog; the list is empty here.
    */
   public ArrayList<String> getExtraFields() {
      final ArrayList<String> result = new ArrayList<String>();
      return result;
   }

   protected void onItemClick(ProductReferenceAdapter.ItemTag itemTag, int position) {
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view,
                                   ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      final MenuInflater inflater = getMenuInflater();
      // Each menu item carries the long-pressed view as its action view, so onContextItemSelected
      // can read that view's ItemTag.
      inflater.inflate(getMetadata().getLayout().getTableViewMenuId(), menu);
      for (int i = 0; i < menu.size(); i += 1) {
         menu.getItem(i).setActionView(view);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      View view = item.getActionView();
      if (view == null) {
         return false;
      }
      final ProductReferenceAdapter.ItemTag itemTag = (ProductReferenceAdapter.ItemTag) view.getTag();
      if (itemTag == null) {
         return false;
      }

      Cursor cursor = adapter.getCursor();
      // The dialogs read the current row, so the shared cursor is first moved to the tapped item.
      cursor.moveToPosition(itemTag.position);

      if (item.getItemId() == R.id.details) {
         showProductDetails(cursor);
      } else if (item.getItemId() == R.id.image) {
         showProductImage(cursor);
      }
      return true;
   }

   private void showProductDetails(final Cursor cursor) {
      final ReferenceDetailDialog dialog = new ReferenceDetailDialog(this);
      dialog.appendBadFields(getExtraFields());
      dialog.show(cursor, new ColumnSettingsModel()
               .getSettings(R.layout.ref_products, "ref_products"));
   }

   private void showProductImage(final Cursor cursor) {
      final ReferenceImageSettings settings = (ReferenceImageSettings)LiteErp.getConfiguration()
         .getSettingsManager().getSettingsInstance("PRODUCT_IMAGES_SETTINGS");
      final ReferenceImageDialog dialog = new ReferenceImageDialog(this, settings);
      dialog.show(cursor);
   }

   /**
    * Breadcrumbs are stored by code only, and their names are looked up again on restore. The
    * ordinary filter and the sort column are always saved empty, with ascending direction.
    */
   public ProductsReferenceState getState() {
      ProductsReferenceState state = new ProductsReferenceState();

      TableState tableState = state.getTableState();
      tableState.currentParent = this.parentCode;
      List<String> bcodes = new ArrayList<>();
      for(BreadcrumbItem bitem : breadcrumbs) {
         bcodes.add(bitem.getCode());
      }
      tableState.parentCodes = bcodes;
      tableState.hierarchyOff = !this.hierarchyEnabled;

      tableState.filterData = null;
      tableState.isFilterOn = false;

      ViewGroup panel = findViewById(com.obnoria.erp.liteerp.R.id.fast_filter_panel);
      tableState.fts.isPanelVisible = panel.getVisibility() == View.VISIBLE;
      tableState.fts.value = this.ftsFilter;
      EditText editText = panel.findViewById(com.obnoria.erp.liteerp.R.id.text);
      tableState.fts.presentation = editText.getText().toString();

      tableState.sortColumn = null;
      tableState.ascSortDirection = true;
      state.setViewType(this.viewType);
      return state;
   }

   private void setDefaultState() {
      this.parentCode = ReferenceModel.topParentCode;
      this.hierarchyEnabled = true;
      breadcrumbs = new ArrayList<>();
   }

   private void restoreState(ProductsReferenceState state) {
      // Starts from the defaults, so anything not restored below keeps them.
      setDefaultState();
      TableState tableState = state.getTableState();
      if (tableState.currentParent != null) {
         // A saved folder that is no longer a group in ref_products discards the whole saved
         // state, fast filter and view type included.
         if (!ReferenceModel.topParentCode.equals(tableState.currentParent)) {
            boolean g = ReferenceHelper.isGroupPresence("ref_products", tableState.currentParent);
            if (!g) {
               setDefaultState();
               return;
            } else {
               this.parentCode = tableState.currentParent;
            }
         }
      }
      this.hierarchyEnabled = !tableState.hierarchyOff;
      if (tableState.parentCodes != null) {
         // Breadcrumb names are re-read by code; if any code no longer resolves, the trail is
         // cleared and the defaults are restored.
         for (String bc : tableState.parentCodes) {
            String name = ReferenceHelper.getNameByCode(ProductTable.class, bc);
            if (name == null) {
               levelTop();
               setDefaultState();
               return;
            }
            addToBreadcrumb(bc, name);
         }
      }

      ViewGroup panel = findViewById(com.obnoria.erp.liteerp.R.id.fast_filter_panel);
      if (tableState.fts.isPanelVisible) {
         panel.setVisibility(View.VISIBLE);
      } else {
         panel.setVisibility(View.GONE);
      }
      // The text and the filter are restored only when a filter value was saved; panel visibility
      // is restored either way.
      if (tableState.fts.value != null) {
         EditText editText = panel.findViewById(com.obnoria.erp.liteerp.R.id.text);
         editText.setText(tableState.fts.presentation);
         ftsFilter = tableState.fts.value;
      }

      this.viewType = state.getViewType();
   }
}
