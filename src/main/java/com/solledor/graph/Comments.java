/*
 * Wraps a count and a list of Comment objects read from the "data" array of a JSON object. The
 * list comes from Comment.list, and count is taken as given with no check against the list size.
 * The factories mirror the other model types, wrapping JSONException from text parsing in
 * FailWhale.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Comments implements Serializable {

    public int                  count;
    public ArrayList<Comment>   data;

    /**
     * count starts at 0 by Java's default.
     */
    public Comments() {
        data = new ArrayList<Comment>();
    }

    public Comments(JSONObject json) {
        super();
        // A missing "data" array gives an empty list. A non-object entry throws, and the partial
        // list is dropped in favour of an empty one.
        try {
            data = Comment.list(json.optJSONArray("data"));
        } catch (final JSONException e) {
            data = new ArrayList<Comment>();
        }
        // optInt yields 0 when "count" is absent or not numeric.
        count = json.optInt("count");
    }

    public static Comments one(String s) throws FailWhale {
        try {
            return new Comments(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Comments one(JSONObject s) throws FailWhale {
        return new Comments(s);
    }

    public static Comments one(String s, String key) throws FailWhale {
        try {
            return new Comments(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Comments> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Comments> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * Null entries are skipped rather than becoming empty Comments objects.
     */
    public static ArrayList<Comments> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Comments> list = new ArrayList<Comments>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Comments(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = -642591966L;
}
