/*
 * Holds one category read from JSON: its name, id, icon and primary flag. The static one and list
 * helpers parse text or take parsed JSON, and all of them go through the JSONObject constructor.
 * Text parse failures are rethrown as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Category implements Serializable, Comparable<Category> {
	private static final long serialVersionUID = 134849334L;
	public String icon;
	public boolean primary;
	public String id;
	public String name;

	public Category() {
		this.icon = "";
		this.id = "";
		this.name = "";
	}

	public Category(JSONObject json) {
		this.name = json.optString("name");
		// optBoolean gives false when the key is absent, so primary defaults to false. The strings
		// default to "".
		this.primary = json.optBoolean("primary");
		this.id = json.optString("id");
		this.icon = json.optString("icon");
	}

	@Override
	public int compareTo(Category that) {
		// Every pair compares equal, so a stable sort such as Collections.sort leaves categories
		// in input order.
		return 0;
	}

	public static Category one(String data) throws FailWhale {
		try { return new Category(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Category one(JSONObject json) throws FailWhale {
		return new Category(json);
	}

	public static Category one(String data, String key) throws FailWhale {
		try { return new Category(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Category> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Category> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	/**
	 * A null array yields an empty list, and null slots are skipped. A slot that is not an object
	 * throws JSONException, which the text overloads report as FailWhale.
	 */
	public static ArrayList<Category> list(JSONArray rows) throws JSONException {
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Category> list = new ArrayList<Category>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Category(rows.getJSONObject(x)));
		}
		return list;
	}
}
