/*
 * Parses one post of a Graph feed from JSON, plus static helpers that build one post or a list of
 * posts from text, an object or an array. Scalar fields are read with optString, so a missing key
 * gives "", and created_time falls back to the epoch. The text-based helpers turn any
 * JSONException into a FailWhale; the array-based list skips JSON nulls.
 */
package com.solledor.graph;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of a Graph feed. "likes" comes in two forms: an object {data, count} fills likes_, a
 * plain number fills likes. A nested object that is missing or fails to parse stays null.
 */
public final class Update implements Serializable {

    public ArrayList<Action> actions;
    public String            attribution;
    public String            caption;
    public Comments          comments;
    public Date              created_time;
    public User              from;
    public String            id;
    public ArrayList<Image>  images;
    public int               likes;
    public Likes             likes_;
    public String            link;
    public String            message;
    public String            name;
    public String            picture;
    public Place             place;
    public String            source;
    public To                to;
    public String            type;

    /**
     * An empty post: strings "", empty lists, and the current time. The nested objects stay null
     * and the like counts stay 0.
     */
    public Update() {
        actions = new ArrayList<Action>();
        attribution = "";
        caption = "";
        created_time = new Date();
        id = "";
        images = new ArrayList<Image>();
        link = "";
        message = "";
        name = "";
        picture = "";
        source = "";
        type = "";
    }

    public Update(JSONObject json) {
        // This calls Object's constructor and not Update(), so fields that no key sets keep the
        // Java defaults (null or 0), not the defaults of Update().
        super();
        id = json.optString("id");
        try {
            // The Z pattern takes a numeric zone offset. A missing key gives "", which fails to
            // parse, and any failure sets created_time to Date(0).
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            created_time = df.parse(json.optString("created_time"));
        } catch (final Exception e) {
            created_time = new Date(0);
        }
        type = json.optString("type");
        message = json.optString("message");
        name = json.optString("name");
        link = json.optString("link");
        caption = json.optString("caption");
        picture = json.optString("picture");
        source = json.optString("source");
        attribution = json.optString("attribution");
        try {
            // A missing "from" passes null to User, which throws; the exception is caught, so from
            // stays null.
            from = new User(json.optJSONObject("from"));
        } catch (final Exception e) {
        }
        try {
            place = new Place(json.optJSONObject("place"));
        } catch (final Exception e) {
        }
        // When "likes" is an object, likes stays 0; when it is a number, likes_ stays null. A
        // missing key also leaves likes at 0.
        final JSONObject likes_object = json.optJSONObject("likes");
        if (likes_object != null) {
            likes_ = new Likes(likes_object);
        } else {
            likes = json.optInt("likes");
        }
        try {
            comments = new Comments(json.optJSONObject("comments"));
        } catch (final Exception e) {
        }
        try {
            to = new To(json.optJSONObject("to"));
        } catch (final Exception e) {
        }
        // A missing array gives an empty list; a non-object element leaves the list null.
        try {
            images = Image.list(json.optJSONArray("images"));
        } catch (final JSONException e) {
        }
        try {
            actions = Action.list(json.optJSONArray("actions"));
        } catch (final JSONException e) {
        }
    }

    public static Update one(String s) throws FailWhale {
        try {
            return new Update(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    /**
     * Parses no text and only wraps the constructor, so no JSONException can come from here.
     */
    public static Update one(JSONObject s) throws FailWhale {
        return new Update(s);
    }

    public static Update one(String s, String key) throws FailWhale {
        try {
            // getJSONObject throws when the key is missing or holds no object, and that surfaces
            // as a FailWhale.
            return new Update(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Update> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Update> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Update> list(JSONArray json) throws JSONException {
        // A null array gives an empty list. JSON null elements are skipped, and an element that is
        // not an object throws JSONException from getJSONObject.
        final int N = json == null ? 0 : json.length();
        final ArrayList<Update> list = new ArrayList<Update>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Update(json.getJSONObject(i)));
            }
        }
        return list;
    }

    /**
     * A fixed value, so serialized posts read back while the fields stay the same.
     */
    private static final long serialVersionUID = 1862450711L;
}
