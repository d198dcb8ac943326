/*
 * Holds one list record read from a JSON object: names, slug, description, subscriber and member
 * counts, numeric id and owning User. Counts and id default to 0 and strings to empty when keys
 * are absent, and a failure building the owner leaves user null. Text builders parse with org.json
 * and wrap JSONException in FailWhale; instances order by id. Within this package the simple name
 * List means this class, not java.util.List.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class List implements Serializable, Comparable<List>
{
	private static final long serialVersionUID = 2104328571L;
	public String description;
	public String full_name;
	public String slug;
	public String name;
	public int subscriber_count;
	public int member_count;
	public int id;
	public User user;

	/**
	 * Counts and id stay 0 and user stays null.
	 */
	public List()
	{
		this.description = "";
		this.full_name = "";
		this.slug = "";
		this.name = "";
	}

	public List(JSONObject json)
	{
		this.name = json.optString("name");
		this.slug = json.optString("slug");
		this.subscriber_count = json.optInt("subscriber_count");
		this.member_count = json.optInt("member_count");
		// optInt reads the id as an int, 0 when absent.
		this.id = json.optInt("id");
		this.full_name = json.optString("full_name");
		this.description = json.optString("description");

		{
			// If building the owner throws, the empty catch leaves user null and the rest of the
			// record still loads.
			try
			{
				this.user = new User(json.optJSONObject("user"));
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Orders by the difference of ids, e.g. ids 3 and 7 give -4, so id 3 sorts first.
	 */
	@Override
	public int compareTo(List that)
	{
		return this.id - that.id;
	}

	/* Builders with Exception Translation */

	public static List one(String json) throws FailWhale
	{
		try
		{
			return new List(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static List one(JSONObject json) throws FailWhale
	{
		return new List(json);
	}

	public static List one(String json, String root) throws FailWhale
	{
		try
		{
			return new List((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	/**
	 * A missing root key or a non-array value becomes FailWhale.
	 */
	public static ArrayList<List> list(String json, String root) throws FailWhale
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

	public static ArrayList<List> list(String json) throws FailWhale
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
	 * One record per non-null element; a null array yields an empty list, and a non-object element
	 * throws JSONException.
	 */
	public static ArrayList<List> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<List> list = new ArrayList<List>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new List(json.getJSONObject(i)));

		return list;
	}

}
