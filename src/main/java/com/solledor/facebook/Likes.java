/*
 * Holds like data parsed from a JSON object: a count, a user_likes flag, and a friends value kept
 * as a raw string. The one(...) and list(...) factories read a string, a JSONObject or a named
 * member, and rethrow JSON errors from string input as FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Likes implements Serializable
{
	private static final long serialVersionUID = -41709422L;
	public String friends;
	public boolean user_likes;
	public int count;

	public Likes()
	{
		friends = "";
	}

	public Likes(JSONObject json)
	{
		// optBoolean gives false when user_likes is absent, and it also accepts the strings "true"
		// and "false".
		user_likes = json.optBoolean("user_likes");
		// If friends holds an array or an object, optString returns its JSON text rather than
		// failing.
		friends = json.optString("friends");
		// A missing or non-numeric count reads as 0.
		count = json.optInt("count");
	}

	public static Likes one(String json) throws FailWhale
	{
		try
		{
			return new Likes(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Likes one(JSONObject json) throws FailWhale
	{
		return new Likes(json);
	}

	public static Likes one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Likes(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Likes> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Likes> list(String json) throws FailWhale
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
	 * A null array gives an empty list; JSON nulls are skipped, and other non-objects throw.
	 */
	public static ArrayList<Likes> list(JSONArray array) throws JSONException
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
		ArrayList<Likes> list = new ArrayList<Likes>(N);
		for (int i = 0; i < N; i++)
		{
			if (!array.isNull(i))
				list.add(new Likes(array.getJSONObject(i)));
		}
		return list;
	}

}
