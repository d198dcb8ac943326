/*
 * Reads a tip's id, text, creation time and optional author User from a JSON object. TipGroup
 * builds lists of these through list(JSONArray). The string and section helpers pass JSONException
 * on as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tip implements Serializable, Comparable<Tip> {
	private static final long	serialVersionUID	= -1788837126L;
	
	public Date	createdAt;
	
	public String	id;
	
	public String	text;

	public User	user;
	
	/**
	 * The default createdAt is the moment of construction; id and text start empty, and user stays
	 * null.
	 */
	public Tip() {
		this.createdAt = new Date();
		this.id = "";
		this.text = "";
	}
	
	public Tip(JSONObject json) {
		this.text = json.optString("text");
		this.id = json.optString("id");
		try {
			// createdAt arrives in seconds, and multiplying by 1000 gives the milliseconds Date
			// expects: 1300000000 becomes 1300000000000. The product is a long, so it does not
			// overflow int. A missing key reads as 0, which is the epoch.
			this.createdAt = new Date(json.optLong("createdAt") * 1000);
		} catch(Exception e) {
			this.createdAt = new Date(0);
		}
		// A missing or non-object "user" leaves user null; the exception from constructing with
		// null is swallowed.
		try {
			this.user = new User(json.optJSONObject("user"));
		} catch(Exception e) {
		}
	}
	
	/**
	 * Every tip compares equal to every other, so a stable sort such as Collections.sort keeps the
	 * list order unchanged.
	 */
	@Override
	public int compareTo(Tip that) {
		return 0;
	}
	
	public static Tip one(String json) throws FailWhale {
		try {
			return new Tip(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Tip one(JSONObject json) throws FailWhale {
		return new Tip(json);
	}
	
	public static Tip one(String json, String section) throws FailWhale {
		try {
			return new Tip(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<Tip> list(String json, String section) throws FailWhale {
		try {
			return Tip.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Tip> list(String json) throws FailWhale {
		try {
			return Tip.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<Tip> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<Tip> list = new ArrayList<Tip>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new Tip(array.getJSONObject(i)));
		return list;
	}

}
