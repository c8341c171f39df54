/*
 * Static helpers over private SharedPreferences files chosen by name. The write helper stores one
 * string and saves it with commit, which finishes before returning and returns whether the save
 * worked. The read helper returns "北京" when the key is missing.
 */
package com.prirara.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPWriteAndread {

	public static Boolean writeSharedPreferences(String name, String key, String value, Context context) {
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		boolean flag = false;
		// Any non-null value passes this check; with null nothing is put, but commit still runs
		// and its result is returned.
		if (value instanceof String) {
			editor.putString(key, value);
		}
		flag = editor.commit();
		return flag;
	}
	
	public static String readSharedPreferences(String name, String key, Context context) {
		SharedPreferences sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		// Any missing key reads as "北京".
		return sp.getString(key, "北京");	
	}
}
