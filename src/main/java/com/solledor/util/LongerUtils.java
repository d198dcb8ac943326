/*
 * Finds a trailing "(cont)" deck.ly marker in tweet text and fetches the full text it points to.
 * cont locates the marker, resolving a trailing shortened link through its URL entity, and
 * truncated_indicator covers that range with an icon. longer returns the long text for an id from
 * a shared-preferences cache, and on a miss it falls back to the REST client and stores the result
 * with a timestamp.
 */
package com.solledor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.net.FailWhale;
import com.solledor.net.SolleDorRestClient;
import com.solledor.solledor.Longer;
import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.Entities;
import com.solledor.twitter.Entity;
import com.solledor.twitter.Search;
import com.solledor.twitter.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LongerUtils {

	static String DECKLY_REGEX = "\\(cont\\) http://deck.ly/(~[A-Za-z0-9]+)";
	static Pattern pattern = Pattern.compile(DECKLY_REGEX);

	public static CachedLonger longer(String id) {
		SharedPreferences prefs = App.context().getSharedPreferences("decklonger", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		CachedLonger cl = new CachedLonger();
		// Each id uses three keys: the id holds the text, id_uid the uid and id_time the insert
		// time. The values are read before pruning, so an entry removed below is still returned on
		// this call.
		cl.text = prefs.getString(id, null);
		cl.uid = prefs.getString(id + "_uid", "");
		
		ArrayList<Long> times = new ArrayList<Long>();
		Set<String> set = prefs.getAll().keySet();
		for (String s : set) {
			if (s.endsWith("_time")) {
				times.add(prefs.getLong(s, 0));
			}
		}
		// when the cache grows past 50 entries, drop the older half
		if (times.size() > 50) {
			Collections.sort(times);
			// The median timestamp is the cut-off, and only strictly older entries are removed.
			// With 51 entries, the 25 below index 25 go and ties survive.
			long delete = times.get(times.size() / 2);
			for (String s : set) {
				if (s.endsWith("_time")) {
					long time = prefs.getLong(s, 0);
					if (time < delete) {
						String i = s.replace("_time", "");
						editor.remove(i).remove(i + "_uid").remove(s).commit();
					}
				}
			}
		}
		
		// On a server failure the warning is logged, and the result keeps null text and the ""
		// default uid; a null text is never cached.
		if (cl.text == null) {
			try {
				Longer longer = new SolleDorRestClient().longer(id);
				cl.text = longer.long_text;
				cl.uid = longer.uid;
				if (cl.text != null) {
					editor.putLong(id + "_time", System.currentTimeMillis())
							.putString(id + "_uid", longer.uid)
							.putString(id, cl.text)
							.commit();
				}
			} catch (FailWhale e) {
				Log.w(e);
			}
		}
		return cl;
	}

	public static Cont cont(Object data) {
		return cont(data, null);
	}
	
	public static Cont cont(Object data, String entity_text) {
		Entities entites;
		String full_text;
		
		if (data instanceof Status) {
			entites = ((Status) data).entities;
			full_text = ((Status) data).text;
		} else if (data instanceof Search) {
			entites = ((Search) data).entities;
			full_text = ((Search) data).text;
		} else if (data instanceof DirectMessage) {
			return null;
		} else {
			return null;
		}
		
		String s; // full_text might have been edited in entity to make regex parsing easier
		if (entity_text != null) s = entity_text;
		else s = full_text;
		
		if (s == null) return null;
		if (entites != null && entites.urls != null) {
			for (Entity tco : entites.urls) {
				// A shortened link counts only when it expands to deck.ly and ends the text. It is
				// swapped for its expansion so the pattern can match, but end is reported as the
				// unswapped length so the range fits the displayed text.
				if (tco.expanded_url.startsWith("http://deck.ly/~")) {
					int i = s.lastIndexOf(tco.url);
					if (i + tco.url.length() == s.length()) {
						Cont tmp_cont = scan(s.replace(tco.url, tco.expanded_url));
						if (tmp_cont != null) {
							return new Cont(tmp_cont.start, s.length(), tmp_cont.id);
						}
					}
				}
			}
		}
		return scan(s);
	}
	
	private static Cont scan(String s) {
		Matcher m = pattern.matcher(s);
		while (m.find()) {
			int start = m.start();
			int end = m.end();
			int groupCount = m.groupCount();
			// Only a match that ends exactly at the end of the string counts, so a marker in
			// mid-text is ignored.
			if (end == s.length() && groupCount == 1) {
				return new Cont(start, end, m.group(1));
			}
		}
		return null;
	}

	public static class Cont {
		public final String id;
		public final int start, end;

		Cont(int start, int end, String id) {
			this.start = start;
			this.end = end;
			this.id = id;
		}
	}

	public static class CachedLonger {
		public String text;
		public String uid;

		public boolean has_text() {
			return text != null && text.trim().length() > 0;
		}

		/**
		 * With cached text, a retweet ("RT @") that has a known uid and a positive uid_to_check
		 * expands only when the uids match: uid "42" with 42 gives true, with 43 false. Any other
		 * case with non-blank text gives true.
		 */
		public boolean should_expand(String retweet_original_text, long uid_to_check) {
			if (has_text()) {
				if (retweet_original_text.startsWith("RT @") && uid != null && uid_to_check > 0) {
					try {
						return String.valueOf(uid_to_check).equals(uid);
					} catch (Exception e) {
						Log.w(e);
					}
				}
				return true;
			}
			return false;
		}
	}

	public static void truncated_indicator(TextView tv, Object data) {
		// Needs a Spannable buffer, because the icon is attached in place over the range that cont
		// reports.
		if (tv.getText() instanceof Spannable) {
			Cont cont = cont(data);
			if (cont != null) {
				ImageSpan icon = new ImageSpan(App.context(), R.drawable.truncated_indicator, ImageSpan.ALIGN_BASELINE);
				Spannable s = ((Spannable) tv.getText());
				s.setSpan(icon, cont.start, cont.end, s.getSpanFlags(icon));
			}
		}
	}
}
