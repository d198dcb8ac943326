/*
 * Reads a count and a list of Venue items from a JSON object. The string, section and array
 * helpers parse first and then call the JSONObject constructor, passing any JSONException to a
 * thrown FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Mayorships implements Serializable {
	private static final long		serialVersionUID	= 1680930338L;
	
	public int			count;
	
	public ArrayList<Venue>	items;
	
	/**
	 * items starts empty, not null.
	 */
	public Mayorships() {
		this.items = new ArrayList<Venue>();
	}
	
	public Mayorships(JSONObject json) {
		// If Venue.list throws JSONException, items becomes an empty list, not null.
		try {
			this.items = Venue.list(json.optJSONArray("items"));
		} catch(JSONException e) {
			this.items = new ArrayList<Venue>();
		}
		// count comes straight from the JSON and is not derived from items.size(), so the two can
		// differ, e.g. count 5 with only 3 items parsed.
		this.count = json.optInt("count");
	}
	
	public static Mayorships one(String json) throws FailWhale {
		try {
			return new Mayorships(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Mayorships one(JSONObject json) throws FailWhale {
		return new Mayorships(json);
	}
	
	public static Mayorships one(String json, String section) throws FailWhale {
		try {
			return new Mayorships(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	/**
	 * The named member must be a JSON array; an object or a missing key throws and is reported as
	 * FailWhale.
	 */
	public static ArrayList<Mayorships> list(String json, String section) throws FailWhale {
		try {
			return Mayorships.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Mayorships> list(String json) throws FailWhale {
		try {
			return Mayorships.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<Mayorships> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<Mayorships> list = new ArrayList<Mayorships>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new Mayorships(array.getJSONObject(i)));
		return list;
	}

}
