package com.obnoria.erp.configuration.preselling.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.obnoria.erp.activities.MetadataBaseActivity;
import com.obnoria.erp.activities.ReferenceActivity;
import com.obnoria.erp.configuration.preselling.configuration.MyMetadata;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceState;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.MetadataHelper;
import com.obnoria.erp.models.MetadataWithTableState;
import com.obnoria.erp.models.ReferenceModel;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

/**
 * The products reference ("products") as a table. It keeps its state under "productsstate" as a
 * ProductsReferenceState of view type 0, which the main menu reads to reopen the table; the gallery
 * item opens the same products as pictures (ProductsGalleryReference).
 */
public class ProductsTableReference extends ReferenceActivity implements ProductsReference {
    private static final int VIEW_TYPE_TILES = 1;
    private static final String EXTRA_VIEW_TYPE = "view_type";

    @Override
    public ProductsReferenceModel getModel() {
        return (ProductsReferenceModel) super.getModel();
    }

    /**
     * The reference name, shared with the gallery twin, so that both keep one state.
     */
    @Override
    public String getUniqueIdentifier() {
        return getMetadata().getName();
    }

    @Override
    public MetadataWithTableState getStateToSave(TableTreeLayout tableView) {
        ProductsReferenceState state = ProductsReferenceModel.convertState(super.getStateToSave(tableView));
        state.setViewType(ProductsMultiselectTableReference.VIEW_TYPE_TABLE);
        return state;
    }

    /**
     * The model's query, which holds the on-balance condition.
     */
    @Override
    protected void setTableViewSql() {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(com.obnoria.erp.liteerp.R.id.table_view);
        String sqlTemplate = getModel().getSqlTemplateForTable();
        tableTreeLayout.setSqlTemplate(getModel().getDaoModel().getDaoClass(), sqlTemplate,
                ReferenceModel.topParentCode, getModel().getSqLTemplateWithoutHierarchy(sqlTemplate));
    }

    @Override
    protected ReferenceImageSettings getReferenceImageSettings() {
        return LiteErp.getSettings("PRODUCT_IMAGES_SETTINGS");
    }

    @Override
    protected void onMenuCreated(Menu menu) {
        ProductsTableMenu.showOnBalance(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ProductsTableMenu.onItemSelected(this, item, this::setTableViewSql, this::switchToGallery)
                || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the state, so that the gallery starts at the same group, opens the gallery as tiles
     * and closes the table.
     */
    private void switchToGallery() {
        TableTreeLayout tableTreeLayout = (TableTreeLayout) findViewById(com.obnoria.erp.liteerp.R.id.table_view);
        saveState(tableTreeLayout, null);
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_VIEW_TYPE, VIEW_TYPE_TILES);
        MetadataBaseActivity.startActivity(MetadataHelper.getReference(
                MyMetadata.getProductsReferenceSibling(getMetadata().getName())), this, extras);
        finish();
    }
}
