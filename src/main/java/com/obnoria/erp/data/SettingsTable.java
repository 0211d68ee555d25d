/*
 * Stores one Settings object per row of vl_settings, keyed by a non-null indexed string.
 * setSettings turns the object into a byte array with Java serialization, and getSettingsAsBytes
 * reads it back and casts it to whatever Settings subtype the caller asks for. Errors on either
 * path are logged and never thrown.
 */
package com.obnoria.erp.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.obnoria.erp.settings.Settings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DatabaseTable(tableName = SettingsTable.TABLE_NAME)
public class SettingsTable implements EmptyTable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(SettingsTable.class);

	public static final String TABLE_NAME = "vl_settings";

	public final static String SETTINGS_KEY = "SETTINGS_KEY";
	public final static String SETTINGS_OBJECT = "SETTINGS_OBJECT";

	@DatabaseField(columnName = "_id", generatedId = true)
	protected long _id;
	@DatabaseField(columnName = SETTINGS_KEY, canBeNull = false, index = true)
	private String settingsKey;
	@DatabaseField(columnName = SETTINGS_OBJECT, dataType = DataType.BYTE_ARRAY)
	private byte[] settingsAsBytes;

	@Override
	public long getId() {
		return _id;
	}

	public String getSettingsKey() {
		return settingsKey;
	}

	public void setSettingsKey(String settingsKey) {
		this.settingsKey = settingsKey;
	}

	/**
	 * On an IOException the error is only logged, and whatever bytes the stream holds at that
	 * point are still assigned to the column field.
	 */
	public void setSettings(Settings settings) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(bos);
			out.writeObject(settings);
			out.flush();
		} catch (IOException e) {
			logger.error("Failed to set settings", e);
		}
		settingsAsBytes = bos.toByteArray();
	}

	@SuppressWarnings("unchecked")
	public <T extends Settings> T getSettingsAsBytes() {
		if (settingsAsBytes == null) {
			return null;
		}
		Object settings = null;
		ByteArrayInputStream bis;
		try {
			bis = new ByteArrayInputStream(settingsAsBytes);
			settings = new ObjectInputStream(bis).readObject();
		} catch (IOException | ClassNotFoundException e) {
			logger.error("Failed to read settings", e);
		}

		return (T)settings;
	}
}
