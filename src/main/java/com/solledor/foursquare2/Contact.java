/*
 * Holds one contact read from JSON as three strings: facebook, email and twitter. The static one
 * and list helpers parse text or accept parsed JSON, and all of them build through the JSONObject
 * constructor. Text parse failures become FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Contact implements Serializable {
	private static final long serialVersionUID = 1606555352L;
	public String facebook;
	public String email;
	public String twitter;

	public Contact() {
		this.facebook = "";
		this.email = "";
		this.twitter = "";
	}

	/**
	 * Absent keys give "", so none of the three fields is ever null after this constructor runs.
	 */
	public Contact(JSONObject json) {
		this.facebook = json.optString("facebook");
		this.email = json.optString("email");
		this.twitter = json.optString("twitter");
	}

	public static Contact one(String data) throws FailWhale {
		try { return new Contact(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Contact one(JSONObject json) throws FailWhale {
		return new Contact(json);
	}

	/**
	 * getJSONObject throws when the key is absent or does not hold an object, and that error is
	 * reported as FailWhale.
	 */
	public static Contact one(String data, String key) throws FailWhale {
		try { return new Contact(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Contact> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Contact> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array gives an empty list, and null slots are skipped, so the result can be shorter
	 * than the array. A slot that is not an object throws JSONException.
	 */
	public static ArrayList<Contact> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Contact> list = new ArrayList<Contact>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Contact(rows.getJSONObject(x)));
		}
		return list;
	}
}
