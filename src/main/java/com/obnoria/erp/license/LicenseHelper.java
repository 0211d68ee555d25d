/*
 * Static shortcuts over the environment's license: the user name of an unexpired license,
 * otherwise DEMO_USER, and whether a license exists and has not expired.
 */
package com.obnoria.erp.license;

import com.obnoria.erp.helpers.LiteErp;

public class LicenseHelper {

	public static final String DEMO_USER = "DEMO_USER";
	
	public static String getUserNameOrDemo() {
		String res = DEMO_USER;
		// Any failure to fetch the license leaves the demo name in place.
		try {
			License license = LiteErp.getEnvironment().getLicenseOrThrow();
			if (license.isNotExpired()) {
				res = license.getUserName();
			}
		} catch (Exception e) {}
		return res;
	}
	
	public static boolean isLicenseValid() {
		return isLicenseValid(LiteErp.getEnvironment().getLicense());
	}
	
	public static boolean isLicenseValid(License license) {
		return license != null && license.isNotExpired();
	}
}
