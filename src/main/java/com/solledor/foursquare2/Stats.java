/*
 * Reads two integer counters, for check-ins and for users, from a JSON object. The usual one and
 * list helpers pass JSONException on as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Stats implements Serializable {
	private static final long	serialVersionUID	= 1453275103L;
	
	public int	checkinsCount;
	
	public int	usersCount;
	
	public Stats() {
	}
	
	public Stats(JSONObject json) {
		// optInt gives 0 for a missing key and for a value it cannot read as a number, so 0 may
		// mean absent rather than zero. A fractional value is truncated: 3.9 becomes 3.
		this.checkinsCount = json.optInt("checkinsCount");
		this.usersCount = json.optInt("usersCount");
	}
	
	/**
	 * Input that is not a JSON object throws FailWhale.
	 */
	public static Stats one(String json) throws FailWhale {
		try {
			return new Stats(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Stats one(JSONObject json) throws FailWhale {
		return new Stats(json);
	}
	
	public static Stats one(String json, String section) throws FailWhale {
		try {
			return new Stats(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<Stats> list(String json, String section) throws FailWhale {
		try {
			return Stats.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Stats> list(String json) throws FailWhale {
		try {
			return Stats.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<Stats> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<Stats> list = new ArrayList<Stats>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new Stats(array.getJSONObject(i)));
		return list;
	}

}
