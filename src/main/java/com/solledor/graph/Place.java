/*
 * Parses a place with a numeric id, a name and a nested Location, and orders places by id. The
 * factories follow the shared pattern: text parsing errors become FailWhale, and list(JSONArray)
 * builds one Place per non-null element.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Place implements Serializable, Comparable<Place> {

    public long     id;
    public Location location;
    public String   name;

    /**
     * id stays 0 and location stays null until they are set.
     */
    public Place() {
        name = "";
    }

    public Place(JSONObject json) {
        super();
        name = json.optString("name");
        // A missing "location" passes null to Location, whose optDouble call throws
        // NullPointerException; the catch then leaves location null.
        try {
            location = new Location(json.optJSONObject("location"));
        } catch (final Exception e) {
        }
        // optLong yields 0 for a missing id, so all places without an id compare equal.
        id = json.optLong("id");
    }

    @Override
    public int compareTo(Place that) {
        // Explicit comparisons avoid the overflow that subtracting two longs and casting to int
        // could cause; ids 5 and 9 give -1, and 9 and 5 give 1.
        return id < that.id ? -1 : (id == that.id ? 0 : 1);
    }

    public static Place one(String s) throws FailWhale {
        try {
            return new Place(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Place one(JSONObject s) throws FailWhale {
        return new Place(s);
    }

    public static Place one(String s, String key) throws FailWhale {
        try {
            return new Place(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Place> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Place> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Place> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Place> list = new ArrayList<Place>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Place(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = -633015712L;
}
