/*
 * Stores Settings objects in the settings table, keyed by their id, through a DAO fetched lazily
 * from the ORM manager. saveSettingsItem looks up any existing row with getSettingsByKey, deletes
 * it and creates a new one, so this class leaves one row per key. SQL errors are logged rather
 * than thrown.
 */
package com.obnoria.erp.models;

import com.j256.ormlite.stmt.QueryBuilder;
import com.obnoria.erp.data.EmptyTable;
import com.obnoria.erp.data.EmptyTableDao;
import com.obnoria.erp.data.SettingsTable;
import com.obnoria.erp.helpers.LiteErp;
import com.obnoria.erp.settings.Settings;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsModel
{

	private static final Logger logger = LoggerFactory.getLogger(SettingsModel.class);

	private EmptyTableDao dao;

	public EmptyTableDao getSettingsDao()
	{
		if (dao == null)
		{
			dao = LiteErp.getConfiguration().getOrmManager().getTableDaoInstance(SettingsTable.class);
		}
		return dao;
	}

	/**
	 * Returns the first row whose SETTINGS_KEY equals id, or null when nothing matches or the
	 * query fails.
	 */
	public SettingsTable getSettingsByKey(String id)
	{
		QueryBuilder<EmptyTable, Long> queryBuilder = this.getSettingsDao().getDao().queryBuilder();
		try
		{
			List<EmptyTable> result = queryBuilder.where().eq("SETTINGS_KEY", id).query();
			if (!result.isEmpty())
			{
				return (SettingsTable) result.get(0);
			}
		} catch (SQLException e)
		{
			logger.error("Failed to get settings by key {}", id, e);
		}
		return null;
	}

	public void saveSettingsItem(Settings settingsItem)
	{
		String key = settingsItem.getId();
		// we cannot have null key
		if (key == null)
		{
			return;
		}

		// The item is replaced rather than updated: any row already stored for the key is deleted
		// before the new one is created.
		SettingsTable settingsTable = new SettingsTable();
		settingsTable.setSettingsKey(settingsItem.getId());
		settingsTable.setSettings(settingsItem);
		SettingsTable existed = getSettingsByKey(settingsItem.getId());
		try
		{
			if (existed != null)
			{
				getSettingsDao().getDao().delete(existed);
			}
			getSettingsDao().getDao().create(settingsTable);
		} catch (SQLException e)
		{
			logger.error("Failed to save settings item", e);
		}
	}
}
