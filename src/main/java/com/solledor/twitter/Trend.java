/*
 * Reads a trending-topic JSON object (name, url, promoted_content and optional events) and offers
 * the shared one and list helpers that wrap JSON syntax errors in FailWhale. Trend has no
 * ordering, unlike the models that carry an id.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class Trend implements Serializable {
  private static final long serialVersionUID = 8146266L;
  
  public String promoted_content;
  public String url;
  public String name;
  public Events events;
  
  /**
   * Strings default to empty and events to null.
   */
  public Trend() {
    promoted_content = "";
    url = "";
    name = "";
  }

  public Trend(JSONObject json) {
    name = json.optString("name");
    url = json.optString("url");
    
    // An absent or unreadable "events" member is swallowed and leaves events null.
    try {
        events = new Events(json.optJSONObject("events"));
    } catch (Exception e) {}
    
    promoted_content = json.optString("promoted_content");
  }
  
  public static Trend one(String s) throws FailWhale {
    try {
      return new Trend(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static Trend one(JSONObject s) throws FailWhale {
    return new Trend(s);
  }
  
  public static Trend one(String s, String key) throws FailWhale {
    try {
      return new Trend(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  /**
   * Used when the array sits under a named member; a missing member, or one that is not an array,
   * becomes FailWhale.
   */
  public static ArrayList<Trend> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Trend> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  /**
   * Builds the list in array order, skipping JSON null slots; a null array gives an empty list
   * rather than an error.
   */
  public static ArrayList<Trend> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<Trend> list = new ArrayList<Trend>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new Trend(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
