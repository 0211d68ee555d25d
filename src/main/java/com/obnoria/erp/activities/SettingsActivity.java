/*
 * Shows one level of the settings tree as a list and lets the user open an entry. A group entry
 * starts a new SettingsActivity for that group; a settings entry shows that settings screen,
 * asking for the admin password first when required. The list is built only after application data
 * is loaded, so on a cold start a loading task runs first. The last settings opened stay in
 * activeSettings so permission results can be passed on to them.
 */
package com.obnoria.erp.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoria.erp.LiteERPApplication;
import com.obnoria.erp.StartupLoadingTask;
import com.obnoria.erp.data.GlobalSettings;
import com.obnoria.erp.helpers.ActivityHelper;
import com.obnoria.erp.helpers.AlertHelper;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.PermissionHelper;
import com.obnoria.erp.helpers.StyleHelper;
import com.obnoria.erp.liteerp.R;
import com.obnoria.erp.managers.SettingsManager;
import com.obnoria.erp.settings.Settings;
import com.obnoria.erp.settings.SettingsDescription;
import com.obnoria.erp.settings.SettingsGroup;
import com.obnoria.erp.settings.SettingsMenuItem;

import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * Compared with the entered password only when GlobalSettings has no ADMIN_USER_PASS value.
     */
    public static String ADMIN_USER_PASS_DEFAULT = "admin";

    private SettingsGroup group;
	/**
	 * The settings entry clicked last; permission results not tied to GPS are forwarded to it.
	 */
	private Settings activeSettings;
	
	public static String EXTRA_GROUP = "group";

	public interface OnResumeListener
	{
		void onResume();
	}
	
	private OnResumeListener onResumeListener;

	public void setOnResumeListener(OnResumeListener onResumeListener) {
		this.onResumeListener = onResumeListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTheme(StyleHelper.getActivityTheme());

        // The group is taken from the EXTRA_GROUP extra; if it is absent or unknown, the root
        // group is used.
        Bundle inFlowBundle = getIntent().getExtras();
        if (inFlowBundle != null) {
            String groupName = inFlowBundle.getString(EXTRA_GROUP);
            group = LiteErp.getConfiguration().getSettingsManager().getSettingsGroup(groupName);
        }
        if (group == null)
            group = SettingsGroup.getRoot();

        // create reads the settings manager's data, so it waits until the startup loading task
        // reports completion.
        if (!LiteErp.getApplication().isDataLoaded()) {
            new StartupLoadingTask(this).execute((StartupLoadingTask.Listener) loader -> create());
        } else {
            create();
        }


	}

	protected void create() {
		setTitle(getString(R.string.settings_title));
		setActionBarIcon(R.drawable.ic_main_prefs);
		
		setContentView(R.layout.settings_main);
		
		ListView listSetting = (ListView) findViewById(R.id.settingsItems);
		SettingsManager settingsManager = LiteErp.getConfiguration().getSettingsManager();
		
		SettingItemAdapter adapter = new SettingItemAdapter(this, settingsManager.getSettingsMenuItems(group));
		listSetting.setAdapter(adapter);

		listSetting.setOnItemClickListener((parent, view, position, id) -> {
			// The tag is the SettingsMenuItem that the adapter's getView set on the row.
			SettingsMenuItem settingsItem = (SettingsMenuItem) view.getTag();

			if (settingsItem instanceof SettingsDescription) {
				activeSettings = settingsManager.getSettingsInstance(((SettingsDescription)settingsItem).getId());
				if (activeSettings.isAdminSettings()) {
                    AlertHelper.showPasswordBoxAlert(SettingsActivity.this, R.string.access_only_for_admin,
                            (dialogInterface, s) -> {
                                // A stored password takes precedence over the default; the typed
                                // text must match it exactly.
                                String adminPass = GlobalSettings.getValueByCode("ADMIN_USER_PASS");
                                if (adminPass == null)
                                    adminPass = ADMIN_USER_PASS_DEFAULT;
                                if (adminPass.equals(s)) {
                                    activeSettings.showSettings(SettingsActivity.this);
                                } else {
                                    AlertHelper.simpleAlertText(SettingsActivity.this, getString(R.string.entered_password_is_incorrect), null).show();
                                }
                            });
				} else {
                    activeSettings.showSettings(SettingsActivity.this);
                }
			} else if (settingsItem instanceof SettingsGroup) {
                // Each group opens its own SettingsActivity instance, so moving deeper adds a new
                // screen for every level.
                Bundle inFlowBundle = new Bundle(1);
                inFlowBundle.putString(EXTRA_GROUP, ((SettingsGroup)settingsItem).getId());
                LiteErp.getEnvironment().startActivity(SettingsActivity.class, SettingsActivity.this, inFlowBundle);
			}
		});
	}
	
	protected void setActionBarIcon(int iconRes) {
		ActionBar actionBar = getActionBar();
		if(actionBar!=null)
			actionBar.setIcon(iconRes);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LiteERPApplication application = LiteErp.getApplication();
		// The application is told this is the current, resumed activity before the optional
		// listener runs.
		application.setCurrentActivity(this);
		application.activityResumed();
		if (onResumeListener != null)
			onResumeListener.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		LiteErp.getApplication().activityPaused();
	}

	public class SettingItemAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		protected List<SettingsMenuItem> settings;

		public SettingItemAdapter(Context context, List<SettingsMenuItem> settings) {
			mInflater = LayoutInflater.from(context);
			this.settings = settings;
		}

		public int getCount() {
			return this.settings.size();
		}

		public Object getItem(int position) {
			return settings.get(position);
		}

		/**
		 * Rows have no ids of their own, so the position serves as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; the text and tag are rewritten every time, so a reused
			// view never keeps a stale item.
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.settings_item_view,
						null);

			SettingsMenuItem setting = (SettingsMenuItem) getItem(position);

			TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(setting.getPresentation());
			convertView.setTag(setting);

			return convertView;
		}

	}
	
	@Override
	public void onRequestPermissionsResult(
		    int requestCode,
		    String[] permissions,
		    int[] grantResults) {
		// GPS tracking requests are handled centrally; any other code goes to the settings opened
		// last, if there are any.
		if (requestCode == PermissionHelper.START_GPS_TRACKING) {
			PermissionHelper.gpsRequestResult(this, requestCode, grantResults);
		} else {
			if (activeSettings != null)
				activeSettings.onRequestPermissionsResult(requestCode, grantResults);
		}
	}

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Both setContentView overloads apply the system insets to the content root once the
        // layout is in place.
        View content = findViewById(android.R.id.content);
        if (content != null) {
            ActivityHelper.applySystemInsets(content);
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        View content = findViewById(android.R.id.content);
        if (content != null) {
            ActivityHelper.applySystemInsets(content);
        }
    }
}
