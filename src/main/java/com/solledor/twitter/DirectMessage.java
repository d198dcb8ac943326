/*
 * Holds one private message read from a JSON object: its time, text, id, sending and receiving
 * User and linked Entities. The JSON constructor parses each part in its own try block, so a bad
 * date falls back to the epoch and a nested object that fails to build leaves its field null,
 * while the message still builds. Builders that take text parse with org.json and wrap
 * JSONException in FailWhale; lists skip null array slots.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectMessage implements Serializable, Comparable<DirectMessage>
{
	private static final long serialVersionUID = 1874517664L;
	public Date created_at;
	public User sender;
	public Entities entities;
	public String text;
	public long id;
	public User recipient;

	/**
	 * sender, recipient and entities stay null and id stays 0.
	 */
	public DirectMessage()
	{
		this.created_at = new Date();
		this.text = "";
	}

	public DirectMessage(JSONObject json)
	{
		{
			// Tries the fixed pattern first, e.g. "Wed Aug 27 13:08:45 +0000 2008"; Locale.US
			// keeps day and month names in English whatever the default locale.
			try
			{
				String ds = json.optString("created_at");
				try
				{
					this.created_at = new SimpleDateFormat(
							"EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(ds);
				}
				catch (ParseException e)
				{
					// Falls back to the lenient Date(String) parser when the pattern does not
					// match.
					this.created_at = new Date(ds);
				}
			}
			catch (Exception e)
			{
				// Reached when both parsers fail, e.g. a missing key gives "", which the pattern
				// and Date(String) both reject, so the time becomes the epoch.
				this.created_at = new Date(0);
			}
		}

		{
			try
			{
				// If building the sender throws, the empty catch leaves sender null.
				this.sender = new User(json.optJSONObject("sender"));
			}
			catch (Exception e)
			{
			}
		}

		{
			try
			{
				// The Entities constructor dereferences its argument, so an absent "entities" key
				// throws here and entities stays null rather than empty.
				this.entities = new Entities(json.optJSONObject("entities"));
			}
			catch (Exception e)
			{
			}
		}

		// Unescapes entities with "&amp;" last, so "&amp;lt;" becomes "&lt;" and is not turned
		// into "<".
		this.text = ((json.optString("text").replace("&lt;", "<")).replace("&gt;", ">")).replace("&quot;", "\"").replace("&amp;", "&");
		// optLong yields 0 for a missing id.
		this.id = json.optLong("id");

		{
			try
			{
				this.recipient = new User(json.optJSONObject("recipient"));
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Orders messages by id with Long.compare.
	 */
	@Override
	public int compareTo(DirectMessage that)
	{
		return Long.compare(this.id, that.id);
	}

	/* Builders with Exception Translation */

	public static DirectMessage one(String json) throws FailWhale
	{
		try
		{
			return new DirectMessage(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static DirectMessage one(JSONObject json) throws FailWhale
	{
		return new DirectMessage(json);
	}

	public static DirectMessage one(String json, String root) throws FailWhale
	{
		try
		{
			return new DirectMessage((new JSONObject(json)).getJSONObject(root));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<DirectMessage> list(String json, String root) throws FailWhale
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

	public static ArrayList<DirectMessage> list(String json) throws FailWhale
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
	 * One message per non-null element; a null array yields an empty list, and a non-object
	 * element throws JSONException.
	 */
	public static ArrayList<DirectMessage> list(JSONArray json) throws JSONException
	{
		int N;

		if (json == null)
			N = 0;
		else
			N = json.length();

		ArrayList<DirectMessage> list = new ArrayList<DirectMessage>(N);

		for (int i = 0; i < N; ++i)
			if (!json.isNull(i))
				list.add(new DirectMessage(json.getJSONObject(i)));

		return list;
	}

}
