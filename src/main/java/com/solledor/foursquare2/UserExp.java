/*
 * Reads the same string fields as User plus nested Contact, Badges and Mayorships objects from one
 * JSON object. Each nested object is built in its own try, so a failure in one does not stop the
 * others or the plain fields. The static one and list helpers parse a string, a named member or an
 * array, and pass JSONException on as FailWhale.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserExp implements Serializable, Comparable<UserExp> {
	private static final long	serialVersionUID	= -164372337L;
	
	public String				id;
	
	public String				firstName;

	public String				lastName;

	public String				gender;

	public String				photo;

	public String				homeCity;

	public String				relationship;

	public Contact				contact;

	public Badges				badges;

	public Mayorships			mayorships;

	/**
	 * The string fields start empty, but contact, badges and mayorships stay null here.
	 */
	public UserExp() {
		this.firstName = "";
		this.gender = "";
		this.id = "";
		this.relationship = "";
		this.homeCity = "";
		this.lastName = "";
		this.photo = "";
	}

	/**
	 * Missing string keys become empty strings. Each nested constructor runs in its own try that
	 * catches any Exception, so a failure leaves only that field null and parsing continues with
	 * the next key.
	 */
	public UserExp(JSONObject json) {
		this.photo = json.optString("photo");
		this.lastName = json.optString("lastName");
		this.homeCity = json.optString("homeCity");
		this.relationship = json.optString("relationship");
		try {
			this.contact = new Contact(json.optJSONObject("contact"));
		} catch(Exception e) {
		}
		this.id = json.optString("id");
		this.gender = json.optString("gender");
		this.firstName = json.optString("firstName");
		try {
			this.badges = new Badges(json.optJSONObject("badges"));
		} catch(Exception e) {
		}
		// A missing or non-object "mayorships" passes null. Its optJSONArray call throws
		// NullPointerException, so mayorships stays null rather than becoming an empty Mayorships.
		try {
			this.mayorships = new Mayorships(json.optJSONObject("mayorships"));
		} catch(Exception e) {
		}
	}

	/**
	 * Every instance compares equal to every other, so sorting keeps input order.
	 */
	@Override
	public int compareTo(UserExp that) {
		return 0;
	}

	public static UserExp one(String json) throws FailWhale {
		try {
			return new UserExp(new JSONObject(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static UserExp one(JSONObject json) throws FailWhale {
		return new UserExp(json);
	}

	/**
	 * A missing or non-object section makes getJSONObject throw, which is reported as FailWhale.
	 */
	public static UserExp one(String json, String section) throws FailWhale {
		try {
			return new UserExp(new JSONObject(json).getJSONObject(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<UserExp> list(String json, String section) throws FailWhale {
		try {
			return UserExp.list(new JSONObject(json).getJSONArray(section));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	public static ArrayList<UserExp> list(String json) throws FailWhale {
		try {
			return UserExp.list(new JSONArray(json));
		} catch(JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * A null array gives an empty list. Null entries are skipped, and a non-object entry throws
	 * JSONException to the caller.
	 */
	public static ArrayList<UserExp> list(JSONArray array) throws JSONException {
		int count = array == null ? 0 : array.length();
		ArrayList<UserExp> list = new ArrayList<UserExp>(count);
		for(int i = 0; i < count; i++) if(!array.isNull(i)) list.add(new UserExp(array.getJSONObject(i)));
		return list;
	}

}
