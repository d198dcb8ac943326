/*
 * Builds a status record from JSON, including its nested user, place, geo, entities and an
 * optional retweeted status; each nested field is left null when its constructor throws. User and
 * Status construct each other through "user" and "status", so a nested payload is read recursively
 * as deep as the JSON goes. Parsing does not fail on missing fields; only the string-based one and
 * list helpers raise FailWhale, for malformed JSON or a missing key.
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
public final class Status implements Serializable, Comparable<Status> {
  private static final long serialVersionUID = 1683734611L;
  
  public long id;
  public Date created_at;
  public Status retweeted_status;
  public User user;
  public Place place;
  public boolean favorited;
  public Geo geo;
  public long in_reply_to_status_id;
  public String text;
  public String source;
  public Entities entities;
  
  public Status() {
    created_at = new Date();
    text = "";
    source = "";
  }

  public Status(JSONObject json) {
    try {
      // Same two-step date parse as the other models: the fixed English pattern first, then
      // Date(String), then the epoch if both throw.
      String ds = json.optString("created_at");
      try {
        created_at = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).parse(ds);
      } catch (ParseException e) {
        created_at = new Date(ds);
      }
    } catch (Exception e) {
      created_at = new Date(0);
    }
    favorited = json.optBoolean("favorited");
    
     // Recursive: a retweet body is a full Status. When the member is absent, new Status(null)
     // reaches optBoolean on null and throws NullPointerException, so retweeted_status stays null.
     try {
        retweeted_status = new Status(json.optJSONObject("retweeted_status"));
    } catch (Exception e) {}
    
    try {
        entities = new Entities(json.optJSONObject("entities"));
    } catch (Exception e) {}

    // &amp; is replaced last so an escaped entity like "&amp;gt;" decodes once to "&gt;".
    text = json.optString("text")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replace("&amp;", "&");
    id = json.optLong("id");

    try {
        geo = new Geo(json.optJSONObject("geo"));
    } catch (Exception e) {}
    
    source = json.optString("source");
    
    // The user is another nested parse; if "user" is absent, the first optString in User throws on
    // null and user stays null.
    try {
        user = new User(json.optJSONObject("user"));
    } catch (Exception e) {}
    
    try {
        place = new Place(json.optJSONObject("place"));
    } catch (Exception e) {}
    
    // Reads as 0 when the field is absent.
    in_reply_to_status_id = json.optLong("in_reply_to_status_id");
  }
  
  /**
   * Orders by id only, ascending under Collections.sort.
   */
  public int compareTo(Status that) {
    return Long.compare(id, that.id);
  }
  
  public static Status one(String s) throws FailWhale {
    try {
      return new Status(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static Status one(JSONObject s) throws FailWhale {
    return new Status(s);
  }
  
  public static Status one(String s, String key) throws FailWhale {
    try {
      return new Status(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Status> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Status> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<Status> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<Status> list = new ArrayList<Status>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new Status(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
