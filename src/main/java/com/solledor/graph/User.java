/*
 * Holds a Facebook user's numeric id and name, parsed from JSON, with static helpers that read one
 * user or a list of users and report bad JSON as FailWhale. Users sort by id in ascending order.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook user, ordered by numeric id; a missing id reads as 0 and a missing name as "".
 */
public final class User implements Serializable, Comparable<User> {

    public long   id;
    public String name;

    /**
     * id keeps the Java default 0.
     */
    public User() {
        name = "";
    }

    public User(JSONObject json) {
        super();
        // optLong gives 0 when "id" is missing or not a number.
        id = json.optLong("id");
        name = json.optString("name");
    }

    @Override
    public int compareTo(User that) {
        // The id is compared directly instead of returning id minus that.id: narrowing that long
        // difference to an int could flip its sign. For example, ids 5 and 9 give -1.
        return id < that.id ? -1 : (id == that.id ? 0 : 1);
    }

    public static User one(String s) throws FailWhale {
        try {
            return new User(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static User one(JSONObject s) throws FailWhale {
        return new User(s);
    }

    public static User one(String s, String key) throws FailWhale {
        try {
            // A missing key or a non-object value makes getJSONObject throw, which is reported as
            // a FailWhale.
            return new User(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<User> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<User> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<User> list(JSONArray json) throws JSONException {
        // A null array gives an empty list and JSON null elements are skipped, so the list can be
        // shorter than the array.
        final int N = json == null ? 0 : json.length();
        final ArrayList<User> list = new ArrayList<User>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new User(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 1519137562L;
}
