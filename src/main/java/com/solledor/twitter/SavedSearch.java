/*
 * Maps a saved-search JSON object onto public fields, and builds single instances or lists from
 * raw JSON text. The one and list overloads parse the text, optionally pick a named member, and
 * then use the JSONObject constructor; JSON syntax errors from the string overloads surface as
 * FailWhale.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances order by id alone, so sorting a list of these puts smaller ids first.
 */
@SuppressWarnings("unused")
public final class SavedSearch implements Serializable, Comparable<SavedSearch> {
  private static final long serialVersionUID = -260627759L;
  
  public long id;
  public Date created_at;
  public String name;
  public String query;
  
  /**
   * Blank instance: strings are empty rather than null and created_at is the current time, unlike
   * the JSON path, which falls back to the epoch.
   */
  public SavedSearch() {
    created_at = new Date();
    name = "";
    query = "";
  }

  public SavedSearch(JSONObject json) {
    name = json.optString("name");
    try {
      String ds = json.optString("created_at");
      // The pattern expects English weekday and month names, a two-digit day, the time, a numeric
      // zone and the year. If that fails, the legacy Date(String) parser gets a second try; if
      // that also throws, the outer catch sets the epoch, which is also where an absent field ends
      // up.
      try {
        created_at = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(ds);
      } catch (ParseException e) {
        created_at = new Date(ds);
      }
    } catch (Exception e) {
      created_at = new Date(0);
    }
    id = json.optLong("id");
    query = json.optString("query");
  }
  
  public int compareTo(SavedSearch that) {
    return Long.compare(id, that.id);
  }

  public static SavedSearch one(String s) throws FailWhale {
    try {
      return new SavedSearch(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static SavedSearch one(JSONObject s) throws FailWhale {
    return new SavedSearch(s);
  }
  
  public static SavedSearch one(String s, String key) throws FailWhale {
    try {
      return new SavedSearch(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<SavedSearch> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<SavedSearch> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<SavedSearch> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<SavedSearch> list = new ArrayList<SavedSearch>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new SavedSearch(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
