/*
 * Stores string values in a private SharedPreferences file, each one AES/CBC-encrypted under a
 * 256-bit key that SHA-256 derives from the secret passed in. put encrypts with a fresh IV and
 * writes Base64 of the IV followed by the ciphertext; getString reverses that and gives null on
 * any failure. With encryptKeys set, each preference name goes through HMAC-SHA256 under the same
 * key. The same name therefore always maps to the same stored entry, so lookups still work.
 */
package com.weltavel.aicmobile.usercredentials;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences whose values are stored AES-encrypted with a key made from the given secret.
 * With encryptKeys the preference names are stored as keyed hashes too.
 */
public class SecurePreferences {

	private final SharedPreferences preferences;
	private final SecretKeySpec key;
	private final boolean encryptKeys;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		try {
			// SHA-256 gives 32 bytes whatever the secret's length, so the key is always AES-256.
			// Any failure here, a null secret included, surfaces as IllegalStateException.
			this.key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes("UTF-8")), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(toKey(key)).commit();
		} else {
			preferences.edit().putString(toKey(key), encrypt(value)).commit();
		}
	}

	/**
	 * Returns null when nothing is stored under the key or the stored value can't be decrypted.
	 */
	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		return stored == null ? null : decrypt(stored);
	}

	private String toKey(String key) {
		if (!encryptKeys) {
			return key;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(this.key);
			return Base64.encodeToString(mac.doFinal(key.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String encrypt(String value) {
		try {
			// A new random IV on each write makes two puts of the same value store different text.
			// decrypt finds the IV again as the first 16 bytes.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
			byte[] out = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, out, 0, iv.length);
			System.arraycopy(sealed, 0, out, iv.length, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String decrypt(String stored) {
		try {
			byte[] in = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// Stored text shorter than 16 bytes makes IvParameterSpec throw, and the catch turns
			// that into null, as it does for any other decoding failure.
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
			return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}
}
