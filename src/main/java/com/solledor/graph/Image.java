/*
 * Reads an image's source string and its integer height and width from JSON; when a key is
 * missing, optInt gives 0 and optString gives an empty string. The static one and list factories
 * parse text or parsed JSON. The text forms report JSONException as FailWhale, and list(JSONArray)
 * builds one Image per non-null element.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Image implements Serializable {

    public int    height;
    public String source;
    public int    width;

    /**
     * Only source is set here; height and width stay 0.
     */
    public Image() {
        source = "";
    }

    public Image(JSONObject json) {
        super();
        // optInt coerces a numeric string such as "480" to 480.
        height = json.optInt("height");
        source = json.optString("source");
        width = json.optInt("width");
    }

    public static Image one(String s) throws FailWhale {
        try {
            return new Image(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Image one(JSONObject s) throws FailWhale {
        return new Image(s);
    }

    public static Image one(String s, String key) throws FailWhale {
        try {
            return new Image(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Image> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Image> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * A null array returns an empty list instead of throwing.
     */
    public static ArrayList<Image> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Image> list = new ArrayList<Image>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Image(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 804375770L;
}
