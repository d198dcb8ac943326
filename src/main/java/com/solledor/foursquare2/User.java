/*
 * Holds a user's id, first and last name, gender, photo, home city and relationship, all as
 * strings read from a JSON object. Tip and Mayor build their nested user through the JSONObject
 * constructor. UserExp reads the same keys plus nested objects. The static helpers parse a string,
 * a section or an array, and pass JSONException on as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable, Comparable<User> {
	private static final long	serialVersionUID	= 1790787631L;

	public String				id;
	
	public String				firstName;

	public String				lastName;

	public String				gender;

	public String				photo;

	public String				homeCity;

	public String				relationship;

	/**
	 * Every field starts as an empty string, so none is null.
	 */
	public User() {
		this.firstName = "";
		this.gender = "";
		this.id = "";
		this.relationship = "";
		this.homeCity = "";
		this.lastName = "";
		this.photo = "";
	}

	/**
	 * Every field uses optString: a missing key gives an empty string, and a number gives its text
	 * form. A null argument throws NullPointerException on the first call, which Tip and Mayor
	 * catch to leave their user null.
	 */
	public User(JSONObject json) {
		this.photo = json.optString("photo");
		this.lastName = json.optString("lastName");
		this.homeCity = json.optString("homeCity");
		this.relationship = json.optString("relationship");
		this.id = json.optString("id");
		this.gender = json.optString("gender");
		this.firstName = json.optString("firstName");
	}

	/**
	 * Every user compares equal to every other. Sorting therefore keeps input order, and a sorted
	 * set or map keyed on User holds at most one.
	 */
	@Override
	public int compareTo(User that) {
		return 0;
	}

	public static User one(String json) throws FailWhale {
		try {
			return new User(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static User one(JSONObject json) throws FailWhale {
		return new User(json);
	}

	/**
	 * The named member must be an object; otherwise getJSONObject throws and the caller gets
	 * FailWhale.
	 */
	public static User one(String json, String section) throws FailWhale {
		try {
			return new User(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<User> list(String json, String section) throws FailWhale {
		try {
			return User.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<User> list(String json) throws FailWhale {
		try {
			return User.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array gives an empty list, and null entries are skipped.
	 */
	public static ArrayList<User> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<User> list = new ArrayList<User>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new User(array.getJSONObject(i)));
		return list;
	}

}
