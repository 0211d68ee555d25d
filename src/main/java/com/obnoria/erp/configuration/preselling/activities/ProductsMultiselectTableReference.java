package com.obnoria.erp.configuration.preselling.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;

import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.activities.MultiSelectTableReference;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceState;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.models.MetadataWithTableState;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Table form of a document's products picker (mode 2). Rows are products joined with the
 * document's lines; subclasses change counts and refresh the row. Its state is saved as a
 * ProductsReferenceState of view type 0 (table), shared with the gallery twin.
 */
public abstract class ProductsMultiselectTableReference extends MultiSelectTableReference
        implements ProductsMultiSelectReference, ProductsReference {

    /**
     * View type of this form in ProductsReferenceState; the gallery twin uses 1 (tiles) and 2.
     */
    public static final int VIEW_TYPE_TABLE = 0;
    private static final int VIEW_TYPE_TILES = 1;

    /**
     * Document line ids of rows just written, by product id. A freshly added line is not in the
     * row's cursor until the row is re-read, so the id is kept here while the row is refreshed.
     */
    private final Map<Long, Long> documentIdCache = new HashMap<>();

    @Override
    public ProductsReferenceModel getModel() {
        return (ProductsReferenceModel) super.getModel();
    }

    /**
     * The document line id of a product: the cached one if the row was just written, else the
     * joined "&lt;doc table&gt;__id" column; 0 when the document has no line for it yet.
     */
    protected long getDocumentProductId(long productId, Cursor cursor) {
        Long cached = documentIdCache.get(productId);
        if (cached != null) {
            return cached;
        }
        int index = cursor.getColumnIndex(ReferenceModel.getAsJoinFieldName(getExtraDocTableName(), "_id"));
        if (index < 0 || cursor.isNull(index)) {
            return 0;
        }
        return cursor.getLong(index);
    }

    protected void putDocumentIdToCache(long productId, long documentProductId) {
        documentIdCache.put(productId, documentProductId);
    }

    protected void clearDocumentIdCache() {
        documentIdCache.clear();
    }

    @Override
    public MetadataWithTableState getStateToSave(TableTreeLayout tableView) {
        ProductsReferenceState state = new ProductsReferenceState();
        state.setTableState(tableView.getState());
        state.setViewType(VIEW_TYPE_TABLE);
        return state;
    }

    @Override
    protected void onMenuCreated(Menu menu) {
        super.onMenuCreated(menu);
        ProductsTableMenu.showOnBalance(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ProductsTableMenu.onItemSelected(this, item, this::setTableViewSql, this::switchToGallery)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the gallery twin on the same document (the same extras, mode included) in tiles form
     * and closes this screen; the state is saved first so the gallery starts at the same group,
     * and the caller's result request passes to the gallery.
     */
    protected void switchToGallery() {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(com.obnoria.erp.liteerp.R.id.table_view);
        saveState(tableTreeLayout, null);
        Reference gallery = MetadataHelper.getReference(
                MyMetadata.getProductsReferenceSibling(getMetadata().getName()));
        Intent intent = new Intent(this, gallery.getActivityClass());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.putExtra(MetadataBaseActivity.EXTRA_METADATA_NAME, gallery.getName());
        intent.putExtra(MetadataBaseActivity.EXTRA_METADATA_TYPE, gallery.getType().ordinal());
        intent.putExtra("view_type", VIEW_TYPE_TILES);
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();
    }
}
