/*
 * Holds one media item parsed from a JSON object: its type, several source and link strings,
 * title, artist, album, and normal and expanded sizes. Attachment builds its media list through
 * list(JSONArray). The other one(...) and list(...) overloads parse strings or named members, and
 * rethrow JSON errors as FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Media implements Serializable
{
	private static final long serialVersionUID = -2145823107L;
	public String album;
	public String type;
	public int height;
	public int width;
	public String imgsrc;
	public String swfsrc;
	public String src;
	public String title;
	public int expanded_width;
	public String artist;
	public String href;
	public int expanded_height;

	/**
	 * Every string starts empty and every size at 0, the same values the JSON constructor gives
	 * for missing keys.
	 */
	public Media()
	{
		album = "";
		type = "";
		imgsrc = "";
		swfsrc = "";
		src = "";
		title = "";
		artist = "";
		href = "";
	}

	public Media(JSONObject json)
	{
		href = json.optString("href");
		artist = json.optString("artist");
		// Sizes that are missing or not numeric become 0, so a width or height of 0 cannot be told
		// apart from an absent one.
		expanded_width = json.optInt("expanded_width");
		title = json.optString("title");
		src = json.optString("src");
		swfsrc = json.optString("swfsrc");
		imgsrc = json.optString("imgsrc");
		type = json.optString("type");
		expanded_height = json.optInt("expanded_height");
		album = json.optString("album");
		height = json.optInt("height");
		width = json.optInt("width");
	}

	public static Media one(String json) throws FailWhale
	{
		try
		{
			return new Media(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Media one(JSONObject json) throws FailWhale
	{
		return new Media(json);
	}

	/**
	 * Parses the object under objectName; a missing key or a non-object value throws FailWhale.
	 */
	public static Media one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Media(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Media> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Media> list(String json) throws FailWhale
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
	 * A null array gives an empty list, so a missing media key needs no special case in
	 * Attachment. Null elements are skipped, and a non-object element throws JSONException, which
	 * Attachment catches.
	 */
	public static ArrayList<Media> list(JSONArray array) throws JSONException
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
		ArrayList<Media> list = new ArrayList<Media>(N);
		for (int i = 0; i < N; i++)
		{
			if (!array.isNull(i))
				list.add(new Media(array.getJSONObject(i)));
		}
		return list;
	}

}
