/*
 * Represents one photo listed in a set, filled from JSON keys and ordered by its numeric id. The
 * static one and list helpers parse text or take parsed JSON, and all of them build through the
 * JSONObject constructor. Text parse failures are wrapped in FailWhale.
 */
package com.solledor.flickr;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PhotoInSet implements Serializable, Comparable<PhotoInSet> {
	private static final long serialVersionUID = 853752442L;
	public String secret;
	public String server;
	public String isprimary;
	public String title;
	public int farm;
	public long id;

	public PhotoInSet() {
		this.secret = "";
		this.server = "";
		this.isprimary = "";
		this.title = "";
	}

	/**
	 * Absent keys leave the strings as "" and farm and id as 0. isprimary is kept as the raw
	 * string value, not turned into a boolean.
	 */
	public PhotoInSet(JSONObject json) {
		this.farm = json.optInt("farm");
		this.title = json.optString("title");
		this.isprimary = json.optString("isprimary");
		this.id = json.optLong("id");
		this.server = json.optString("server");
		this.secret = json.optString("secret");
	}

	@Override
	public int compareTo(PhotoInSet that) {
		// Uses explicit branches instead of subtraction, so the long ids never have to be narrowed
		// to an int. Ids 7 and 12 give -1, so sorting puts the lower id first.
		return (this.id < that.id ? -1 : (this.id == that.id ? 0 : 1));
	}

	public static PhotoInSet one(String data) throws FailWhale {
		try { return new PhotoInSet(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static PhotoInSet one(JSONObject json) throws FailWhale {
		return new PhotoInSet(json);
	}

	public static PhotoInSet one(String data, String key) throws FailWhale {
		try { return new PhotoInSet(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<PhotoInSet> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<PhotoInSet> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array gives an empty list, and null slots are skipped. A slot that is not an object
	 * throws JSONException.
	 */
	public static ArrayList<PhotoInSet> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<PhotoInSet> list = new ArrayList<PhotoInSet>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new PhotoInSet(rows.getJSONObject(x)));
		}
		return list;
	}
}
