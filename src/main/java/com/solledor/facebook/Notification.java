/*
 * Holds one notification parsed from a JSON object: ids, type strings, title and body text, a
 * link, the sender id, the creation time and an optional nested Profile. The one(...) and
 * list(...) factories read a string, a JSONObject or a named member, and rethrow JSON errors from
 * string input as FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Notification implements Serializable
{
	private static final long serialVersionUID = 1418217344L;
	public Date created_time;
	public String object_type;
	public String body_text;
	public String object_id;
	public String type;
	public String href;
	public String title_text;
	public long sender_id;
	public Profile profile;
	public long notification_id;

	/**
	 * Defaults are empty strings, zero ids, the current time and a null profile.
	 */
	public Notification()
	{
		created_time = new Date();
		object_type = "";
		body_text = "";
		object_id = "";
		type = "";
		href = "";
		title_text = "";
	}

	public Notification(JSONObject json)
	{
		title_text = json.optString("title_text");
		href = json.optString("href");
		try
		{
			// A missing profile key gives null, and building a Profile from null fails inside this
			// try.
			profile = new Profile(json.optJSONObject("profile"));
		}
		catch (Exception e)
		{
			// A missing profile leaves the field null
		}
		// Numeric ids use optLong, so a missing id reads as 0; object_id, by contrast, is kept as
		// a string.
		notification_id = json.optLong("notification_id");
		try
		{
			// created_time arrives in seconds, and multiplying by 1000 gives Date milliseconds.
			// For example, 60 becomes 60000 ms, one minute after the epoch. A missing value gives
			// the epoch itself.
			created_time = new Date(json.optLong("created_time") * 1000);
		}
		catch (Exception e)
		{
			created_time = new Date(0);
		}
		type = json.optString("type");
		sender_id = json.optLong("sender_id");
		object_id = json.optString("object_id");
		body_text = json.optString("body_text");
		object_type = json.optString("object_type");
	}

	public static Notification one(String json) throws FailWhale
	{
		try
		{
			return new Notification(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Notification one(JSONObject json) throws FailWhale
	{
		return new Notification(json);
	}

	public static Notification one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Notification(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Notification> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Notification> list(String json) throws FailWhale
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

	public static ArrayList<Notification> list(JSONArray array) throws JSONException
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
		ArrayList<Notification> list = new ArrayList<Notification>(N);
		for (int i = 0; i < N; i++)
		{
			// JSON nulls are skipped; a non-object element stops the whole list with
			// JSONException.
			if (!array.isNull(i))
				list.add(new Notification(array.getJSONObject(i)));
		}
		return list;
	}

}
