/*
 * Holds one media size variant (width, height and a resize mode string) read from a JSON object,
 * with the same parse helpers as the other models.
 */
package com.solledor.twitter;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public final class Size implements Serializable {
  private static final long serialVersionUID = -984486379L;
  
  public String resize;
  public int w;
  public int h;
  
  public Size() {
    resize = "";
  }

  /**
   * A missing w or h reads as 0 and a missing resize as an empty string. A null json throws
   * NullPointerException at the first optInt, which the catch blocks in Sizes turn into a null
   * variant.
   */
  public Size(JSONObject json) {
    w = json.optInt("w");
    resize = json.optString("resize");
    h = json.optInt("h");
  }
  
  public static Size one(String s) throws FailWhale {
    try {
      return new Size(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static Size one(JSONObject s) throws FailWhale {
    return new Size(s);
  }
  
  /**
   * Fails with FailWhale if the text is not an object or the key does not hold an object.
   */
  public static Size one(String s, String key) throws FailWhale {
    try {
      return new Size(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Size> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Size> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Size> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<Size> list = new ArrayList<Size>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new Size(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
