/*
 * Loads the license file from a user directory, decrypts its bytes with an RSA public key read
 * from a class resource, and passes the plain bytes to License.deserialize. readLicense calls
 * decrypt, which calls readPublicKeyFromFile, so the key is read again on every call and nothing
 * is cached. Failures after the file check are wrapped as LicenseException carrying the cause's
 * message.
 */
package com.obnoria.erp.license;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class LicenseManager {
	
	
	public static class LicenseException extends Exception {
		
		private static final long serialVersionUID = 1L;

		public LicenseException(String message) {
			super(message);
		}
	}

	public static final String LICENSE_FILENAME = "LiteErp.license";
	private static final String PUBLIC_KEY_FILENAME = "public.key";
	private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1PADDING";

	public LicenseManager() {
	}

	public License readLicense(File userDir) throws FileNotFoundException, LicenseException {
		File licensefile = new File(userDir, LICENSE_FILENAME);
		byte[] bytes;
		// A missing file surfaces as FileNotFoundException rather than LicenseException, so
		// callers can tell "no license" from "bad license".
		if (licensefile.exists()) {
			bytes = new byte[(int) licensefile.length()];
			FileInputStream fis = new FileInputStream(licensefile);
			try {
				fis.read(bytes);
				fis.close();
			} catch (IOException e) {
				throw new LicenseException("Error reading file. " + e.getLocalizedMessage());
			}
		} else {
			throw new FileNotFoundException();
		}
		// Any exception from decryption or parsing, including IllegalArgumentException for a bad
		// version or size, becomes a LicenseException.
		try {
			return decrypt(bytes);
		} catch (Exception e) {
			throw new LicenseException("Error decrypting license file. " + e.getLocalizedMessage());
		}
	}

	public License decrypt(byte[] bytes) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		PublicKey publicKey = readPublicKeyFromFile();
		Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
		// Decrypting with the public key only accepts data produced with the matching private key;
		// other input normally fails the padding check in doFinal.
		cipher.init(Cipher.DECRYPT_MODE, publicKey);
		byte[] decryptedData = cipher.doFinal(bytes);
		// and now deserialize
		License l = new License();
		l.deserialize(decryptedData);
		return l;
	}

	

	// any error while reading the key is reported as InvalidKeyException
	private PublicKey readPublicKeyFromFile() throws InvalidKeyException {
		// The resource name is resolved relative to this class's package and must hold two
		// serialized BigIntegers, modulus first, then exponent.
		InputStream is = getClass().getResourceAsStream(PUBLIC_KEY_FILENAME);
		try (ObjectInputStream oin = new ObjectInputStream(new BufferedInputStream(is))) {			
			BigInteger m = (BigInteger) oin.readObject();
			BigInteger e = (BigInteger) oin.readObject();
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory fact = KeyFactory.getInstance("RSA");
			PublicKey publicKey = fact.generatePublic(keySpec);
			return publicKey;
		} catch (Exception e) {
			throw new InvalidKeyException("Spurious serialisation error. " + e.getMessage());
		}
	}
}
