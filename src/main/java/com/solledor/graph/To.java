/*
 * Wraps the list of users found in a JSON object's "data" array, parsed by User.list, and reads no
 * other fields. The factories follow the shared one/list shape, with JSONException from text
 * parsing rethrown as FailWhale.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class To implements Serializable {

    public ArrayList<User> data;

    /**
     * The default constructor starts with an empty user list.
     */
    public To() {
        data = new ArrayList<User>();
    }

    public To(JSONObject json) {
        super();
        // A JSONException from User.list leaves an empty list instead of partial results.
        try {
            data = User.list(json.optJSONArray("data"));
        } catch (final JSONException e) {
            data = new ArrayList<User>();
        }
    }

    public static To one(String s) throws FailWhale {
        try {
            return new To(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static To one(JSONObject s) throws FailWhale {
        return new To(s);
    }

    /**
     * A missing key or a non-object value throws JSONException, which is reported as FailWhale.
     */
    public static To one(String s, String key) throws FailWhale {
        try {
            return new To(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<To> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<To> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A null array gives an empty list, and each null element is skipped; for example, [obj, null]
     * yields one To.
     */
    public static ArrayList<To> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<To> list = new ArrayList<To>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new To(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 819102814L;
}
