/*
 * Groups the four size variants of a media item, large, medium, small and thumb, each built by the
 * Size constructor from the matching member. A variant that is absent from the JSON stays null
 * instead of aborting the whole object.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class Sizes implements Serializable {
  private static final long serialVersionUID = 624820093L;
  
  public Size small;
  public Size large;
  public Size thumb;
  public Size medium;
  
  /**
   * All four variants stay null here.
   */
  public Sizes() {
    
  }

  /**
   * Each variant has its own try, so one bad member cannot skip the rest. optJSONObject returns
   * null for an absent or non-object member, Size then throws on null, and the catch leaves that
   * field null. For {"thumb":{"w":150,"h":150,"resize":"crop"}} only thumb is set.
   */
  public Sizes(JSONObject json) {
    try {
        large = new Size(json.optJSONObject("large"));
    } catch (Exception e) {}
    
    try {
        medium = new Size(json.optJSONObject("medium"));
    } catch (Exception e) {}
    
    try {
        small = new Size(json.optJSONObject("small"));
    } catch (Exception e) {}
    
    try {
        thumb = new Size(json.optJSONObject("thumb"));
    } catch (Exception e) {}
    
  }
  
  public static Sizes one(String s) throws FailWhale {
    try {
      return new Sizes(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static Sizes one(JSONObject s) throws FailWhale {
    return new Sizes(s);
  }
  
  public static Sizes one(String s, String key) throws FailWhale {
    try {
      return new Sizes(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Sizes> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Sizes> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Sizes> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<Sizes> list = new ArrayList<Sizes>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new Sizes(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
