package com.solledor.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.solledor.app.App;
import com.solledor.column.ColumnManager;
import com.solledor.column.PollService;
import com.solledor.column.WakeupAlarm;
import com.solledor.contacts.ContactService;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in accounts, kept across restarts in the preferences "accounts": any number of
 * Twitter accounts (twt is the default one) and at most one Facebook, Buzz and Foursquare account.
 * Ids are local, persistent and never reused.
 */
public class AccountManager {

	/**
	 * These point into accounts and are set only through slot() or init().
	 */
	public static Account twt, fb, buzz, fsq;

	private static final ArrayList<Account> accounts = new ArrayList<Account>();
	/**
	 * Only ever grows and is saved with the list, so a removed account's id is never given out
	 * again.
	 */
	private static int next_id = 1;

	public static class Account implements Serializable {
		private static final long serialVersionUID = 1L;

		/** 0 Twitter, 1 Facebook, 2 Buzz, 3 Foursquare. */
		public int type;
		public int id;
		public String uid;
		public String screen_name;
		public String avatar;
		public boolean protected_;
		String token;
		String secret;

		public Account(int type, String uid, String screen_name, String avatar, String token, String secret) {
			this.type = type;
			this.uid = uid;
			this.screen_name = screen_name;
			this.avatar = avatar;
			this.token = token;
			this.secret = secret;
		}

		/** The uid as a number, 0 when it is not one. */
		public long uid() {
			try {
				return Long.parseLong(uid);
			} catch (Exception e) {
				return 0;
			}
		}

		public String type_title() {
			return new String[]{"twitter", "facebook", "buzz", "foursquare"}[type];
		}

		/** A copy from an Intent or a file is the kept account itself. */
		private Object readResolve() {
			// Account does not override equals, so contains() and == only match the kept instance.
			// An id no longer kept returns the copy.
			Account a = get(id);
			return a != null ? a : this;
		}
	}

	public static synchronized void init() {
		// Cleared first so that calling init again does not duplicate entries.
		accounts.clear();
		twt = fb = buzz = fsq = null;
		SharedPreferences prefs = prefs();
		next_id = prefs.getInt("next_id", 1);
		try {
			JSONArray list = new JSONArray(prefs.getString("accounts", "[]"));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Account a = new Account(o.getInt("type"), o.getString("uid"), o.optString("screen_name"), o.optString("avatar"), o.optString("token", null), o.optString("secret", null));
				a.id = o.getInt("id");
				a.protected_ = o.optBoolean("protected");
				accounts.add(a);
				slot(a);
			}
		} catch (JSONException e) {
			// Any malformed entry empties the list.
			accounts.clear();
		}
		// Ids start at 1, so the saved -1 for "no default" never matches. Otherwise the first
		// stored Twitter account becomes the default.
		twt = get(prefs.getInt("twt", -1));
		if (twt == null)
			for (Account a : accounts)
				if (a.type == 0) { twt = a; break; }
	}

	/**
	 * Keeps a newly signed-in account and returns the kept one: a Twitter account already kept
	 * (same uid) takes the new token; a Facebook, Buzz or Foursquare account replaces the one
	 * before it. The first Twitter account becomes the default.
	 */
	public static synchronized Account add(Account a) {
		Account old = null;
		for (Account b : accounts)
			if (b.type == a.type && (a.type != 0 || b.uid.equals(a.uid))) old = b;
		// The existing object and its id stay, so references to it remain valid.
		if (old != null && a.type == 0) {
			old.token = a.token;
			old.secret = a.secret;
			old.screen_name = a.screen_name;
			old.avatar = a.avatar;
			old.protected_ = a.protected_;
			a = old;
		} else {
			if (old != null) accounts.remove(old);
			// A replacing account gets a new id, never the old one's.
			a.id = next_id++;
			accounts.add(a);
			slot(a);
		}
		if (twt == null && a.type == 0) {
			twt = a;
			// columns made before the first sign-in hold no account: they move to it
			if (ColumnManager.initialised()) {
				ColumnManager.the.default_twitter_account_changed(null, a);
				ColumnManager.the.reload_default_twitter_columns();
				// the app started with no account that can tweet, so App.onCreate armed none of these
				PollService.setAlarmEnabled(true);
				ContactService.setAlarmEnabled(true);
				WakeupAlarm.setAlarmEnabled(true);
			}
		}
		// Every change is written straight away; commit() writes synchronously.
		save();
		return a;
	}

	private static void slot(Account a) {
		if (a.type == 1) fb = a;
		else if (a.type == 2) buzz = a;
		else if (a.type == 3) fsq = a;
	}

	public static boolean can_tweet() { return twt != null; }
	public static boolean can_fb() { return fb != null; }
	public static boolean can_buzz() { return buzz != null; }
	public static boolean can_4sq() { return fsq != null; }

	public static synchronized ArrayList<Account> all_composable_accounts() {
		// A copy, so callers can iterate without holding the lock.
		return new ArrayList<Account>(accounts);
	}

	public static synchronized Account get(int id) {
		for (Account a : accounts)
			if (a.id == id) return a;
		return null;
	}

	public static synchronized int twitter_count() {
		int n = 0;
		for (Account a : accounts)
			if (a.type == 0) n++;
		return n;
	}

	public static synchronized void update_avatar(Account a, String url) {
		a.avatar = url;
		save();
	}

	public static synchronized void update_protected_(Account a, boolean protected_) {
		a.protected_ = protected_;
		save();
	}

	private static SharedPreferences prefs() {
		return App.context().getSharedPreferences("accounts", Context.MODE_PRIVATE);
	}

	private static void save() {
		JSONArray list = new JSONArray();
		try {
			for (Account a : accounts)
				list.put(new JSONObject().put("type", a.type).put("id", a.id).put("uid", a.uid)
						.put("screen_name", a.screen_name).put("avatar", a.avatar).put("protected", a.protected_)
						.put("token", a.token).put("secret", a.secret));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		prefs().edit().putString("accounts", list.toString()).putInt("next_id", next_id)
				.putInt("twt", twt == null ? -1 : twt.id).commit();
	}
}
