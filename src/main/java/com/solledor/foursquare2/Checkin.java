/*
 * Maps one check-in from JSON, including its creation time and nested location, venue and user
 * objects built from sub-objects. The static one and list helpers parse text or take parsed JSON,
 * and all of them end in the JSONObject constructor. Text parse failures raise FailWhale. A nested
 * part whose construction throws leaves its field null.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Checkin implements Serializable, Comparable<Checkin> {
	private static final long serialVersionUID = 1320590565L;
	public Date createdAt;
	public String type;
	public String shout;
	public String id;
	public Location location;
	public boolean isMayor;
	public Venue venue;
	public User user;

	public Checkin() {
		// location, venue and user stay null here, the same state the JSON constructor leaves when
		// building those parts throws.
		this.createdAt = new Date();
		this.type = "";
		this.shout = "";
		this.id = "";
	}

	public Checkin(JSONObject json) {
		// optJSONObject gives null for a key that is absent or not an object. If building the
		// nested value throws, the field is left null and parsing continues.
		try { this.location = new Location(json.optJSONObject("location")); }
		catch (Exception ex) { this.location = null; }
		this.id = json.optString("id");
		this.shout = json.optString("shout");
		this.type = json.optString("type");
		// The value is read as seconds and scaled to milliseconds, so 1300000000 becomes
		// 1300000000000. An absent key gives the epoch.
		try { this.createdAt = new Date(json.optLong("createdAt") * 1000); }
		catch (Exception ex) { this.createdAt = new Date(0); }
		this.isMayor = json.optBoolean("isMayor");
		try { this.venue = new Venue(json.optJSONObject("venue")); }
		catch (Exception ex) { this.venue = null; }
		try { this.user = new User(json.optJSONObject("user")); }
		catch (Exception ex) { this.user = null; }
	}

	@Override
	public int compareTo(Checkin that) {
		// All check-ins compare equal, so a stable sort keeps them in input order.
		return 0;
	}

	public static Checkin one(String data) throws FailWhale {
		try { return new Checkin(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Checkin one(JSONObject json) throws FailWhale {
		return new Checkin(json);
	}

	public static Checkin one(String data, String key) throws FailWhale {
		try { return new Checkin(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Checkin> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Checkin> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array gives an empty list, and null slots are skipped. A slot that is not an object
	 * throws JSONException.
	 */
	public static ArrayList<Checkin> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Checkin> list = new ArrayList<Checkin>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Checkin(rows.getJSONObject(x)));
		}
		return list;
	}
}
