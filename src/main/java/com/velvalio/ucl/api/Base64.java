package com.velvalio.ucl.api;

/**
 * Base64 in the char[] form that TextParameter stores its encrypted passwords in; the work is done
 * by android.util.Base64, without line breaks.
 */
public class Base64 {
	public static char[] encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(char[] data) {
		return android.util.Base64.decode(new String(data), android.util.Base64.NO_WRAP);
	}
}
