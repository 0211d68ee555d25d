/*
 * Shows a checklist of tables whose column layouts can be reset, and resets the checked ones in
 * the background when the dialog is saved. initViews builds the list of items according to the
 * license type and binds it to a ListView through the inner adapter, which writes each checkbox
 * click back into its item. save shows a progress dialog, runs resetSettings on a new thread, and
 * posts to a Handler to dismiss the dialog afterwards. initViews must run before save, because the
 * list is created there.
 */
package com.obnoria.erp.configuration.preselling.settings;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.configuration.preselling.data.CustomerTable;
import com.obnoria.erp.configuration.preselling.data.DebtProductsTable;
import com.obnoria.erp.configuration.preselling.data.DebtTable;
import com.obnoria.erp.configuration.preselling.data.InvoiceTable;
import com.obnoria.erp.configuration.preselling.data.OrderProductsTable;
import com.obnoria.erp.configuration.preselling.data.OrderTable;
import com.obnoria.erp.configuration.preselling.data.ProductTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckProductsTable;
import com.obnoria.erp.configuration.preselling.data.StorecheckTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.helpers.Utils;
import com.obnoria.erp.license.License;
import com.obnoria.erp.license.LicenseType;
import com.obnoria.erp.metadata.MetadataBase;
import com.obnoria.erp.models.ColumnSettingsModel;
import com.obnoria.erp.models.ColumnSettingsModel.ColumnsKey;
import com.obnoria.erp.settings.DialogSaveSettings;
import com.obnoria.erp.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class ResetTablesColumnsSettings extends DialogSaveSettings{

	/**
	 * Created anew by each initViews call and null before it; shared by the adapter, which toggles
	 * items, and resetSettings, which reads them.
	 */
	protected List<Item> settings;
	
	@Override
	public int getSettingsTitle() {
		return R.string.reset_column_settings_title;
	}
	
	/**
	 * Nothing is stored: the checklist is rebuilt each time the dialog opens, so there is nothing
	 * to fill or retrieve.
	 */
	@Override
	protected void fillDefaultData() {
	}

	@Override
	protected void fillWithData(Settings settings) {
	}

	@Override
	public void retrieveSettingsData() {
	}
	
	@Override
	public void save() {
		// super.save() is not called, so no settings are persisted; the only effect is the reset
		// itself.
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.reset_columns_progress));
		// The no-argument Handler binds to the calling thread's Looper, so the calling thread must
		// have one, and the dismissal runs there rather than on the worker thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Utils.dismissProgressDialog(progressDialog);
			}
		};
		// The reset runs off the calling thread and reads the items' checked flags as they are
		// when it runs.
		Thread thread = new Thread(){
			public void run() {
				resetSettings();
				// The message content is ignored; any message dismisses the progress dialog.
				handler.sendEmptyMessage(0);
			};
		};
		thread.start();
	}

	protected void resetSettings() {
		List<ColumnsKey> keys = new ArrayList<>();
		ColumnSettingsModel model = new ColumnSettingsModel();
		// Rows are identified by their string resource id; for example, a checked
		// customer-reference row adds the key ("ref_customers", CustomerTable.LAYOUT_ID).
		for (Item item :  settings) {
			if (item.checked) {
				if (item.label == R.string.reset_customer_reference) {
					keys.add(new ColumnsKey("ref_customers", CustomerTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_product_reference) {
					keys.add(new ColumnsKey("ref_products", ProductTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_overall_journal) {
					// This row and the next share the doc_orders table but differ by layout id, so
					// the overall and order journals reset separately.
					keys.add(new ColumnsKey("doc_orders", OrderTable.LAYOUT_OVERALL_ID));
				} else if (item.label == R.string.reset_order_doc_journal) {
					keys.add(new ColumnsKey("doc_orders", OrderTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_invoice_doc_journal) {
					keys.add(new ColumnsKey("doc_invoices", InvoiceTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_storecheck_doc_journal) {
					keys.add(new ColumnsKey("doc_storechecks",StorecheckTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_debt_doc_journal) {
					keys.add(new ColumnsKey("doc_debts",DebtTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_order_products) {
					keys.add(new ColumnsKey("doc_orders_products",OrderProductsTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_storecheck_products) {
					keys.add(new ColumnsKey("doc_storechecks_products", StorecheckProductsTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_order_products_reference) {
					// Same table as the product reference row, but it targets the multiselect
					// layout, so the two reset separately.
					keys.add(new ColumnsKey("ref_products", ProductTable.LAYOUT_PRODUCTS_MULTISELECT_ID));
				} else if (item.label == R.string.reset_debt_products) {
					keys.add(new ColumnsKey("doc_debts_products",DebtProductsTable.LAYOUT_ID));
				} else if (item.label == R.string.reset_custom_tables) {
					// One row expands into a key for each custom table known to the metadata
					// manager, all with the shared custom_table layout; with no custom tables it
					// adds nothing.
					for (MetadataBase metadata : LiteErp.getMetadataManager().getCustomTables().values()) {
						keys.add(new ColumnsKey(metadata.getName(),com.obnoria.erp.liteerp.R.layout.custom_table));
					}
				}
			}
		}
		// Skips the model call when no row was checked.
		if (keys.size() > 0 ) {
			model.resetColumnSettingsScope(keys);
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.settings_dialog_reset;
	}

	@Override
	protected void initViews(ViewGroup parent) {
		// A null license is treated like FULL and shows all twelve rows; MEDIUM drops the two
		// storecheck rows; any other type sees only the six ungated rows.
		License license = LiteErp.getEnvironment().getLicense();
		this.settings = new ArrayList<ResetTablesColumnsSettings.Item>();
		settings.add(new Item(R.string.reset_customer_reference));
		settings.add(new Item(R.string.reset_product_reference));
		settings.add(new Item(R.string.reset_overall_journal));
		settings.add(new Item(R.string.reset_order_doc_journal));
		if (license == null || license.getType() == LicenseType.FULL || license.getType() == LicenseType.MEDIUM) {
			settings.add(new Item(R.string.reset_invoice_doc_journal));
		}
		
		if (license == null || license.getType() == LicenseType.FULL) {
			settings.add(new Item(R.string.reset_storecheck_doc_journal));
		}
		if (license == null || license.getType() == LicenseType.FULL || license.getType() == LicenseType.MEDIUM) {
			settings.add(new Item(R.string.reset_debt_doc_journal));
		}
		settings.add(new Item(R.string.reset_order_products));
		if (license == null || license.getType() == LicenseType.FULL) {
			settings.add(new Item(R.string.reset_storecheck_products));
		}
		settings.add(new Item(R.string.reset_order_products_reference));
		if (license == null || license.getType() == LicenseType.FULL || license.getType() == LicenseType.MEDIUM) {
			settings.add(new Item(R.string.reset_debt_products));
		}
		if (license == null || license.getType() == LicenseType.FULL || license.getType() == LicenseType.MEDIUM) {
			settings.add(new Item(R.string.reset_custom_tables));
		}
		ListView lv = (ListView) parent.findViewById(R.id.help_dialogs_settings);
		// The adapter reads the outer list on every call, so the list must be built before the
		// adapter is attached.
		SettingHelpItemAdapter adapter = new SettingHelpItemAdapter(activity);
		lv.setAdapter(adapter);
	}
	
	/**
	 * Binds the outer list to checkbox rows and writes each click back into the row's Item.
	 */
	public class SettingHelpItemAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		
		public SettingHelpItemAdapter(Context context){
	        mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return settings.size();
		}

		@Override
		public Object getItem(int position) {
			return settings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			 View view;
			 if (convertView == null) {
				 // Inflated without a parent, so the root's layout parameters from XML are not
				 // applied.
				 view = mInflater.inflate(com.obnoria.erp.liteerp.R.layout.settings_item_view_help, null);
			 } else {
				 view = convertView;
			 }
			 CheckBox checkBox = (CheckBox) view.findViewById(com.obnoria.erp.liteerp.R.id.show_status);
			 final Item item = settings.get(position);
			 // Set from Item.checked because recycled views would otherwise show the previous row's
			 // state.
			 checkBox.setChecked(item.checked);
			 TextView name = ((TextView)view.findViewById(com.obnoria.erp.liteerp.R.id.text));
			 name.setText(getContext().getString(item.label));
			 // A new listener replaces the recycled one on each bind, so a click always updates
			 // the Item at the current position.
			 checkBox.setOnClickListener( new View.OnClickListener() {
				 
				@Override
				public void onClick(View checkbox) {
					item.checked =  ((CheckBox) checkbox).isChecked(); 
				}
			});
			return view;
		}
	}

	/**
	 * A row's string resource id and its checked flag; checked starts false, so every row starts
	 * unchecked each time the list is rebuilt.
	 */
	static class Item {
		
		public Item(int label) {
			this.label = label;
		}
		int label;
		boolean checked;
	}
}
