/*
 * Holds one image entry read from JSON: its label, url, media, source and pixel size. The static
 * one and list helpers parse text or accept parsed JSON, and all of them build through the
 * JSONObject constructor. Text that fails to parse is rethrown as FailWhale.
 */
package com.solledor.flickr;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Photo implements Serializable {
	private static final long serialVersionUID = -91357932L;
	public String label;
	public String url;
	public String media;
	public int height;
	public String source;
	public int width;

	public Photo() {
		this.source = "";
		this.media = "";
		this.url = "";
		this.label = "";
	}

	/**
	 * Absent keys give "" for the strings and 0 for height and width, so no field is left null.
	 */
	public Photo(JSONObject json) {
		this.label = json.optString("label");
		this.url = json.optString("url");
		this.media = json.optString("media");
		this.height = json.optInt("height");
		this.source = json.optString("source");
		this.width = json.optInt("width");
	}

	public static Photo one(String data) throws FailWhale {
		try { return new Photo(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Photo one(JSONObject json) throws FailWhale {
		return new Photo(json);
	}

	/**
	 * Throws FailWhale when the text is not an object or when the key is absent or does not hold
	 * an object.
	 */
	public static Photo one(String data, String key) throws FailWhale {
		try { return new Photo(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Photo> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Photo> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array yields an empty list, and null slots are dropped. A slot that is not an object
	 * throws JSONException, which the text overloads turn into FailWhale.
	 */
	public static ArrayList<Photo> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Photo> list = new ArrayList<Photo>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Photo(rows.getJSONObject(x)));
		}
		return list;
	}
}
