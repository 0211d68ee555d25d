/*
 * Base activity for screens described by metadata. onCreate makes sure application data is loaded,
 * either in the background or on the current thread, and then calls createActivity. createActivity
 * resolves the metadata and model from the intent extras, applies layout, title, icon and menu,
 * reads the mode and calls the subclass hooks in a fixed order. Other activities are started with
 * the metadata name and type ordinal as extras, which the receiving instance decodes the same way.
 * Select mode stores a listener and view id, and onActivityResult hands the chosen record to them.
 * The application's current activity is set on resume and cleared on pause and destroy.
 */
package com.obnoria.erp.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.obnoria.erp.LiteERPApplication;
import com.obnoria.erp.StartupLoadingTask;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.helpers.ActivityHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.metadata.Icon;
import com.obnoria.erp.metadata.Journal;
import com.obnoria.erp.metadata.MetadataBase;
import com.obnoria.erp.metadata.MetadataType;
import com.obnoria.erp.metadata.Reference;
import com.obnoria.erp.models.ModelBase;
import com.obnoria.erp.widgets.tabletree.FilterData;

@SuppressWarnings("unused")
public class MetadataBaseActivity extends FragmentActivity {
    /**
     * Marker for "no view id stored"; tempViewId is reset to it after a selection is delivered.
     */
    protected static final int NO_ID = -1;

    public static String EXTRA_METADATA_NAME = "metadata_name";
    public static String EXTRA_METADATA_TYPE = "metadata_type";
    /**
     * Intent extra holding a serialized FilterData that table screens apply as a forced filter.
     */
    public static final String EXTRA_RELATED_REFERENCE_FILTER = "table_filter";
    public static final String EXTRA_ID = "id";
    /**
     * Key for the saved table state, used both in the Bundle and, appended to
     * getUniqueIdentifier(), as the session key.
     */
    public static final String STATE = "state";
    /**
     * Intent extra read in createActivity; only an Integer value replaces the default normal mode.
     */
    public static final String REQUEST_CODE = "request_code";
    /**
     * Intent extra that overrides the layout from the metadata when it is greater than 0.
     */
    public static final String EXTRA_LAYOUT_ID = "layout_id";
    /**
     * Result extra carrying the selected EmptyTable record back to the caller.
     */
    public static final String EXTRA_TABLE_RECORD = "table_record";

    public static final int REQUEST_CODE_USER = 100;
    public static final int REQUEST_CODE_NORMAL_MODE = 0;
    public static final int REQUEST_CODE_SELECT_MODE = 1;

    /**
     * Result code a select-mode activity must return for onActivityResult to deliver the record;
     * any other code is ignored.
     */
    public static final int RESULT_SELECTED = 2;

    /**
     * Layout resource id; when it is 0, createActivity skips setContentView.
     */
    private int layoutId = 0;
    /**
     * Id of the view that started the pending selection, passed back to the listener so one
     * callback can serve several fields.
     */
    protected int tempViewId = NO_ID;
    /**
     * Holds the mode read from the intent, REQUEST_CODE_NORMAL_MODE by default, not the code of
     * any startActivityForResult call.
     */
    private int requestCode;
    private boolean restarted;

    //in case we call select from table
    private TableActivityListener tableActivityCallback = null;

    private boolean created;
    /**
     * When true and data isn't loaded yet, loading goes through execute with a listener instead of
     * blocking the current thread.
     */
    protected boolean initializeOnBackground = false;

    /**
     * Created by reflection in onCreateFromMetadata only when the metadata names a model class;
     * otherwise it stays null.
     */
    private ModelBase model;


    private MetadataBase metadata;

    public int getMode() {
        return requestCode;
    }

    public void setMode(int mode) {
        this.requestCode = mode;
    }

    /**
     * Menu resource inflated in onCreateOptionsMenu; 0 means no options menu.
     */
    private int menuId;

    public void setMenu(int menuId) {
        this.menuId = menuId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public boolean isCreated() {
        return created;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set first so that every view inflated later uses it.
        setTheme(StyleHelper.getActivityTheme());
        if (LiteErp.getApplication().isDataLoaded()) {
            createActivity(savedInstanceState);
        } else {
            // Background path: the listener passed to execute marks the activity restarted and
            // then builds it.
            if (initializeOnBackground) {
                new StartupLoadingTask(this).execute((StartupLoadingTask.Listener) listenerArgument -> {
                    restarted = true;
                    createActivity(savedInstanceState);
                });
            } else {
                // Blocking path: loading runs on the calling thread, so createActivity sees loaded
                // data right after it.
                new StartupLoadingTask(this).executeOnCurrentThread();
                restarted = true;
                createActivity(savedInstanceState);
            }
        }

        super.onCreate(savedInstanceState);
    }

    @Deprecated
    protected boolean isRestarted() {
        return restarted;
    }
    @Deprecated
    protected void setRestarted(boolean value) {
        this.restarted = value;
    }

    /**
     * Hook called last in createActivity; overrides should call super so that isCreated() becomes
     * true.
     */
    protected void onCreated(Bundle savedInstanceState) {
        created = true;
    }

    /**
     * Hook called first in createActivity, before the metadata and model are resolved.
     */
    protected void onPreCreate() {

    }

    /**
     * Hook called after the menu is inflated, and only when menuId is non-zero.
     */
    protected void onMenuCreated(Menu menu) {

    }

    /**
     * Loads the metadata and its model named in the intent extras and applies
     * the layout, title, icon and menu described by the metadata.
     *
     * @param savedInstanceState Bundle passed to onCreate()
     */
    protected void onCreateFromMetadata(Bundle savedInstanceState) {
        final Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String metadataName = bundle.getString(EXTRA_METADATA_NAME);
            // The type arrives as the enum ordinal written by startActivity or
            // startActivityForResult, so sender and receiver must share the same MetadataType
            // order.
            int typeIndex = bundle.getInt(EXTRA_METADATA_TYPE, -1);
            MetadataType metadataType = MetadataType.values()[typeIndex];

            if (metadataName == null) {
                throw new IllegalArgumentException("Metadata is null");
            }

            metadata = LiteErp.getConfiguration().getMetadataManager().getMetadata(metadataName, metadataType);
            if (metadata.getModelClass() != null) {
                try {
                    //set model
                    Class<?> modelClass = metadata.getModelClass();
                    // getDeclaredConstructor matches the exact runtime class of the metadata, so
                    // the model class needs a constructor whose parameter is that class; for
                    // example, a Reference needs a constructor taking Reference. Any reflection or
                    // restore failure is rethrown as IllegalArgumentException.
                    model = (ModelBase) modelClass.getDeclaredConstructor(metadata.getClass()).newInstance(metadata);
                    if (savedInstanceState != null) {
                        // Restores the model state that onSaveInstanceState wrote before the
                        // activity was recreated.
                        model.restoreInstanceState(savedInstanceState);
                    }
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            }

            // Layout, title and menu are all read from metadata.getLayout(), which must be
            // non-null here.
            setLayoutId(getMetadata().getLayout().getId());
            setTitle(getMetadata().getLayout().getTitle());

            Icon icon = getMetadata().getIcon();
            if (icon != null) {
                setActionBarIcon(icon.getImageId());
            }

            setMenu(getMetadata().getLayout().getMenuId());

            // getInt returns 0 when the extra is absent, so only a positive id supplied by the
            // caller replaces the metadata layout.
            int layoutId = bundle.getInt(EXTRA_LAYOUT_ID);
            if (layoutId > 0) {
                setLayoutId(layoutId);
            }
        }
    }

    protected void onInitViews(Bundle savedInstanceState) {

    }

    protected void onDestroyViews(){

    }

    /**
     * Does nothing when the activity has no action bar.
     */
    protected void setActionBarIcon(int imageResId) {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setIcon(imageResId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //save model state
        if (getModel() != null) {
            // updateModel is an empty hook here; overriding it lets a subclass copy view values
            // into the model before the model writes itself into outState.
            updateModel();
            getModel().saveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // View teardown and clearing the current activity both happen before super.onDestroy.
        onDestroyViews();
        clearReferences();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false tells Android to show no options menu.
        if (menuId == 0) {
            return false;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
        onMenuCreated(menu);
        return true;
    }

    /**
     * Starts the activity of the given metadata in select mode. Use listener to
     * receive result.
     */
    private void selectFromTableActivity(View parentView, MetadataBase metadata,
                                         Bundle extras, TableActivityListener listener) {
        // A null parentView leaves tempViewId unchanged.
        if (parentView != null) {
            tempViewId = parentView.getId();
        }
        // Only one selection can be pending at a time; a new call replaces the stored listener.
        tableActivityCallback = listener;
        startActivityForResult(metadata, REQUEST_CODE_SELECT_MODE, extras);
    }

    /**
     * Starts selecting an item from reference. Use listener to
     * get results.
     */
    public void selectFromReference(View parentView, Reference reference, TableActivityListener listener) {
        if (reference == null) {
            throw new IllegalArgumentException("reference is null");
        }
        selectFromTableActivity(parentView, reference, null, listener);
    }

    /**
     * Starts selecting an item from the reference with the given name. Use listener to
     * get results.
     */
    public void selectFromReference(View parentView,
                                    String referenceName, TableActivityListener listener) {
        // The lookup result is cast to Reference, so the name must map to a Reference instance.
        Reference reference = (Reference) LiteErp.getConfiguration().getMetadataManager().getReferences().get(referenceName);
        if (reference == null) {
            throw new IllegalArgumentException("Reference " + referenceName + " isn't found.");
        }
        selectFromReference(parentView, reference, listener);
    }

    /**
     * Starts selecting an item from Journal. Use listener to
     * get results.
     */
    public void selectFromJournal(View parentView, Journal journal,
                                  Bundle extras, TableActivityListener listener) {
        // extras may be null; startActivityForResult then creates a fresh bundle.
        selectFromTableActivity(parentView, journal, extras, listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only select-mode results are handled here; other request codes go only to super.
        switch (requestCode) {
            case REQUEST_CODE_SELECT_MODE:
                // Example: the select activity finishes with RESULT_SELECTED and an EmptyTable
                // stored under EXTRA_TABLE_RECORD. The listener then receives tempViewId and that
                // record, and both fields are reset. Any other result code leaves the listener and
                // view id in place.
                if (resultCode == RESULT_SELECTED) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        EmptyTable emptyTable = (EmptyTable) bundle.getSerializable(EXTRA_TABLE_RECORD);
                        if (tableActivityCallback != null) {
                            tableActivityCallback.onTableItemSelected(tempViewId, emptyTable);
                        }
                    }
                    tableActivityCallback = null;
                    tempViewId = NO_ID;
                }
                break;
        }
    }

    public static void startActivity(MetadataBase metadata, Activity context) {
        startActivity(metadata, context, null);
    }

    public static void startActivity(MetadataBase metadata, Activity context, Bundle extras) {
        // The caller's bundle is filled in place; a null bundle becomes one that holds only
        // EXTRA_METADATA_NAME and EXTRA_METADATA_TYPE.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(EXTRA_METADATA_NAME, metadata.getName());
        extras.putInt(EXTRA_METADATA_TYPE, metadata.getType().ordinal());
        // The activity class comes from the metadata, so each metadata decides which screen opens.
        LiteErp.getEnvironment().startActivity(metadata.getActivityClass(), context, extras);
    }

    public void startActivity(MetadataBase metadata, Bundle extras) {
        startActivity(metadata, this, extras);
    }

    public void startActivityForResult(MetadataBase metadata, int requestCode) {
        startActivityForResult(metadata, requestCode, null);
    }

    /**
     * Same extras as the static variant, but the result comes back to this activity's
     * onActivityResult with the given code.
     */
    public void startActivityForResult(MetadataBase metadata, int requestCode, Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(EXTRA_METADATA_NAME, metadata.getName());
        extras.putInt(EXTRA_METADATA_TYPE, metadata.getType().ordinal());
        LiteErp.getEnvironment().startActivityForResult(metadata.getActivityClass(), this, requestCode, extras);
    }

    public ModelBase getModel() {
        return model;
    }

    public MetadataBase getMetadata() {
        return metadata;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    protected void onResume() {
        super.onResume();
        LiteERPApplication app = LiteErp.getApplication();
        // Registers this activity as current; clearReferences undoes this on pause and on destroy.
        app.setCurrentActivity(this);
        app.activityResumed();
    }

    protected void updateModel() {

    }

    protected void updateView() {

    }

    @Override
    protected void onPause() {
        clearReferences();
        super.onPause();
        LiteErp.getApplication().activityPaused();
    }

    private void createActivity(Bundle savedInstanceState) {
        onPreCreate();
        onCreateFromMetadata(savedInstanceState);
        // The mode is reset before the intent is read, so a missing or non-Integer REQUEST_CODE
        // extra means normal mode.
        requestCode = REQUEST_CODE_NORMAL_MODE;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // bundle.get accepts any type, and the instanceof check skips values that aren't
            // Integers instead of failing.
            Object requestCodeObject = bundle.get(REQUEST_CODE);
            if (requestCodeObject instanceof Integer) {
                requestCode = (Integer) requestCodeObject;
            }
        }

        // The layout is applied before onInitViews, so subclasses can find their views there.
        if (getLayoutId() != 0) {
            setContentView(getLayoutId());
        }
        onInitViews(savedInstanceState);
        onCreated(savedInstanceState);
        launched = true;
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // After every setContentView, ActivityHelper applies system insets to the content root.
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            ActivityHelper.applySystemInsets(contentView);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            ActivityHelper.applySystemInsets(contentView);
        }
    }

    private void clearReferences() {
        Activity currentActivity = LiteErp.getApplication().getCurrentActivity();
        // Comparing with this activity means that when an older activity pauses or is destroyed
        // after a newer one has resumed, the newer one stays registered.
        if (currentActivity != null && currentActivity.equals(this)) {
            LiteErp.getApplication().setCurrentActivity(null);
        }
    }

    public String getUniqueIdentifier() {
        // Concatenates the name with the type's string form. MetadataWithTableViewActivity appends
        // STATE to this to build the session key, so every instance of the same metadata shares
        // one saved state.
        return getMetadata().getName() + getMetadata().getType();
    }

    public MetadataBaseActivity getActivity() {
        return this;
    }

    /**
     * No forced filter by default; a subclass may return one, and getRestoredState then applies it
     * over the saved state.
     */
    public FilterData getPredefinedFilterData() {
        return null;
    }

    /**
     * Set to true at the end of createActivity.
     */
    boolean launched;
}
