/*
 * Holds one attachment parsed from a JSON object: its name, link, caption, description and a list
 * of Media entries. one(...) builds a single attachment from a string, a JSONObject or a named
 * member. list(...) builds many. In the string forms, JSON syntax or type errors are rethrown as
 * FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Attachment implements Serializable
{
	private static final long serialVersionUID = -877210690L;
	public String description;
	public String caption;
	public ArrayList<Media> media;
	public String href;
	public String name;

	public Attachment()
	{
		// Every string starts empty and the media list empty, so no field is null.
		media = new ArrayList<Media>();
		description = "";
		caption = "";
		href = "";
		name = "";
	}

	public Attachment(JSONObject json)
	{
		// optString gives an empty string for a missing key, so absent fields never throw.
		name = json.optString("name");
		href = json.optString("href");
		caption = json.optString("caption");
		try
		{
			// A missing or non-array media value gives null, which Media.list turns into an empty
			// list. A non-object element throws, and the catch then drops all media.
			media = Media.list(json.optJSONArray("media"));
		}
		catch (JSONException e)
		{
			media = new ArrayList<Media>();
		}
		description = json.optString("description");
	}

	public static Attachment one(String json) throws FailWhale
	{
		try
		{
			return new Attachment(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Attachment one(JSONObject json) throws FailWhale
	{
		return new Attachment(json);
	}

	public static Attachment one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Attachment(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Attachment> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Attachment> list(String json) throws FailWhale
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

	public static ArrayList<Attachment> list(JSONArray array) throws JSONException
	{
		int N;
		// A null array gives an empty list. JSON null elements are skipped, so the result can be
		// shorter than the array.
		if (array == null)
		{
			N = 0;
		}
		else
		{
			N = array.length();
		}
		ArrayList<Attachment> list = new ArrayList<Attachment>(N);
		for (int i = 0; i < N; i++)
		{
			if (!array.isNull(i))
				list.add(new Attachment(array.getJSONObject(i)));
		}
		return list;
	}

}
