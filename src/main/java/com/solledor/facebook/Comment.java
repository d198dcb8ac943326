/*
 * Holds one comment parsed from a JSON object: post and comment ids, text, author id, a timestamp
 * and an optional nested Profile. The one(...) and list(...) factories read a string, a JSONObject
 * or a named member, and rethrow JSON errors from string input as FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comment implements Serializable, Comparable<Comment>
{
	private static final long serialVersionUID = -1092118460L;

	@Override
	public int compareTo(Comment that)
	{
		return 0;
	}
	public String post_id;
	public Date time;
	public String text;
	public String id;
	public Profile profile;
	public long fromid;

	public Comment()
	{
		time = new Date();
		id = "";
		text = "";
		post_id = "";
	}

	public Comment(JSONObject json)
	{
		try
		{
			// optJSONObject returns null for a missing key, and building a Profile from null then
			// fails inside this try.
			profile = new Profile(json.optJSONObject("profile"));
		}
		catch (Exception e)
		{
			// A missing profile leaves the field null
		}
		post_id = json.optString("post_id");
		try
		{
			// The value is in seconds and Date takes milliseconds, so a time of 1 becomes 1000 ms.
			// A missing time reads as 0, the epoch.
			time = new Date(json.optLong("time") * 1000);
		}
		catch (Exception e)
		{
			time = new Date(0);
		}
		text = json.optString("text");
		id = json.optString("id");
		// optLong gives 0 when fromid is missing or not numeric.
		fromid = json.optLong("fromid");
	}

	public static Comment one(String json) throws FailWhale
	{
		try
		{
			return new Comment(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Comment one(JSONObject json) throws FailWhale
	{
		return new Comment(json);
	}

	public static Comment one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Comment(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Comment> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Comment> list(String json) throws FailWhale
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

	public static ArrayList<Comment> list(JSONArray array) throws JSONException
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
		ArrayList<Comment> list = new ArrayList<Comment>(N);
		for (int i = 0; i < N; i++)
		{
			// JSON null elements are skipped; a non-object element throws JSONException to the
			// caller, losing the whole list.
			if (!array.isNull(i))
				list.add(new Comment(array.getJSONObject(i)));
		}
		return list;
	}

}
