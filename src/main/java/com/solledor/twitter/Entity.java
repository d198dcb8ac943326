/*
 * Holds one link or media entry read from a JSON object: its short, display, expanded and media
 * URLs and a nested Sizes value. Strings default to empty when keys are absent; sizes is built in
 * a try block, so a missing or bad "sizes" object leaves it null without failing the entry.
 * Entities calls list here to fill its urls and media lists.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Entity implements Serializable
{
	private static final long serialVersionUID = 33487492L;
	public String media_url;
	public String display_url;
	public String url;
	public String expanded_url;
	public Sizes sizes;

	/**
	 * sizes stays null.
	 */
	public Entity()
	{
		this.media_url = "";
		this.display_url = "";
		this.url = "";
		this.expanded_url = "";
	}

	public Entity(JSONObject json)
	{
		this.expanded_url = json.optString("expanded_url");

		{
			// If building Sizes throws, for example because "sizes" is absent, the empty catch
			// leaves sizes null.
			try
			{
				this.sizes = new Sizes(json.optJSONObject("sizes"));
			}
			catch (Exception e)
			{
			}
		}

		this.url = json.optString("url");
		this.display_url = json.optString("display_url");
		this.media_url = json.optString("media_url");
	}

	/* Builders with Exception Translation */

	public static Entity one(String json) throws FailWhale
	{
		try
		{
			return new Entity(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Entity one(JSONObject json) throws FailWhale
	{
		return new Entity(json);
	}

	public static Entity one(String json, String root) throws FailWhale
	{
		try
		{
			return new Entity((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * A missing root key or a non-array value becomes FailWhale.
	 */
	public static ArrayList<Entity> list(String json, String root) throws FailWhale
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

	public static ArrayList<Entity> list(String json) throws FailWhale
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
	 * One entry per non-null element; a null array yields an empty list, which is how Entities
	 * gets empty lists for absent keys.
	 */
	public static ArrayList<Entity> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<Entity> list = new ArrayList<Entity>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new Entity(json.getJSONObject(i)));

		return list;
	}

}
