/*
 * Holds a user's numeric id and screen name read from a JSON object, with builders that parse JSON
 * text into one user or a list and rethrow JSONException as FailWhale. The JSON constructor
 * dereferences its argument, so a null object throws, and Photo relies on that to leave its user
 * null.
 */
package com.solledor.twitpic;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class User implements Serializable, Comparable<User>
{
	private static final long serialVersionUID = -1508906604L;
	public long id;
	public String screen_name;

	/**
	 * id stays 0 here, the same value optLong gives for a missing key.
	 */
	public User()
	{
		this.screen_name = "";
	}

	public User(JSONObject json)
	{
		this.id = json.optLong("id");
		this.screen_name = json.optString("screen_name");
	}

	/**
	 * Orders by id with Long.compare; example: ids 5 and 9 give a negative result, so 5 sorts
	 * first.
	 */
	@Override
	public int compareTo(User that)
	{
		return Long.compare(this.id, that.id);
	}

	/* Builders with Exception Translation */

	public static User one(String json) throws FailWhale
	{
		try
		{
			return new User(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static User one(JSONObject json) throws FailWhale
	{
		return new User(json);
	}

	public static User one(String json, String root) throws FailWhale
	{
		try
		{
			return new User((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<User> list(String json, String root) throws FailWhale
	{
		try
		{
			return list((new JSONObject(json)).getJSONArray(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<User> list(String json) throws FailWhale
	{
		try
		{
			return list(new JSONArray(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * One user per non-null element; a null array yields an empty list.
	 */
	public static ArrayList<User> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<User> list = new ArrayList<User>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new User(json.getJSONObject(i)));

		return list;
	}

}
