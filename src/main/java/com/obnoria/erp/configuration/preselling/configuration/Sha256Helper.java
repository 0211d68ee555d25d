/*
 * Reads a stream to its end through a 4096-byte buffer, feeds each chunk to a SHA-256 digest, and
 * returns the digest as lowercase hexadecimal text.
 */
package com.obnoria.erp.configuration.preselling.configuration;

import java.io.InputStream;
import java.security.MessageDigest;

final class Sha256Helper {

	private Sha256Helper() {
	}

	/**
	 * The stream is not closed here, so the caller keeps ownership of it and must close it.
	 */
	static String calculate(InputStream in) throws Exception {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] buffer = new byte[4096];
		int read;

		// read returns -1 only at the end of the stream, and a zero-byte read adds nothing to the
		// digest.
		while ((read = in.read(buffer)) >= 0) {
			sha256.update(buffer, 0, read);
		}

		return toHex(sha256.digest());
	}

	private static String toHex(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte bb : b) {
			// %02x gives two lowercase hex digits per byte, so the 32-byte SHA-256 digest becomes
			// 64 characters.
			sb.append(String.format("%02x", bb));
		}
		return sb.toString();
	}
}
