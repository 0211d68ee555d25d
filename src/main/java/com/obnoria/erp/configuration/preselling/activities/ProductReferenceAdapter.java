/*
 * Binds product reference rows from a cursor into gallery tiles: image, name, rest, price and
 * count. It prefers a re-read copy of a row, kept by id in updatedRows after updateItem, over the
 * original cursor row. Column indexes are looked up once in the constructor and applied to both
 * kinds of cursor. Group rows become folders that step down a level on click. Product rows send
 * item, rest and count clicks to the owning activity with the row's id and position.
 */
package com.obnoria.erp.configuration.preselling.activities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.models.ProductsReferenceModel;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.settings.ReferenceImageSettings;
import com.obnoria.erp.widgets.tabletree.UpdatedCursorRows;

public class ProductReferenceAdapter extends CursorAdapter {
    private final int imageWidth;
    private final int imageHeight;
    private final ProductsGalleryReference reference;
    /**
     * Holds per-id cursors for rows changed since the main cursor was loaded; bindView and
     * getItemCursor check it first.
     */
    private final UpdatedCursorRows updatedRows;
    private final int documentPriceIndex;
    private final int countIndex;
    private final int idIndex;
    private final int nameIndex;
    private final int groupIndex;
    private final boolean showNoImageIcon = true;
    private final int codeIndex;
    private final int restIndex;
    private final ReferenceImageSettings referenceImageSettings;
    private ProductReferenceAdapter.UpdateItemListener updateItemListener;

    public ProductReferenceAdapter(ProductsGalleryReference reference, Cursor cursor, String baseTableName, int imageWidth, int imageHeight) {
        super(reference, cursor);
        this.reference = reference;
        // The _id, code and name columns are required and throw if missing. The group and rest
        // columns are optional and give -1 when absent, which isGroup and bindView test for.
        idIndex = cursor.getColumnIndexOrThrow("_id");
        codeIndex = cursor.getColumnIndexOrThrow("code");
        nameIndex = cursor.getColumnIndexOrThrow("name");
        groupIndex = cursor.getColumnIndex("group");
        restIndex = cursor.getColumnIndex("rest");
        countIndex = reference.getCountFieldIndex(cursor);
        documentPriceIndex = reference.getDocumentPriceFieldIndex(cursor);
        updatedRows = new UpdatedCursorRows();
        // The updated rows come from ref_products and baseTableName.
        updatedRows.setSqlTemplate("ref_products", baseTableName);
        referenceImageSettings = (ReferenceImageSettings) LiteErp.getConfiguration().getSettingsManager().
                getSettingsInstance("PRODUCT_IMAGES_SETTINGS");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.ref_gallery_item, parent, false);
    }

    @Override
    public void bindView(View item, Context context, Cursor regularCursor) {
        long id = regularCursor.getLong(idIndex);
        // A re-read row replaces the original, but the tag keeps the original cursor's position so
        // getItemCursor can fall back to it. Column indexes from the main cursor are used on
        // either cursor.
        Cursor cursor = updatedRows.getRowCursor(id);
        cursor = cursor == null ? regularCursor : cursor;
        item.setTag(new ItemTag(id, regularCursor.getPosition()));
        String code = cursor.getString(codeIndex);
        String name = cursor.getString(nameIndex);
        TextView titleView = (TextView)item.findViewById(R.id.title);

        TextView bigTitleView = (TextView)item.findViewById(R.id.big_title);
        ImageView imageView = (ImageView)item.findViewById(R.id.image);
        // Visibility and scale are reset on every bind, because a recycled tile may still carry
        // the state of a group or image-less row.
        imageView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        bigTitleView.setVisibility(View.GONE);
        int style = Typeface.NORMAL;

        // The image is looked up by product code at the adapter's size. With none, a placeholder
        // is shown at half scale.
        Bitmap productImage = referenceImageSettings.getImage(code, imageWidth, imageHeight);
        if (productImage != null) {
            imageView.setImageBitmap(productImage);
            imageView.setScaleX(1f);
            imageView.setScaleY(1f);
        } else {
            imageView.setImageResource(com.obnoria.erp.liteerp.R.drawable.ic_image_not_supported);
            imageView.setScaleX(0.5f);
            imageView.setScaleY(0.5f);
        }
        titleView.setText(name);

        // Group tiles hide the footer, show the folder icon, use a bold title, and step down into
        // the group on click.
        if (isGroup(cursor)) {
            item.findViewById(R.id.footer).setVisibility(View.INVISIBLE);
            item.findViewById(R.id.folder_icon).setVisibility(View.VISIBLE);
            style = Typeface.BOLD;
            item.setOnClickListener(view -> reference.levelDown(code, name));
        } else {
            item.findViewById(R.id.footer).setVisibility(View.VISIBLE);
            item.findViewById(R.id.folder_icon).setVisibility(View.GONE);
            TextView restView = (TextView)item.findViewById(R.id.rest);
            if (restIndex >= 0) {
                restView.setText(cursor.getString(restIndex));
            } else {
                restView.setText("-");
            }
            restView.setOnClickListener(view -> reference.onRestClick(getItemCursor(item), countIndex));
            ProductsReferenceModel model = reference.getModel();
            model.attachCursor(cursor);
            TextView priceView = (TextView)item.findViewById(R.id.price);
            // The document price is used only when its index is above 0 and its value is not null;
            // otherwise the model price from the attached cursor is used. For example, an index of
            // 5 with a null value falls back to model.getPrice().
            double price = documentPriceIndex > 0 ? (cursor.isNull(documentPriceIndex) ? model.getPrice() : cursor.getDouble(documentPriceIndex)) : model.getPrice();
            priceView.setText(Utils.getRoundedDecimalString(price));
            TextView countView = (TextView)item.findViewById(R.id.count);
            if (countIndex > 0) {
                int priceColor;
                String countValue = cursor.getString(countIndex);
                // A null or empty count shows "0" in the secondary text colour; any other value is
                // shown in the primary colour.
                if ((countValue != null) && (!countValue.isEmpty())) {
                    countView.setText(countValue);
                    priceColor = reference.getResources().getColor(StyleHelper.getPrimaryTextColor());
                } else {
                    countView.setText("0");
                    priceColor = reference.getResources().getColor(StyleHelper.getSecondaryTextColor());
                }
                countView.setTextColor(priceColor);
                countView.setOnClickListener(view -> reference.onCountClick(getItemCursor(item), countIndex));
            } else {
                countView.setVisibility(View.GONE);
                item.findViewById(R.id.count_slash).setVisibility(View.GONE);
            }
            item.setOnClickListener(view -> reference.onItemClick((ProductReferenceAdapter.ItemTag)item.getTag(), countIndex));
            // Only product tiles are registered for the context menu.
            reference.registerForContextMenu(item);
        }

        titleView.setTypeface(null, style);
    }

    public void setUpdateItemListener(UpdateItemListener updateItemListener) {
        this.updateItemListener = updateItemListener;
    }

    /**
     * The listener is told only when addRecord returns non-null for this id.
     */
    public void updateItem(long id) {
        if (updatedRows.addRecord(id) != null)
            if (updateItemListener != null)
                updateItemListener.onItemUpdate(id);
    }

    private Cursor getItemCursor(View item) {
        ProductReferenceAdapter.ItemTag tag = (ProductReferenceAdapter.ItemTag)item.getTag();
        return getItemCursor(tag);
    }

    /**
     * This returns the re-read row for the tag's id if there is one. Otherwise it moves the
     * adapter's shared cursor to the stored position and returns that cursor itself.
     */
    public Cursor getItemCursor(ProductReferenceAdapter.ItemTag tag) {
        Cursor clonedRow = updatedRows.getRowCursor(tag.id);
        if (clonedRow == null) {
            clonedRow = getCursor();
            clonedRow.moveToPosition(tag.position);
        }
        return clonedRow;
    }

    private boolean isGroup(Cursor cursor) {
        // A row is a group only when the group column exists and holds a value above 0.
        return groupIndex >= 0 && cursor.getInt(groupIndex) > 0;
    }

    public interface UpdateItemListener {
        void onItemUpdate(long itemID);
    }

    public static class ItemTag {
        public long id;
        public int position;

        /**
         * Position stays 0, so a tag built this way serves only for id comparisons.
         */
        public ItemTag(long id) {
            this.id = id;
        }

        public ItemTag(long id, int position) {
            this.id = id;
            this.position = position;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            ItemTag itemTag = (ItemTag)obj;
            // Equality and the hash use the id only, so tags for the same product match whatever
            // position they were bound at.
            return id == itemTag.id;
        }

        @Override
        public int hashCode() {
            return (int)(id ^ (id >>> 32));
        }
    }
}
