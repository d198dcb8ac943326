/*
 * Holds a geometry's type and coordinates as two strings read from a JSON object; Place uses it
 * for its bounding box. Coordinates are read with optString, so an array value is kept as its JSON
 * text rather than parsed into numbers.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Geo implements Serializable
{
	private static final long serialVersionUID = -696352167L;
	public String type;
	public String coordinates;

	public Geo()
	{
		this.type = "";
		this.coordinates = "";
	}

	/**
	 * Dereferences json, so a null object throws; Place catches that to leave bounding_box null.
	 */
	public Geo(JSONObject json)
	{
		this.coordinates = json.optString("coordinates");
		this.type = json.optString("type");
	}

	/* Builders with Exception Translation */

	public static Geo one(String json) throws FailWhale
	{
		try
		{
			return new Geo(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Geo one(JSONObject json) throws FailWhale
	{
		return new Geo(json);
	}

	/**
	 * Missing root or non-object value becomes FailWhale.
	 */
	public static Geo one(String json, String root) throws FailWhale
	{
		try
		{
			return new Geo((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Geo> list(String json, String root) throws FailWhale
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

	public static ArrayList<Geo> list(String json) throws FailWhale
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
	 * One geometry per non-null element; a null array yields an empty list.
	 */
	public static ArrayList<Geo> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Geo> list = new ArrayList<Geo>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Geo(json.getJSONObject(i)));

		return list;
	}

}
