/*
 * Holds a place's name, street address, city, state and coordinates, read from a JSON object. The
 * static one and list helpers parse a JSON string, a named member, or an array, and pass any
 * JSONException to a thrown FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Location implements Serializable {
	private static final long	serialVersionUID	= 1297671513L;
	
	public float	lng;
	
	public float	lat;
	
	public String	city;

	public String	address;
	
	public String	state;

	public String	name;
	
	/**
	 * The text fields start as empty strings, never null, while lng and lat keep the float default
	 * 0.
	 */
	public Location() {
		this.state = "";
		this.name = "";
		this.city = "";
		this.address = "";
	}
	
	public Location(JSONObject json) {
		this.address = json.optString("address");
		this.city = json.optString("city");
		this.name = json.optString("name");
		// A missing "lng" or "lat" makes optDouble return NaN, and the cast keeps it NaN. The cast
		// to float also rounds to about seven significant digits, so 12.3456789 is held as roughly
		// 12.345679.
		this.lng = (float)json.optDouble("lng");
		this.lat = (float)json.optDouble("lat");
		this.state = json.optString("state");
	}
	
	public static Location one(String json) throws FailWhale {
		try {
			return new Location(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Location one(JSONObject json) throws FailWhale {
		return new Location(json);
	}
	
	/**
	 * A missing section, or one that is not an object, makes getJSONObject throw, and that is
	 * reported as FailWhale.
	 */
	public static Location one(String json, String section) throws FailWhale {
		try {
			return new Location(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<Location> list(String json, String section) throws FailWhale {
		try {
			return Location.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Location> list(String json) throws FailWhale {
		try {
			return Location.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<Location> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<Location> list = new ArrayList<Location>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new Location(array.getJSONObject(i)));
		return list;
	}

}
