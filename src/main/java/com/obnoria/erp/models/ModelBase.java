/*
 * Holds the metadata that every model requires, and the constructor rejects null. The
 * instance-state hooks do nothing here, so subclasses may override them.
 */
package com.obnoria.erp.models;

import android.os.Bundle;

import com.obnoria.erp.metadata.MetadataBase;

public class ModelBase
{
    private final MetadataBase metadata;

    public ModelBase(MetadataBase metadata)
    {
        if (metadata == null)
        {
            throw new NullPointerException("Metadata can't be null");
        }

        this.metadata = metadata;
    }

    public MetadataBase getMetadata()
    {
        return metadata;
    }

    public void saveInstanceState(Bundle outState)
    {
    }

    public void restoreInstanceState(Bundle outState)
    {
    }
}
