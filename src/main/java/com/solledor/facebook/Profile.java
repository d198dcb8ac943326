/*
 * Holds a profile parsed from a JSON object: a numeric id, a name and two picture links. Profiles
 * sort by id. The one(...) and list(...) factories read a string, a JSONObject or a named member,
 * and rethrow JSON errors from string input as FailWhale. Comment and Notification each build one
 * from their nested profile object.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Profile implements Serializable, Comparable<Profile>
{
	private static final long serialVersionUID = 686863106L;

	@Override
	public int compareTo(Profile that)
	{
		// Explicit comparisons, instead of subtracting the longs, avoid overflow and an int cast.
		// Ids 5 and 9 give -1, and equal ids give 0.
		return id < that.id ? -1 : (id > that.id ? 1 : 0);
	}
	public String pic_square;
	public String pic_big;
	public String name;
	public long id;

	public Profile()
	{
		pic_square = "";
		pic_big = "";
		name = "";
	}

	/**
	 * Missing strings become empty and a missing id becomes 0, so profiles parsed without ids all
	 * compare equal.
	 */
	public Profile(JSONObject json)
	{
		name = json.optString("name");
		pic_big = json.optString("pic_big");
		id = json.optLong("id");
		pic_square = json.optString("pic_square");
	}

	public static Profile one(String json) throws FailWhale
	{
		try
		{
			return new Profile(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Profile one(JSONObject json) throws FailWhale
	{
		return new Profile(json);
	}

	public static Profile one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Profile(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Profile> list(String json, String arrayName) throws FailWhale
	{
		try
		{
			return list(new JSONObject(json).getJSONArray(arrayName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Profile> list(String json) throws FailWhale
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

	public static ArrayList<Profile> list(JSONArray array) throws JSONException
	{
		int N;
		if (array == null)
		{
			N = 0;
		}
		else
		{
			N = array.length();
		}
		ArrayList<Profile> list = new ArrayList<Profile>(N);
		for (int i = 0; i < N; i++)
		{
			// Null elements are skipped, so the result can be shorter than the capacity it was
			// given.
			if (!array.isNull(i))
				list.add(new Profile(array.getJSONObject(i)));
		}
		return list;
	}

}
