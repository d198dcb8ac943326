/*
 * Reads latitude and longitude as doubles from a JSON object. It is used as Place's nested
 * location, where the Place constructor swallows this constructor's failure on a null object. The
 * factories follow the shared one/list pattern, with JSONException from text parsing wrapped in
 * FailWhale.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Location implements Serializable {

    public double latitude;
    public double longitude;

    /**
     * Both coordinates start at 0.0.
     */
    public Location() {
    }

    public Location(JSONObject json) {
        super();
        // optDouble gives NaN for a missing or non-numeric key, so a missing coordinate is NaN
        // rather than 0.0 and compares unequal even to itself. A null json throws
        // NullPointerException here.
        latitude = json.optDouble("latitude");
        longitude = json.optDouble("longitude");
    }

    public static Location one(String s) throws FailWhale {
        try {
            return new Location(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Location one(JSONObject s) throws FailWhale {
        return new Location(s);
    }

    public static Location one(String s, String key) throws FailWhale {
        try {
            return new Location(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Location> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Location> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A null array gives an empty list, and null entries are skipped.
     */
    public static ArrayList<Location> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Location> list = new ArrayList<Location>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Location(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 1126075936L;
}
