/*
 * Reads a named, typed group of Tip objects plus a count from a JSON object, building the items
 * through Tip.list. Tips.groups holds these groups. The usual string, section and array helpers
 * pass JSONException on as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TipGroup implements Serializable {
	private static final long	serialVersionUID	= 1085186904L;
	
	public ArrayList<Tip>	items;
	
	public int			count;
	
	public String			type;

	public String			name;
	
	/**
	 * Strings start empty, items starts as an empty list, and count is 0.
	 */
	public TipGroup() {
		this.items = new ArrayList<Tip>();
		this.type = "";
		this.name = "";
	}
	
	public TipGroup(JSONObject json) {
		this.name = json.optString("name");
		try {
			// Tip.list skips null entries but throws on any non-object entry. That throw lands in
			// the catch and leaves items empty, so one bad tip discards the whole group's items. A
			// missing "items" gives a null array and therefore an empty list.
			this.items = Tip.list(json.optJSONArray("items"));
		} catch(JSONException e) {
			this.items = new ArrayList<Tip>();
		}
		this.type = json.optString("type");
		// count is read separately and is not items.size(), so the two can differ.
		this.count = json.optInt("count");
	}
	
	public static TipGroup one(String json) throws FailWhale {
		try {
			return new TipGroup(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static TipGroup one(JSONObject json) throws FailWhale {
		return new TipGroup(json);
	}
	
	public static TipGroup one(String json, String section) throws FailWhale {
		try {
			return new TipGroup(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<TipGroup> list(String json, String section) throws FailWhale {
		try {
			return TipGroup.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<TipGroup> list(String json) throws FailWhale {
		try {
			return TipGroup.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<TipGroup> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<TipGroup> list = new ArrayList<TipGroup>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new TipGroup(array.getJSONObject(i)));
		return list;
	}

}
