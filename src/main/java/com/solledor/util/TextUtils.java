package com.solledor.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.solledor.twitter.Entities;
import com.solledor.twitter.Entity;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Text helpers for Twitter entities and links.
 */
public class TextUtils {
	/**
	 * The url and media entities, urls first; null entities give an empty list. The no-arg
	 * Entities() shares one list for both, which is then taken once.
	 */
	public static ArrayList<Entity> entities_array(Entities e) {
		ArrayList<Entity> list = new ArrayList<Entity>();
		if (e == null) return list;
		if (e.urls != null) list.addAll(e.urls);
		// When media and urls are one object, the list is added only once.
		if (e.media != null && e.media != e.urls) list.addAll(e.media);
		return list;
	}

	/**
	 * The text with each entity's url (the short link) replaced by its display_url; entities
	 * without a display_url leave their link as it is.
	 */
	public static String display_urls(String text, Entities e) {
		for (Entity entity : entities_array(e)) {
			// An empty url is skipped, since String.replace with "" would insert the display_url
			// between every character. Every occurrence is replaced.
			if (entity.url.length() > 0 && has_display_url(entity))
				text = text.replace(entity.url, entity.display_url);
		}
		return text;
	}

	/** Twitter gives JSON null, read as "null", or nothing for links that it did not shorten. */
	private static boolean has_display_url(Entity entity) {
		return entity.display_url.length() > 0 && !entity.display_url.equals("null");
	}

	/** Colours every display_url in the text 0x99FFFFFF. */
	public static void display_urls_colorify(SpannableStringBuilder text, Entities e) {
		String s = text.toString();
		for (Entity entity : entities_array(e)) {
			if (!has_display_url(entity)) continue;
			// Searches again from i + 1, so repeated and overlapping occurrences are all coloured,
			// even inside other text that holds the same string.
			for (int i = s.indexOf(entity.display_url); i >= 0; i = s.indexOf(entity.display_url, i + 1)) {
				// ARGB: white at alpha 0x99 (153 of 255, about 60%).
				text.setSpan(new ForegroundColorSpan(0x99FFFFFF), i, i + entity.display_url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * The decoded parameters of the url's query, e.g. {fbid=1, set=a.2} for
	 * "http://host/photo.php?fbid=1&set=a.2"; empty, never null, when it has none.
	 */
	public static HashMap<String, String> params(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		int q = url == null ? -1 : url.indexOf('?');
		// A null url, or one without '?', gives an empty map.
		if (q < 0) return params;
		String query = url.substring(q + 1);
		int hash = query.indexOf('#');
		// A "#fragment" is not part of the query.
		if (hash >= 0) query = query.substring(0, hash);
		for (String pair : query.split("&")) {
			// Empty pairs, as in "a=1&&b=2", are skipped.
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			// "flag" gives flag="". A repeated key keeps its last value, e.g. "a=1&a=2" gives a=2.
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// '+' decodes to a space. A malformed %-escape throws IllegalArgumentException.
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** The string with every regex metacharacter escaped, so that it matches itself. */
	public static String forRegex(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			// e.g. "a.b(c)" becomes "a\.b\(c\)". All other characters are kept as they are.
			if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) out.append('\\');
			out.append(c);
		}
		return out.toString();
	}
}
