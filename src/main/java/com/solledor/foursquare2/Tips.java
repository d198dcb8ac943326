/*
 * Tops a two-level tree: a count plus TipGroup groups, each holding Tip objects. Parsing flows
 * from here through TipGroup.list and each TipGroup into Tip.list and each Tip. The static helpers
 * parse strings, sections or arrays, and pass JSONException on as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tips implements Serializable {
	private static final long	serialVersionUID	= 901354452L;
	
	public int			count;
	
	public ArrayList<TipGroup>	groups;
	
	/**
	 * groups starts empty, and count stays 0.
	 */
	public Tips() {
		this.groups = new ArrayList<TipGroup>();
	}
	
	public Tips(JSONObject json) {
		// TipGroup's constructor catches its own item failures, so this catch only fires when
		// "groups" holds a non-object entry. In that case every group is dropped and groups is
		// empty. A missing "groups" also gives an empty list.
		try {
			this.groups = TipGroup.list(json.optJSONArray("groups"));
		} catch(JSONException e) {
			this.groups = new ArrayList<TipGroup>();
		}
		this.count = json.optInt("count");
	}
	
	public static Tips one(String json) throws FailWhale {
		try {
			return new Tips(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static Tips one(JSONObject json) throws FailWhale {
		return new Tips(json);
	}
	
	public static Tips one(String json, String section) throws FailWhale {
		try {
			return new Tips(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}	

	public static ArrayList<Tips> list(String json, String section) throws FailWhale {
		try {
			return Tips.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Tips> list(String json) throws FailWhale {
		try {
			return Tips.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}
	
	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<Tips> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<Tips> list = new ArrayList<Tips>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new Tips(array.getJSONObject(i)));
		return list;
	}

}
