/*
 * ORMLite entity for doc_invoices, a customer document carrying a base document reference, sum,
 * info, send status, and latitude and longitude through GPSCoordinates. The setters return this
 * for chaining, except the coordinate setters, which the interface declares void. Sum, latitude
 * and longitude stay nullable through their getters, while getSendStatus maps null to 0. The
 * column settings list 12 columns for the journal layout.
 */
package com.obnoria.erp.configuration.preselling.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.data.DefaultColumnSettings;
import com.obnoria.erp.data.GPSCoordinates;
import com.obnoria.erp.helpers.LiteErpOrmHelper;
import com.obnoria.erp.liteerp.R;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = InvoiceTable.TABLE_NAME)
public class InvoiceTable extends DocumentWithCustomerTable implements
		GPSCoordinates {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "doc_invoices";
	public static final String BASE_DOC = "base_doc";
	public static final String SUM = "sum";
	public static final String INFO = "info";
	public static final String SEND_STATUS = "send_status";
	public static final int LAYOUT_ID = R.layout.journal;

	@DatabaseField
	private String base_doc;

	@DatabaseField
	private Double sum;

	@DatabaseField
	private String info;

	/**
	 * Boxed, so the column can hold null; getSendStatus reports a null as 0.
	 */
	@DatabaseField
	private Integer send_status;
	
	/**
	 * Boxed, so a missing coordinate stays null rather than reading as 0.0.
	 */
	@DatabaseField
	private Double latitude;
	
	@DatabaseField
	private Double longitude;

	public InvoiceTable setInfo(String info) {
		this.info = info;
		return this;
	}

	public String getBaseDoc() {
		return base_doc;
	}

	public InvoiceTable setBaseDoc(String baseDoc) {
		this.base_doc = baseDoc;
		return this;
	}

	public String getInfo() {
		return info;
	}

	/**
	 * Accepts null, unlike DebtTable.setSum, and getSum returns it unchanged.
	 */
	public InvoiceTable setSum(Double sum) {
		this.sum = sum;
		return this;
	}

	public Double getSum() {
		return sum;
	}

	/**
	 * setSendStatus accepts null, so a stored null and a stored 0 both read as 0 here.
	 */
	public int getSendStatus() {

		return send_status == null ? 0 : send_status;
	}

	public InvoiceTable setSendStatus(Integer sendStatus) {

		this.send_status = sendStatus;
		return this;
	}

	@Override
	public Double getLatitude() {

		return latitude;
	}

	@Override
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	@Override
	public Double getLongitude() {
		return longitude;
	}

	@Override
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Builds a new list on each call, with display order values 1 through 12 in the eighth
	 * argument; here CUSTOMER_NAME comes before CUSTOMER_CODE, the reverse of DebtTable.
	 */
	public static List<DefaultColumnSettings> getDefaultColumnSettings() {
		List<DefaultColumnSettings> settings = new ArrayList<DefaultColumnSettings>();
		String tableName = LiteErpOrmHelper.getTableName(InvoiceTable.class);
		int layoutID = LAYOUT_ID;

		// The seventh argument is false for _id here, where DebtTable and DebtProductsTable pass
		// true.
		settings.add(new DefaultColumnSettings(tableName, layoutID, "_id",
				com.obnoria.erp.R.string.column_id, 20, false, false, 1, 1,
				1));

		settings.add(new DefaultColumnSettings(tableName, layoutID, "number",
				com.obnoria.erp.R.string.column_number, 60, true, false, 2, 1,
				0));

		settings.add(new DefaultColumnSettings(tableName, layoutID, "date_time",
				com.obnoria.erp.R.string.column_date, 80, true, false, 3, 1,
				3));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				"save_date_time", com.obnoria.erp.R.string.column_save_date, 100, false, false,
				4, 1, 3));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				CUSTOMER_NAME, com.obnoria.erp.R.string.column_customer_name, 100, true, false,
				5, 0, 0,
				true, true));

		settings.add(new DefaultColumnSettings(tableName, layoutID, SUM,
				com.obnoria.erp.R.string.column_sum, 80, true, false, 6, 2,
				2));

		settings.add(new DefaultColumnSettings(tableName, layoutID, BASE_DOC,
				com.obnoria.erp.R.string.column_base_doc, 100, true, false, 7, 1,
				0));

		settings.add(new DefaultColumnSettings(tableName, layoutID,
				CUSTOMER_CODE, com.obnoria.erp.R.string.column_customer_code, 100, false, false,
				8, 1, 0));

		settings.add(new DefaultColumnSettings(tableName, layoutID, INFO,
				com.obnoria.erp.R.string.column_info, 100, true, false, 9,
				0, 0, true,
				false));

		// send_status is visible by default here (fifth argument true), whereas DebtTable passes
		// false.
		settings.add(new DefaultColumnSettings(tableName, layoutID, SEND_STATUS,
				com.obnoria.erp.R.string.column_send_status, 80, true, false, 10, 1,
				0));
		
		// The coordinate columns use literal names that match the field names, since no constants
		// are declared for them.
		settings.add(new DefaultColumnSettings(tableName, layoutID, "latitude",
				com.obnoria.erp.R.string.column_latitude, 80, false, false, 11, 1,
				0));
		
		settings.add(new DefaultColumnSettings(tableName, layoutID, "longitude",
				com.obnoria.erp.R.string.column_longitude, 80, false, false, 12, 1,
				0));
		return settings;
	}
}
