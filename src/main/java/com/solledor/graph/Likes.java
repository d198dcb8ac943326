/*
 * Holds a like count and the liking users, parsed by User.list from a JSON object's "data" array.
 * The two fields are read independently, and nothing here ties count to data.size(). The factories
 * follow the shared shape: text inputs wrap JSONException in FailWhale, and parsed inputs pass
 * straight through.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Likes implements Serializable {

    public int               count;
    public ArrayList<User>   data;

    public Likes() {
        data = new ArrayList<User>();
    }

    public Likes(JSONObject json) {
        super();
        // If User.list throws JSONException, data becomes an empty list rather than null.
        try {
            data = User.list(json.optJSONArray("data"));
        } catch (final JSONException e) {
            data = new ArrayList<User>();
        }
        // A missing or non-numeric count becomes 0.
        count = json.optInt("count");
    }

    public static Likes one(String s) throws FailWhale {
        try {
            return new Likes(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Likes one(JSONObject s) throws FailWhale {
        return new Likes(s);
    }

    public static Likes one(String s, String key) throws FailWhale {
        try {
            return new Likes(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * The key must name an array of objects; each non-null element becomes one Likes.
     */
    public static ArrayList<Likes> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Likes> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A null array returns an empty list, and null elements are skipped.
     */
    public static ArrayList<Likes> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Likes> list = new ArrayList<Likes>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Likes(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 1195042080L;
}
