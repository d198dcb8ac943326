/*
 * Holds one record of nine string fields read from a JSON object, and turns JSON text into one
 * record or a list of them. Each text builder parses with org.json, optionally steps into a named
 * root key, and passes the object to the JSON constructor, rethrowing any JSONException as
 * FailWhale. Every field is read with optString, so an absent key gives an empty string, and
 * neither constructor leaves a field null.
 */
package com.solledor.solledor;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Longer implements Serializable, Comparable<Longer>
{
	private static final long serialVersionUID = 345878823L;
	public String screen_name;
	public String store_url;
	public String long_text;
	public String uid;
	public String id;
	public String token;
	public String service;
	public String truncated;
	public String short_url;

	/**
	 * Starts every field as an empty string, the same value the JSON constructor gives for absent
	 * keys.
	 */
	public Longer()
	{
		this.screen_name = "";
		this.store_url = "";
		this.long_text = "";
		this.uid = "";
		this.id = "";
		this.token = "";
		this.service = "";
		this.truncated = "";
		this.short_url = "";
	}

	public Longer(JSONObject json)
	{
		this.short_url = json.optString("short_url");
		this.truncated = json.optString("truncated");
		this.service = json.optString("service");
		this.token = json.optString("token");
		this.id = json.optString("id");
		this.uid = json.optString("uid");
		this.long_text = json.optString("long_text");
		this.store_url = json.optString("store_url");
		this.screen_name = json.optString("screen_name");
	}

	/**
	 * Returns 0 for every pair, so all records rank equal and a stable sort keeps their existing
	 * order.
	 */
	@Override
	public int compareTo(Longer that)
	{
		return 0;
	}

	/* Builders with Exception Translation */

	public static Longer one(String json) throws FailWhale
	{
		try
		{
			return new Longer(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * Builds straight from an already parsed object, so there is no JSONException here to
	 * translate.
	 */
	public static Longer one(JSONObject json) throws FailWhale
	{
		return new Longer(json);
	}

	public static Longer one(String json, String root) throws FailWhale
	{
		try
		{
			return new Longer((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * Parses the text as an object and reads the array under root; a missing root or a non-array
	 * value raises JSONException, which comes back as FailWhale.
	 */
	public static ArrayList<Longer> list(String json, String root) throws FailWhale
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

	public static ArrayList<Longer> list(String json) throws FailWhale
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
	 * Builds one record per non-null element; a null array yields an empty list, and an element
	 * that is not an object makes getJSONObject throw JSONException. Example: [{...}, null, {...}]
	 * gives a list of two.
	 */
	public static ArrayList<Longer> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Longer> list = new ArrayList<Longer>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Longer(json.getJSONObject(i)));

		return list;
	}

}
