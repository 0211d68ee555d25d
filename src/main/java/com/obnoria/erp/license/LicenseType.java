/*
 * License kinds, each with the numeric code stored in license data; unknown codes map to null.
 */
package com.obnoria.erp.license;

@SuppressWarnings("unused")
public enum LicenseType {
	FULL(342), MEDIUM(438), LITE(87);
	
	final private int code;
	
	public static LicenseType getLicenseByCode(int code) {
		for (LicenseType lt:LicenseType.values()) {
			if (lt.code == code) {
				return lt;
			}
		}
		return null;
	}
	
	private LicenseType(int code) {
		this.code = code;
	}
	
	/**
	 * The role is the lowercase constant name, for example FULL gives "full".
	 */
	public String getRole() {
		return name().toLowerCase();
	}
}
