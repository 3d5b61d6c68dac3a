/*
 * Static string helpers: an emptiness test, a check for a dotted-quad IPv4 address, a lower-case
 * hex MD5 digest of UTF-8 text, and a splitter that drops empty pieces. splitString relies on
 * isEmpty, and getMD5 reads the shared HEX_DIGITS table.
 */
package xwz.p2p.upd.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class StringUtil {

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isIPAdress(String str) {
		if (str == null) {
			return false;
		}
		// The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts and then
		// fails on the empty fourth.
		String[] parts = str.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String part : parts) {
			if (part.length() == 0 || part.length() > 3) {
				return false;
			}
			for (int i = 0; i < part.length(); i++) {
				char c = part.charAt(i);
				if (c < '0' || c > '9') {
					return false;
				}
			}
			if (Integer.parseInt(part) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns 32 lower-case hex characters, or null for null input or if either checked exception
	 * is caught.
	 */
	public static String getMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			char[] out = new char[bytes.length * 2];
			for (int i = 0; i < bytes.length; i++) {
				// The mask is needed because >> sign-extends a negative byte. For 0xA5 (-91), -91
				// >> 4 is -6, and -6 & 0x0f is 10, which gives 'a'.
				out[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
			}
			return new String(out);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Empty pieces are dropped. "a,,b," split on "," gives ["a","b"]: start moves 0→2→3→5, and
	 * only the index-1 and index-4 hits add pieces.
	 */
	public static String[] splitString(String str, String separator) {
		if (isEmpty(str)) {
			return new String[0];
		}
		if (isEmpty(separator)) {
			return new String[] { str };
		}
		List<String> pieces = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = str.indexOf(separator, start)) != -1) {
			if (index > start) {
				pieces.add(str.substring(start, index));
			}
			start = index + separator.length();
		}
		if (start < str.length()) {
			pieces.add(str.substring(start));
		}
		return pieces.toArray(new String[pieces.size()]);
	}

}
