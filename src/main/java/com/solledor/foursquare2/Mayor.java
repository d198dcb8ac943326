/*
 * Reads a count and an optional User from a JSON object. It offers the same string, section and
 * array parsers as the other model classes, each passing JSONException on inside a FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mayor implements Serializable {
	private static final long	serialVersionUID	= 1457649757L;
	
	public User	user;
	
	public int	count;
	
	/**
	 * Leaves user null and count 0.
	 */
	public Mayor() {
	}
	
	public Mayor(JSONObject json) {
		// A missing "count" reads as 0.
		this.count = json.optInt("count");
		// When "user" is absent or not an object, optJSONObject gives null. The User constructor's
		// first call on it then throws NullPointerException, which is swallowed here. user
		// therefore stays null, and callers must check it.
		try {
			this.user = new User(json.optJSONObject("user"));
		} catch(Exception e) {
		}
	}
	
	public static Mayor one(String json) throws FailWhale {
		try {
			return new Mayor(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Mayor one(JSONObject json) throws FailWhale {
		return new Mayor(json);
	}
	
	public static Mayor one(String json, String section) throws FailWhale {
		try {
			return new Mayor(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<Mayor> list(String json, String section) throws FailWhale {
		try {
			return Mayor.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Mayor> list(String json) throws FailWhale {
		try {
			return Mayor.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array yields an empty list, and null elements are skipped rather than added as null.
	 */
	public static ArrayList<Mayor> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<Mayor> list = new ArrayList<Mayor>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new Mayor(array.getJSONObject(i)));
		return list;
	}

}
