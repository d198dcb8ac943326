/*
 * Holds the click and impression URLs read from a JSON object, with builders that parse JSON text
 * into one value or a list. Both fields come from optString, so absent keys give empty strings;
 * parse failures in the text builders surface as FailWhale.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Events implements Serializable
{
	private static final long serialVersionUID = 1831968045L;
	public String impression_url;
	public String click_url;

	public Events()
	{
		this.impression_url = "";
		this.click_url = "";
	}

	/**
	 * Dereferences json, so the argument must be non-null; a missing key gives an empty string.
	 */
	public Events(JSONObject json)
	{
		this.click_url = json.optString("click_url");
		this.impression_url = json.optString("impression_url");
	}

	/* Builders with Exception Translation */

	public static Events one(String json) throws FailWhale
	{
		try
		{
			return new Events(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * Builds directly from an already parsed object; nothing here throws FailWhale.
	 */
	public static Events one(JSONObject json) throws FailWhale
	{
		return new Events(json);
	}

	public static Events one(String json, String root) throws FailWhale
	{
		try
		{
			return new Events((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * Parses the text as an object, then reads the array under root; a missing key becomes
	 * FailWhale.
	 */
	public static ArrayList<Events> list(String json, String root) throws FailWhale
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

	public static ArrayList<Events> list(String json) throws FailWhale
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
	public static ArrayList<Events> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Events> list = new ArrayList<Events>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Events(json.getJSONObject(i)));

		return list;
	}

}
