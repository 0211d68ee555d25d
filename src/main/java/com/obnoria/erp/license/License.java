package com.obnoria.erp.license;

import com.obnoria.helper.BytesHelper;

import java.io.UnsupportedEncodingException;

/**
 * Parses and evaluates a license already decrypted to plain bytes; every field is set by
 * deserialize, so a fresh instance holds nulls and zero until then.
 */
public class License {
	public static final int EXPIRED_LICENSE_INFORM_DAYS = 7;
	private String userName;
	private String registrationInfo;
	/**
	 * Zero means no expiry; isNotExpired and daysBeforeExparation both test for it first.
	 */
	private long expiredDate; // 0 - indefinite, >0 epoch milliseconds
	private LicenseType type;
	private static final int VERSION_1 = 1; //first version is ONLY FULL license
	private static final int VERSION_2 = 2; //second version supports licenes particular type
	
	public String getUserName() {
		return userName;
	}

	

	public String getRegistrationInfo() {
		return registrationInfo;
	}

	public long getExpiredDate() {
		return expiredDate;
	}
	
	public LicenseType getType() {
		return type;
	}
	
	

	/**
	 * Layout: int version, int name length, name bytes, then version-specific regions, all offsets
	 * advancing by field width; a bad length surfaces as an index exception from String or
	 * BytesHelper.
	 */
	public void deserialize(byte[] licenseData) throws UnsupportedEncodingException, StringIndexOutOfBoundsException {
		long licenseVersion = BytesHelper.getInt(licenseData, 0);
		if (licenseVersion != VERSION_1 && licenseVersion != VERSION_2) {
			throw new IllegalArgumentException("Incorrect license version: " + licenseVersion);
		}
		int length;
		
		// first region. User name
		length = BytesHelper.getInt(licenseData, Integer.BYTES);
		// Name starts after the version int and the length int, so at offset 8.
		userName = new String(licenseData, Integer.BYTES * 2, length, "UTF-8");
		// For a 5-byte name the next region starts at 5 + 8 = 13.
		int currentStart = length + Integer.BYTES * 2;

		if (licenseVersion == VERSION_1) {
			// second region. Registaration info
			length = BytesHelper.getInt(licenseData, currentStart);
			currentStart += Integer.BYTES;
			registrationInfo = new String(licenseData, currentStart, length, "UTF-8");
			currentStart += length;
			
			// third region. Expire date
			expiredDate = BytesHelper.getLong(licenseData, currentStart);
			currentStart += Long.BYTES;

			// The exact-size check rejects trailing bytes, so any new field must also advance
			// currentStart.
			if (currentStart != licenseData.length) {
				throw new IllegalArgumentException("Incorrect license data size.");
			}

			// Version 1 carries no type field and always means a full license.
			type = LicenseType.FULL;
		} else {
			// second region. Registaration type
			short licenseTypeCode = BytesHelper.getShort(licenseData, currentStart);
			// An unknown code gives a null type without an error here.
			type = LicenseType.getLicenseByCode(licenseTypeCode);
			currentStart += Short.BYTES;
			
			// third region. Registaration info
			length = BytesHelper.getInt(licenseData, currentStart);
			currentStart += Integer.BYTES;
			registrationInfo = new String(licenseData, currentStart, length, "UTF-8");
			currentStart += length;

			// fourth region. Expire date
			expiredDate = BytesHelper.getLong(licenseData, currentStart);
			currentStart += Long.BYTES;
			
			if (currentStart != licenseData.length) {
				throw new IllegalArgumentException("Incorrect license data size.");
			}
		}
	}
	
	/**
	 * 
	 * @return true if don't have exparation date or exparation date is future
	 */
	public boolean isNotExpired() {
		if (expiredDate == 0) {
			return true;
		} else {
			// Valid through the expiry millisecond itself.
			return System.currentTimeMillis() <= expiredDate;
		}
	}
	
	/**
	 * 
	 * @return count days before exparation, for not exparation returns max int
	 */
	public int daysBeforeExparation() {
		if (expiredDate == 0) {
			return Integer.MAX_VALUE;
		} else {
			// Whole days are truncated and one is added, so 36 hours left gives 1 + 1 = 2; an
			// already passed date within the last day still gives 1.
			return (int) (((expiredDate -  System.currentTimeMillis()) / 1000 / 60 / 60 / 24) + 1);
		}
	}
}
