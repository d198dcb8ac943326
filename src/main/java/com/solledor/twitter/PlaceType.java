/*
 * Holds a place type's name and integer code read from a JSON object, with builders that turn JSON
 * text into one value or a list. Missing keys give an empty name and code 0; parse errors in the
 * text builders come back as FailWhale.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaceType implements Serializable
{
	private static final long serialVersionUID = -505318319L;
	public String name;
	public int code;

	public PlaceType()
	{
		this.name = "";
	}

	/**
	 * Dereferences json, so a null object throws.
	 */
	public PlaceType(JSONObject json)
	{
		this.name = json.optString("name");
		// optInt also accepts numeric strings, e.g. "7" gives 7; a missing or non-numeric value
		// gives 0.
		this.code = json.optInt("code");
	}

	/* Builders with Exception Translation */

	public static PlaceType one(String json) throws FailWhale
	{
		try
		{
			return new PlaceType(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static PlaceType one(JSONObject json) throws FailWhale
	{
		return new PlaceType(json);
	}

	public static PlaceType one(String json, String root) throws FailWhale
	{
		try
		{
			return new PlaceType((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<PlaceType> list(String json, String root) throws FailWhale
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

	/**
	 * Parses the text as a top-level array; text that is not an array becomes FailWhale.
	 */
	public static ArrayList<PlaceType> list(String json) throws FailWhale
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
	 * One value per non-null element; a null array yields an empty list.
	 */
	public static ArrayList<PlaceType> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<PlaceType> list = new ArrayList<PlaceType>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new PlaceType(json.getJSONObject(i)));

		return list;
	}

}
