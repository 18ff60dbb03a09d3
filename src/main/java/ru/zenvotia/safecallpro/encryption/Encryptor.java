/*
 * Turns a string into a lowercase hex digest using SHA-256, or SHA-1 if SHA-256 is unavailable.
 * Null or empty input, or failure of both algorithms, gives an empty string.
 */
package ru.zenvotia.safecallpro.encryption;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Locale;

public class Encryptor {
	
	public static String hash(String string) {
		String s = "";
		if (!TextUtils.isEmpty(string)) {
			MessageDigest md;
			try {
				md = MessageDigest.getInstance("SHA-256");
			} catch (Exception e) {
				try {
					md = MessageDigest.getInstance("SHA-1");
				} catch (Exception ex) {
					return s;
				}
			}
			md.update(string.getBytes(), 0, string.length());
			s = toHex(md.digest());
		}
		return s;
	}
	
	private static String toHex(byte[] bytes) {
		String s = "";
		for (int i=0; i < bytes.length; i++) {
			// Masking with 0xFF treats the byte as unsigned, and one-digit results get a leading
			// zero. So byte 0x0A becomes "0a", and every byte adds two characters, which is 64 for
			// SHA-256.
			String h = Integer.toHexString(bytes[i] & 0xFF);
			if (h.length() == 1) {
				s += "0"+h;
			} else {
				s += h;
			}
		}
		
		s = s.toLowerCase(Locale.ENGLISH);
		return s;
	}

}
