/*
 * Encrypts text with DES under an 8-byte key and Base64-encodes the result, and decrypts the
 * reverse way. Both check the key length before building the key through SecretKeyFactory.
 */
package ar.com.cyrirel.common.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import java.util.Base64;

public class SecurityUtilities {
			
	
	/**
	 * Static, unlike decrypt. The "DES" transformation uses the provider's default mode and
	 * padding. Text becomes bytes in the platform default charset.
	 */
	public static String encrypt(String clearText, byte secret[])
			throws Exception {
		Key key = null;
		String cipherTextB64 = "";
		try {
			if (secret.length != 8)
				throw new Exception("Parametro invalido, la clave debe tener 8 bytes");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(new DESKeySpec(secret));
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cipherText = cipher.doFinal(clearText.getBytes());
			cipherTextB64 = Base64.getEncoder().encodeToString(cipherText);
		} catch (Exception ex) {
			throw ex;
		}
		return cipherTextB64;
	}

	/**
	 * Needs an instance. The MIME decoder ignores line breaks in the input. The key,
	 * transformation and charset must match those used by encrypt.
	 */
	public String decrypt(String cipherTextB64, byte[] secret)
			throws Exception {
		String clearText = "";
		Key key = null;
		try {
			if (secret.length != 8)
				throw new Exception("Parametro invalido, la clave debe tener 8 bytes");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			key = keyFactory.generateSecret(new DESKeySpec(secret));
			Cipher cipher = Cipher.getInstance("DES");
			byte[] cipherText = Base64.getMimeDecoder().decode(cipherTextB64);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] bclearText = cipher.doFinal(cipherText);
			clearText = new String(bclearText);
		} catch (Exception ex) {
			throw ex;
		}
		return clearText;
	}

	
}
