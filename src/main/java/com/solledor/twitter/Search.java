/*
 * Turns a search-result JSON object into a flat record with a parsed timestamp, decoded text and
 * optional entities, and offers the same string, keyed and array entry points as the other models
 * here. Every entry point ends in the JSONObject constructor, which does not fail on a missing
 * field: absent strings become empty and absent numbers zero.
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

@SuppressWarnings("unused")
public final class Search implements Serializable, Comparable<Search> {
  private static final long serialVersionUID = 1754582565L;
  
  public String iso_language_code;
  public String text;
  public String profile_image_url;
  public long id;
  public String from_user;
  public Date created_at;
  public long from_user_id;
  public String to_user;
  public long to_user_id;
  public String source;
  public Entities entities;
  
  public Search() {
    created_at = new Date();
    iso_language_code = "";
    text = "";
    profile_image_url = "";
    from_user = "";
    to_user = "";
    source = "";
  }

  /**
   * Any field the reader lacks falls back to the org.json defaults, so a result with no "to_user"
   * gets an empty string and to_user_id 0, not an error.
   */
  public Search(JSONObject json) {
    try {
      String ds = json.optString("created_at");
      try {
        created_at = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(ds);
      } catch (ParseException e) {
        created_at = new Date(ds);
      }
    } catch (Exception e) {
      created_at = new Date(0);
    }
    profile_image_url = json.optString("profile_image_url");
    from_user = json.optString("from_user");
    
    // When "entities" is absent or the Entities constructor throws, the error is swallowed and
    // entities stays null, so callers must check it.
    try {
        entities = new Entities(json.optJSONObject("entities"));
    } catch (Exception e) {}
    
    // Entities are decoded with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<"; decoding it
    // first would unescape twice.
    text = json.optString("text")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replace("&amp;", "&");
    to_user_id = json.optLong("to_user_id");
    id = json.optLong("id");
    from_user_id = json.optLong("from_user_id");
    to_user = json.optString("to_user");
    iso_language_code = json.optString("iso_language_code");
    source = json.optString("source");
  }
  
  public int compareTo(Search that) {
    return Long.compare(id, that.id);
  }
  
  public static Search one(String s) throws FailWhale {
    try {
      return new Search(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static Search one(JSONObject s) throws FailWhale {
    return new Search(s);
  }
  
  public static Search one(String s, String key) throws FailWhale {
    try {
      return new Search(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  /**
   * Throws FailWhale when the text is not a JSON object, or when the key is missing or does not
   * hold an array.
   */
  public static ArrayList<Search> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Search> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  /**
   * A null array yields an empty list and null elements are skipped, so [{...}, null, {...}] gives
   * two entries. An element that is not an object makes getJSONObject throw JSONException, which
   * the string overloads wrap in FailWhale.
   */
  public static ArrayList<Search> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<Search> list = new ArrayList<Search>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new Search(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
