/*
 * Default methods for activities that host a TableTreeLayout. They restore and save the table
 * state through both the instance Bundle and the session, keyed by the activity's unique
 * identifier. They also apply filters imposed by the activity or by its intent. Because the
 * session copy is written on every save, state can outlive a single activity instance.
 */
package com.obnoria.erp.activities;

import android.os.Bundle;

import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.models.MetadataWithTableState;
import com.obnoria.erp.widgets.tabletree.FilterData;
import com.obnoria.erp.widgets.tabletree.TableState;
import com.obnoria.erp.widgets.tabletree.TableTreeLayout;

import java.io.Serializable;

public interface MetadataWithTableViewActivity {
    int getTableViewId();

    String getUniqueIdentifier();
    MetadataBaseActivity getActivity();

    FilterData getPredefinedFilterData();

    /**
     * Looks in the Bundle first; when that holds no state, it falls back to the session copy,
     * which may also be null.
     */
    default MetadataWithTableState getSavedState(Bundle inState) {

        MetadataWithTableState state;
        if (inState != null) {
            state = (MetadataWithTableState) inState.getSerializable(MetadataBaseActivity.STATE);
            if (state != null) {
                return state;
            }
        }

        return (MetadataWithTableState) LiteErp.getSession().getSerializable(getUniqueIdentifier() + MetadataBaseActivity.STATE);
    }


    /**
     * Starts from the saved state, or from a fresh one when there is none.
     */
    default MetadataWithTableState getRestoredState(Bundle savedInstanceState, TableTreeLayout tableView) {
        MetadataWithTableState state = getSavedState(savedInstanceState);
        if (state == null) {
            state = new MetadataWithTableState();
        }
        TableState tableState = state.getTableState();

        FilterData predefinedFilterData = getPredefinedFilterData();

        //predefined filter
        if (predefinedFilterData != null) {
            // A filter from getPredefinedFilterData replaces any saved filter and wins over the
            // intent's filter, which is then never read.
            tableState.filterData = predefinedFilterData;
            tableState.isFilterOn = true;
            return state;
        }
        //predefined filter from intent
        Bundle extras = getActivity().getIntent().getExtras();
        // Otherwise an EXTRA_RELATED_REFERENCE_FILTER extra replaces the saved filter and switches
        // filtering on.
        if (extras != null) {
            Serializable filterData = extras.getSerializable(MetadataBaseActivity.EXTRA_RELATED_REFERENCE_FILTER);
            if (filterData != null) {
                tableState.filterData = (FilterData) filterData;
                tableState.isFilterOn = true;
            }
        }
        return state;
    }

    default MetadataWithTableState getStateToSave(TableTreeLayout tableView) {
        MetadataWithTableState state = new MetadataWithTableState();
        state.setTableState(tableView.getState());
        return state;
    }

    /**
     * A filter that came from the intent is stripped before storing. This keeps the session copy,
     * shared by every launch of the same metadata, from carrying one caller's filter into a later
     * launch; on restore, the intent reapplies the filter anyway.
     */
    default void saveState(TableTreeLayout tableView, Bundle outState) {

        MetadataWithTableState state = getStateToSave(tableView);

        //ignore predefined filter
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            Serializable filterData = extras.getSerializable(MetadataBaseActivity.EXTRA_RELATED_REFERENCE_FILTER);
            if (filterData != null) {
                TableState tableState = state.getTableState();
                tableState.filterData = null;
                tableState.isFilterOn = false;
            }
        }

        // The session is always written; outState is optional.
        LiteErp.getSession().putSerializable(getUniqueIdentifier() + MetadataBaseActivity.STATE, state);
        if (outState != null) {
            outState.putSerializable(MetadataBaseActivity.STATE, state);
        }
    }


    default void setTableViewStyle(){
        // Nothing happens when the table view isn't in the current layout.
        TableTreeLayout tableTreeLayout= (TableTreeLayout)getActivity().findViewById(getTableViewId());
        if (tableTreeLayout != null) {
            // theme type 1 is the light theme
            if (StyleHelper.getThemeType() == 1) {
                tableTreeLayout.setTheme(R.style.TableTreeLight);
            } else {
                tableTreeLayout.setTheme(R.style.TableTreeDark);


            }

        }

    }
}
