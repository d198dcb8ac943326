/*
 * Carries one user record from JSON: names, photo, email, twitter handle, friend status and
 * numeric ids. Users compare by id. The static one and list helpers parse text or take parsed
 * JSON, and all of them end in the JSONObject constructor. Text parse failures are rethrown as
 * FailWhale.
 */
package com.solledor.foursquare;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable, Comparable<User> {
	private static final long serialVersionUID = -983748175L;
	public String photo;
	public int id;
	public String lastname;
	public String firstname;
	public String friendstatus;
	public long facebook;
	public String email;
	public String twitter;

	/**
	 * Strings start as "" so callers can use them without null checks. id and facebook start at 0.
	 */
	public User() {
		this.twitter = "";
		this.email = "";
		this.friendstatus = "";
		this.firstname = "";
		this.lastname = "";
		this.photo = "";
	}

	public User(JSONObject json) {
		this.photo = json.optString("photo");
		this.id = json.optInt("id");
		this.lastname = json.optString("lastname");
		this.firstname = json.optString("firstname");
		this.friendstatus = json.optString("friendstatus");
		// facebook is read as a long, while email and twitter are read as strings. Absent keys
		// give 0 and "".
		this.facebook = json.optLong("facebook");
		this.email = json.optString("email");
		this.twitter = json.optString("twitter");
	}

	@Override
	public int compareTo(User that) {
		// Returns the difference of the two ids, so id 5 against id 9 gives -4 and user 5 is
		// placed first.
		return (this.id - that.id);
	}

	public static User one(String data) throws FailWhale {
		try { return new User(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static User one(JSONObject json) throws FailWhale {
		return new User(json);
	}

	public static User one(String data, String key) throws FailWhale {
		try { return new User(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<User> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<User> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array yields an empty list, and null slots are skipped. A slot that is not an object
	 * throws JSONException, which the text overloads report as FailWhale.
	 */
	public static ArrayList<User> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<User> list = new ArrayList<User>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new User(rows.getJSONObject(x)));
		}
		return list;
	}
}
