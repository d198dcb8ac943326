/*
 * Parses a JSON group into a name, a type and a list of venues, handing the "items" array to
 * Venue.list. The factories mirror Venue's: the text overloads wrap JSONException in FailWhale,
 * and list(JSONArray) builds one group per non-null element.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VenueGroup implements Serializable {

    public ArrayList<Venue> items;
    public String           name;
    public String           type;

    /**
     * These defaults leave every field non-null.
     */
    public VenueGroup() {
        items = new ArrayList<Venue>();
        type = "";
        name = "";
    }

    public VenueGroup(JSONObject json) {
        super();
        name = json.optString("name");
        // A missing "items" array gives an empty list through Venue.list's null check. A
        // non-object entry throws JSONException, and the whole list is replaced by an empty one,
        // dropping any entries parsed before it.
        try {
            items = Venue.list(json.optJSONArray("items"));
        } catch (final JSONException e) {
            items = new ArrayList<Venue>();
        }
        type = json.optString("type");
    }

    public static VenueGroup one(String s) throws FailWhale {
        try {
            return new VenueGroup(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static VenueGroup one(JSONObject s) throws FailWhale {
        return new VenueGroup(s);
    }

    public static VenueGroup one(String s, String key) throws FailWhale {
        try {
            return new VenueGroup(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<VenueGroup> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<VenueGroup> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A null array yields an empty list, and null entries are skipped.
     */
    public static ArrayList<VenueGroup> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<VenueGroup> list = new ArrayList<VenueGroup>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new VenueGroup(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = -203919473L;
}
