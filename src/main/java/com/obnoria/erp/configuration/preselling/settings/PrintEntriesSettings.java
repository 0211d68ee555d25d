/*
 * Holds free-text entries for printing and edits them through a settings dialog. initViews copies
 * the stored strings into the dialog's text fields. save reads them back, trimmed, before the base
 * class persists them. fillWithData copies the values from another instance of the same type.
 */
package com.obnoria.erp.configuration.preselling.settings;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnoria.erp.R;
import com.obnoria.erp.settings.DialogSaveSettings;
import com.obnoria.erp.settings.Settings;

import java.io.Serializable;

public class PrintEntriesSettings extends DialogSaveSettings implements Serializable{

	private String company;
	private String address;
	private String registrationNumber;
	private String billingInformation;
	private String comment;
	
	public String getCompany(){
		return company;
	}
	
	public String getAddress(){
		return address;
	}
	
	public String getRegistrationNumber(){
		return registrationNumber;
	}
	
	public String getBillingInformation(){
		return billingInformation;
	}
	
	public String getComment(){
		return comment;
	}

	@Override
	protected int getLayout() {
		return R.layout.settings_print_entries;
	}

	@Override
	protected void initViews(ViewGroup parent) {
		((TextView)parent.findViewById(R.id.edit_company)).setText(company);
		((TextView)parent.findViewById(R.id.edit_address)).setText(address);
		((TextView)parent.findViewById(R.id.edit_registration_number)).setText(registrationNumber);
		((TextView)parent.findViewById(R.id.edit_billing_information)).setText(billingInformation);
		((TextView)parent.findViewById(R.id.edit_comment)).setText(comment);
	}

	@Override
	public int getSettingsTitle() {
		return R.string.print_entries_menu;
	}

	/**
	 * No defaults are set, so every entry stays null until it is filled or saved; setText with
	 * null shows an empty field.
	 */
	@Override
	protected void fillDefaultData() {

	}

	@Override
	protected void fillWithData(Settings settings) {
		// The cast assumes the source is a PrintEntriesSettings; any other Settings subtype throws
		// ClassCastException.
		PrintEntriesSettings printEntriesSettings = (PrintEntriesSettings) settings;
		this.company = printEntriesSettings.company;
		this.address = printEntriesSettings.address;
		this.registrationNumber = printEntriesSettings.registrationNumber;
		this.billingInformation = printEntriesSettings.billingInformation;
		this.comment = printEntriesSettings.comment;
	}

	@Override
	public void save() {

		// Fields are overwritten from the dialog before super.save(), so the base save sees the
		// edited values; this needs the dialog layout to be present.
		company = getEditBoxText(R.id.edit_company);
		address = getEditBoxText(R.id.edit_address);
		registrationNumber =  getEditBoxText(R.id.edit_registration_number);
		billingInformation = getEditBoxText(R.id.edit_billing_information);
		comment = getEditBoxText(R.id.edit_comment);

		super.save();
	}

	private String getEditBoxText(int resId) {
		// Trims surrounding whitespace, so an entry of only spaces is stored as an empty string.
		return ((EditText)layout.findViewById(resId)).getText().toString().trim();
	}
}
