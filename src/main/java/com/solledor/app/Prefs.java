package com.solledor.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Display preferences, kept in the preferences file "prefs". textsize is in pixels at 240 dpi
 * (Chirp passes it through App.dp).
 */
public final class Prefs {
	/**
	 * The only two sizes the menu in MainActivity switches between.
	 */
	static final int NORMAL_TEXTSIZE = 27, SMALLER_TEXTSIZE = 23;

	public static int textsize = NORMAL_TEXTSIZE;

	private static SharedPreferences prefs() {
		return App.context().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	public static void init() {
		// Until init runs, textsize is NORMAL_TEXTSIZE whatever was saved.
		textsize = prefs().getInt("textsize", NORMAL_TEXTSIZE);
	}

	public static void set_textsize(int size) {
		textsize = size;
		// commit writes at once, so the size survives the process ending right after.
		prefs().edit().putInt("textsize", size).commit();
	}
}
