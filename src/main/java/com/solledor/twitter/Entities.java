/*
 * Groups the url and media entries attached to a message, each parsed into Entity objects. The
 * JSON constructor reads the "urls" and "media" arrays through Entity.list, so an absent array
 * gives an empty list and a malformed element resets only that one list to empty. Text builders
 * parse with org.json and rethrow JSONException as FailWhale.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Entities implements Serializable
{
	private static final long serialVersionUID = 1193755280L;
	public ArrayList<Entity> media;
	public ArrayList<Entity> urls;

	/**
	 * Each field gets a list of its own.
	 */
	public Entities()
	{
		this.urls = new ArrayList<Entity>();
		this.media = new ArrayList<Entity>();
	}

	/**
	 * optJSONArray returns null for a missing key and Entity.list turns null into an empty list,
	 * so once this constructor returns neither field is null.
	 */
	public Entities(JSONObject json)
	{
		try
		{
			this.urls = Entity.list(json.optJSONArray("urls"));
		}
		catch (JSONException e)
		{
			// An element that is not an object makes getJSONObject throw, and the whole urls list
			// is replaced by an empty one, not just that element.
			this.urls = new ArrayList<Entity>();
		}

		try
		{
			this.media = Entity.list(json.optJSONArray("media"));
		}
		catch (JSONException e)
		{
			// Same rule for media, handled apart so a bad urls array does not empty media.
			this.media = new ArrayList<Entity>();
		}
	}

	/* Builders with Exception Translation */

	public static Entities one(String json) throws FailWhale
	{
		try
		{
			return new Entities(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Entities one(JSONObject json) throws FailWhale
	{
		return new Entities(json);
	}

	public static Entities one(String json, String root) throws FailWhale
	{
		try
		{
			return new Entities((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Entities> list(String json, String root) throws FailWhale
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

	public static ArrayList<Entities> list(String json) throws FailWhale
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
	 * One Entities per non-null element; a null array yields an empty list.
	 */
	public static ArrayList<Entities> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Entities> list = new ArrayList<Entities>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Entities(json.getJSONObject(i)));

		return list;
	}

}
