/*
 * Turns a JSON object into a check-in count and a list of CheckinGroup entries. The static one and
 * list helpers parse a whole JSON string, one named member of it, or an array of such objects, and
 * then hand each object to the JSONObject constructor. Any JSONException from parsing or from a
 * missing section is passed to a new FailWhale, which is thrown instead.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HereNow implements Serializable {
	private static final long	serialVersionUID	= -96090136L;
	
	public int					count;
	
	public ArrayList<CheckinGroup>	groups;
	
	/**
	 * groups starts as an empty list, so callers can iterate it without a null check; count keeps
	 * the int default 0.
	 */
	public HereNow() {
		this.groups = new ArrayList<CheckinGroup>();
	}
	
	public HereNow(JSONObject json) {
		try {
			// If CheckinGroup.list throws JSONException, groups falls back to an empty list rather
			// than null. A missing "count" reads as 0.
			this.groups = CheckinGroup.list(json.optJSONArray("groups"));
		} catch(JSONException e) {
			this.groups = new ArrayList<CheckinGroup>();
		}
		this.count = json.optInt("count");
	}
	
	public static HereNow one(String json) throws FailWhale {
		try {
			return new HereNow(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static HereNow one(JSONObject json) throws FailWhale {
		return new HereNow(json);
	}
	
	public static HereNow one(String json, String section) throws FailWhale {
		try {
			return new HereNow(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<HereNow> list(String json, String section) throws FailWhale {
		try {
			return HereNow.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<HereNow> list(String json) throws FailWhale {
		try {
			return HereNow.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array yields an empty list. Null entries are skipped, so the result can be shorter
	 * than the array: [{…}, null] gives one item. An entry that is not an object makes
	 * getJSONObject throw, and the whole call fails.
	 */
	public static ArrayList<HereNow> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<HereNow> list = new ArrayList<HereNow>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new HereNow(array.getJSONObject(i)));
		return list;
	}

}
