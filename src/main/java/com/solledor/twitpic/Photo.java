/*
 * Holds one photo's metadata read from a JSON object: size, dimensions, caption, link, type,
 * timestamp and owning User. Text builders parse with org.json and wrap parse failures in
 * FailWhale, while the JSON constructor absorbs failures field by field instead of throwing.
 * Numeric fields default to 0 and string fields to empty when their keys are absent.
 */
package com.solledor.twitpic;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Photo implements Serializable, Comparable<Photo>
{
	private static final long serialVersionUID = -695213492L;
	public int size;
	public Date timestamp;
	public String text;
	public String url;
	public String id;
	public String type;
	public int height;
	public User user;
	public int width;

	/**
	 * Leaves size, height and width at 0 and user null; timestamp is the moment of construction.
	 */
	public Photo()
	{
		this.timestamp = new Date();
		this.type = "";
		this.id = "";
		this.url = "";
		this.text = "";
	}

	public Photo(JSONObject json)
	{
		this.size = json.optInt("size");

		{
			// optString gives an empty string for a missing key, which the Date(String) parser
			// rejects with IllegalArgumentException, so the timestamp falls back to the epoch, new
			// Date(0).
			try
			{
				this.timestamp = new Date(json.optString("timestamp"));
			}
			catch (Exception e)
			{
				this.timestamp = new Date(0);
			}
		}

		this.text = json.optString("text");
		this.url = json.optString("url");
		this.id = json.optString("id");
		this.type = json.optString("type");
		this.height = json.optInt("height");

		{
			// When "user" is absent, optJSONObject returns null and the User constructor throws on
			// it; the empty catch leaves user null rather than failing the whole photo.
			try
			{
				this.user = new User(json.optJSONObject("user"));
			}
			catch (Exception e)
			{
			}
		}

		this.width = json.optInt("width");
	}

	/**
	 * Returns 0 for every pair, so all photos rank equal.
	 */
	@Override
	public int compareTo(Photo that)
	{
		return 0;
	}

	/* Builders with Exception Translation */

	public static Photo one(String json) throws FailWhale
	{
		try
		{
			return new Photo(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Photo one(JSONObject json) throws FailWhale
	{
		return new Photo(json);
	}

	public static Photo one(String json, String root) throws FailWhale
	{
		try
		{
			return new Photo((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Photo> list(String json, String root) throws FailWhale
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

	public static ArrayList<Photo> list(String json) throws FailWhale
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
	 * One photo per non-null element; a null array gives an empty list, and a non-object element
	 * throws JSONException, which the text builders turn into FailWhale.
	 */
	public static ArrayList<Photo> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Photo> list = new ArrayList<Photo>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Photo(json.getJSONObject(i)));

		return list;
	}

}
