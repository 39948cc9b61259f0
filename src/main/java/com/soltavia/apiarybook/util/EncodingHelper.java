/*
 * Converts between UTF-8 text and single-line Base64 with no line breaks. Any failure is logged
 * and returns "", the same result that empty input gives.
 */
package com.soltavia.apiarybook.util;

import android.util.Base64;
import android.util.Log;

public class EncodingHelper {
	
	public static String decode(String encodedString) {
		try {
			byte[]data = Base64.decode(encodedString, Base64.NO_WRAP);			
			return new String(data, "UTF-8");
			
		} catch (Exception e) {
			Log.e("EncodingHelper", e.toString());
		}
		
		return "";		
	}

	public static String encode(String content) {
		try {
			byte[]data = content.getBytes("UTF-8");
			return Base64.encodeToString(data, Base64.NO_WRAP);
			
		} catch (Exception e) {
			Log.e("EncodingHelper", e.toString());
		}
		
		return "";
	}
}
