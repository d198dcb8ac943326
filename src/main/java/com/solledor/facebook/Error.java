/*
 * Holds an error message and numeric code parsed from a JSON object. The one(...) and list(...)
 * factories read a string, a JSONObject or a named member, and rethrow JSON errors from string
 * input as FailWhale.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Within this package the simple name Error means this class, so java.lang.Error has to be written
 * out in full here.
 */
public final class Error implements Serializable
{
	private static final long serialVersionUID = -962799965L;
	public String error_msg;
	public int error_code;

	public Error()
	{
		error_msg = "";
	}

	public Error(JSONObject json)
	{
		error_msg = json.optString("error_msg");
		// A missing or non-numeric error_code reads as 0, and a missing error_msg as an empty
		// string.
		error_code = json.optInt("error_code");
	}

	public static Error one(String json) throws FailWhale
	{
		try
		{
			return new Error(new JSONObject(json));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static Error one(JSONObject json) throws FailWhale
	{
		return new Error(json);
	}

	public static Error one(String json, String objectName) throws FailWhale
	{
		try
		{
			return new Error(new JSONObject(json).getJSONObject(objectName));
		}
		catch (JSONException e)
		{
			throw new FailWhale(e);
		}
	}

	public static ArrayList<Error> list(String json, String arrayName) throws FailWhale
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

	public static ArrayList<Error> list(String json) throws FailWhale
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
	 * Null input gives an empty list. Null elements are skipped, and any other non-object element
	 * throws JSONException.
	 */
	public static ArrayList<Error> list(JSONArray array) throws JSONException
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
		ArrayList<Error> list = new ArrayList<Error>(N);
		for (int i = 0; i < N; i++)
		{
			if (!array.isNull(i))
				list.add(new Error(array.getJSONObject(i)));
		}
		return list;
	}

}
