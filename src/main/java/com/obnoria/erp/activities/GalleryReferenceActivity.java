package com.obnoria.erp.activities;

import android.os.Bundle;

import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.models.ReferenceModel;

/**
 * Base of the reference screens that show records as pictures (tiles or a gallery) instead of a
 * table. Like ReferenceActivity it needs a reference model and a layout, and gives the model the
 * DAO of the reference's table, which the model's SQL templates rely on.
 */
public abstract class GalleryReferenceActivity extends MetadataBaseActivity {

    @Override
    public ReferenceModel getModel() {
        return (ReferenceModel) super.getModel();
    }

    @Override
    public Reference getMetadata() {
        return (Reference) super.getMetadata();
    }

    @Override
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        super.onCreateFromMetadata(savedInstanceState);

        if (getMetadata() == null || getModel() == null) {
            throw new NullPointerException("Reference model and metadata aren't set");
        }

        if (getLayoutId() == 0) {
            throw new NullPointerException("Reference layout isn't set");
        }

        getModel().setDaoModel(new EmptyTableDao(getMetadata().getTableClass()));
    }
}
