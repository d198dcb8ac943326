/*
 * Parses a comment into its author as a User, an id, a message and a creation timestamp. The
 * timestamp string is parsed with a fixed pattern and falls back to the epoch on any failure. The
 * factories follow the shared shape: the text overloads wrap JSONException in FailWhale, and
 * list(JSONArray) skips null entries.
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

public final class Comment implements Serializable, Comparable<Comment> {

    public Date    created_time;
    public User    from;
    public String  id;
    public String  message;

    /**
     * A new comment is stamped with the current time, whereas a parsed comment with a bad
     * timestamp gets the epoch.
     */
    public Comment() {
        created_time = new Date();
        message = "";
        id = "";
    }

    public Comment(JSONObject json) {
        super();
        // Any exception while building the author leaves from null.
        try {
            from = new User(json.optJSONObject("from"));
        } catch (final Exception e) {
        }
        id = json.optString("id");
        try {
            // A missing key yields an empty string, which fails to parse and lands in the catch;
            // the Z pattern letter expects a numeric offset such as +0000.
            final String ds = json.optString("created_time");
            // A new format is made on each call, so no SimpleDateFormat, which is not thread-safe,
            // is shared between threads.
            final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            created_time = df.parse(ds);
        } catch (final Exception e) {
            created_time = new Date(0);
        }
        message = json.optString("message");
    }

    @Override
    public int compareTo(Comment that) {
        return 0;
    }

    public static Comment one(String s) throws FailWhale {
        try {
            return new Comment(new JSONObject(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static Comment one(JSONObject s) throws FailWhale {
        return new Comment(s);
    }

    public static Comment one(String s, String key) throws FailWhale {
        try {
            return new Comment(new JSONObject(s).getJSONObject(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Comment> list(String s, String key) throws FailWhale {
        try {
            return list(new JSONObject(s).getJSONArray(key));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Comment> list(String s) throws FailWhale {
        try {
            return list(new JSONArray(s));
        } catch (final JSONException e) {
            throw new FailWhale(e);
        }
    }

    public static ArrayList<Comment> list(JSONArray json) throws JSONException {
        final int N = json == null ? 0 : json.length();
        final ArrayList<Comment> list = new ArrayList<Comment>(N);
        for (int i = 0; i < N; i++) {
            if (!json.isNull(i)) {
                list.add(new Comment(json.getJSONObject(i)));
            }
        }
        return list;
    }

    private static final long serialVersionUID = 2017528242L;
}
