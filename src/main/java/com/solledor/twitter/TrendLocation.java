/*
 * Reads a location record from JSON: its name, country fields, url, numeric woeid and parentid,
 * and a nested placeType. Scalar fields take org.json defaults when missing, while placeType is
 * left null if its constructor throws. The one and list helpers mirror the other models.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class TrendLocation implements Serializable {
  private static final long serialVersionUID = -1199346020L;
  
  public PlaceType placeType;
  public long parentid;
  public String country;
  public String countryCode;
  /**
   * Both woeid and parentid are longs read with optLong, so a missing value shows up as 0 and
   * cannot be told apart from a real zero.
   */
  public long woeid;
  public String url;
  public String name;
  
  public TrendLocation() {
    countryCode = "";
    url = "";
    country = "";
    name = "";
  }

  public TrendLocation(JSONObject json) {
    name = json.optString("name");
    // The try keeps a bad placeType member from losing the fields that follow.
    try {
        placeType = new PlaceType(json.optJSONObject("placeType"));
    } catch (Exception e) {}
    woeid = json.optLong("woeid");
    country = json.optString("country");
    url = json.optString("url");
    countryCode = json.optString("countryCode");
    parentid = json.optLong("parentid");
  }
  
  public static TrendLocation one(String s) throws FailWhale {
    try {
      return new TrendLocation(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static TrendLocation one(JSONObject s) throws FailWhale {
    return new TrendLocation(s);
  }
  
  public static TrendLocation one(String s, String key) throws FailWhale {
    try {
      return new TrendLocation(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<TrendLocation> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<TrendLocation> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  /**
   * Null entries in the array are dropped, so the result can be shorter than the array.
   */
  public static ArrayList<TrendLocation> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<TrendLocation> list = new ArrayList<TrendLocation>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new TrendLocation(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
