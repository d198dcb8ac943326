/*
 * Holds a name and a link read from a JSON object, with missing keys becoming empty strings
 * through optString. The static one and list factories accept raw text, a keyed member of a text
 * object, or parsed JSON; the text forms convert JSONException into FailWhale.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Action implements Serializable {

    public String link;
    public String name;

    public Action() {
        link = "";
        name = "";
    }

    public Action(JSONObject json) {
        super();
        name = json.optString("name");
        link = json.optString("link");
    }

    public static Action one(String s) throws FailWhale {
        try {
            return new Action(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * Passing null here throws NullPointerException from the constructor, not FailWhale.
     */
    public static Action one(JSONObject s) throws FailWhale {
        return new Action(s);
    }

    public static Action one(String s, String key) throws FailWhale {
        try {
            return new Action(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * The member named by key must be an array; otherwise getJSONArray throws, and the caller sees
     * FailWhale.
     */
    public static ArrayList<Action> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Action> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * Capacity N also counts null entries, which are skipped, so the list can end shorter than N;
     * for example, three entries with one null give two actions.
     */
    public static ArrayList<Action> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Action> list = new ArrayList<Action>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Action(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 1856430221L;
}
