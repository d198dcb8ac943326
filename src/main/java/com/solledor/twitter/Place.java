/*
 * Holds one location read from a JSON object: its names, type, street address, country and country
 * code, plus a Geo bounding box. String fields default to empty when keys are absent. The bounding
 * box is built in its own try block: a missing "bounding_box" makes optJSONObject return null, the
 * Geo constructor throws on it, and the field stays null while the rest of the place still loads.
 * Text builders parse with org.json and rethrow JSONException as FailWhale.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Place implements Serializable
{
	private static final long serialVersionUID = -698892518L;
	public String place_type;
	public String full_name;
	public String street_address;
	public String country;
	public String country_code;
	public String name;
	public Geo bounding_box;

	/**
	 * bounding_box stays null.
	 */
	public Place()
	{
		this.place_type = "";
		this.full_name = "";
		this.street_address = "";
		this.country = "";
		this.country_code = "";
		this.name = "";
	}

	public Place(JSONObject json)
	{
		this.name = json.optString("name");
		this.country_code = json.optString("country_code");
		this.country = json.optString("country");

		{
			try
			{
				this.bounding_box = new Geo(json.optJSONObject("bounding_box"));
			}
			catch (Exception e)
			{
			}
		}

		this.street_address = json.optString("street_address");
		this.full_name = json.optString("full_name");
		this.place_type = json.optString("place_type");
	}

	/* Builders with Exception Translation */

	public static Place one(String json) throws FailWhale
	{
		try
		{
			return new Place(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Place one(JSONObject json) throws FailWhale
	{
		return new Place(json);
	}

	/**
	 * Missing root or non-object value becomes FailWhale.
	 */
	public static Place one(String json, String root) throws FailWhale
	{
		try
		{
			return new Place((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Place> list(String json, String root) throws FailWhale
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

	public static ArrayList<Place> list(String json) throws FailWhale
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
	 * One place per non-null element; a null array yields an empty list.
	 */
	public static ArrayList<Place> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Place> list = new ArrayList<Place>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Place(json.getJSONObject(i)));

		return list;
	}

}
