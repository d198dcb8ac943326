/*
 * Holds a batch of comments parsed from JSON: a count and a list of Comment objects built through
 * Comment.list. The one(...) and list(...) factories read a string, a JSONObject or a named
 * member, and rethrow JSON errors from string input as FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comments implements Serializable
{
	private static final long serialVersionUID = 188852480L;
	public ArrayList<Comment> comment_list;
	public int count;

	public Comments()
	{
		comment_list = new ArrayList<Comment>();
	}

	public Comments(JSONObject json)
	{
		// count is taken as given and is never checked against the size of comment_list.
		count = json.optInt("count");
		try
		{
			// A missing comment_list key gives an empty list. A malformed element throws, and the
			// catch replaces the whole list with an empty one.
			comment_list = Comment.list(json.optJSONArray("comment_list"));
		}
		catch (JSONException e)
		{
			comment_list = new ArrayList<Comment>();
		}
	}

	public static Comments one(String json) throws FailWhale
	{
		try
		{
			return new Comments(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Comments one(JSONObject json) throws FailWhale
	{
		return new Comments(json);
	}

	public static Comments one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Comments(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Comments> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Comments> list(String json) throws FailWhale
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
	 * A null array gives an empty list, and JSON null elements are skipped.
	 */
	public static ArrayList<Comments> list(JSONArray array) throws JSONException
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
		ArrayList<Comments> list = new ArrayList<Comments>(N);
		for (int i = 0; i < N; i++)
		{
			if (!array.isNull(i))
				list.add(new Comments(array.getJSONObject(i)));
		}
		return list;
	}

}
