/*
 * Maps a JSON venue object onto public fields, building each nested section through its own type's
 * constructor and the category list through Category.list. The static one and list factories
 * accept raw text, a keyed member of a text object, or an already parsed JSONObject or JSONArray.
 * The text overloads turn JSONException into FailWhale, and list(JSONArray) does the per-element
 * work that the other list overloads reach.
 */
package com.solledor.foursquare2;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Venue implements Serializable, Comparable<Venue> {

    public ArrayList<Category> categories;
    public Contact             contact;
    public HereNow             hereNow;
    public String              id;
    public Location            location;
    public Mayor               mayor;
    public String              name;
    public Stats               stats;
    public Tips                tips;

    /**
     * An empty venue sets only categories, id and name to non-null values; the nested sections
     * stay null.
     */
    public Venue() {
        categories = new ArrayList<Category>();
        id = "";
        name = "";
    }

    public Venue(JSONObject json) {
        super();
        name = json.optString("name");
        // Each nested section has its own try, so any exception while building it, including one
        // caused by a missing key yielding null, leaves only that field null and parsing
        // continues.
        try {
            location = new Location(json.optJSONObject("location"));
        } catch (final Exception e) {
        }
        try {
            hereNow = new HereNow(json.optJSONObject("hereNow"));
        } catch (final Exception e) {
        }
        try {
            mayor = new Mayor(json.optJSONObject("mayor"));
        } catch (final Exception e) {
        }
        try {
            stats = new Stats(json.optJSONObject("stats"));
        } catch (final Exception e) {
        }
        try {
            contact = new Contact(json.optJSONObject("contact"));
        } catch (final Exception e) {
        }
        try {
            tips = new Tips(json.optJSONObject("tips"));
        } catch (final Exception e) {
        }
        id = json.optString("id");
        // If Category.list throws JSONException, categories falls back to an empty list rather
        // than staying null.
        try {
            categories = Category.list(json.optJSONArray("categories"));
        } catch (final JSONException e) {
            categories = new ArrayList<Category>();
        }
    }

    @Override
    public int compareTo(Venue that) {
        return 0;
    }

    public static Venue one(String s) throws FailWhale {
        try {
            return new Venue(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Venue one(JSONObject s) throws FailWhale {
        return new Venue(s);
    }

    /**
     * The key must name a nested object; a missing key or a non-object value makes getJSONObject
     * throw, which is reported as FailWhale.
     */
    public static Venue one(String s, String key) throws FailWhale {
        try {
            return new Venue(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Venue> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Venue> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A null array gives an empty list, and JSON null entries are skipped, so [obj, null, obj]
     * yields two venues. A non-object entry makes getJSONObject throw, and the exception
     * propagates to the caller.
     */
    public static ArrayList<Venue> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Venue> list = new ArrayList<Venue>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Venue(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 1873287371L;
}
