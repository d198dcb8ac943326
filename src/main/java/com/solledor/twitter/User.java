/*
 * Maps a user JSON object to public fields: counts, flags, profile strings, a parsed creation time
 * and an embedded status. Status and User nest each other, so reading a user may parse a status
 * whose own user member is parsed again, to whatever depth the JSON holds. Missing fields fall
 * back to org.json defaults, and the static helpers are the same parse-and-wrap entry points as in
 * the other models.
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
public final class User implements Serializable, Comparable<User> {
  private static final long serialVersionUID = 709250874L;
  
  /**
   * Held as a long and read with optLong, like the ids of Status and Search.
   */
  public long id;
  public int followers_count;
  public String profile_image_url;
  public int favourites_count;
  public Date created_at;
  /**
   * Named with a trailing underscore because protected is a Java keyword; it is read from the
   * "protected" key.
   */
  public boolean protected_;
  public String url;
  public boolean verified;
  public String location;
  public int statuses_count;
  public String description;
  public String screen_name;
  /**
   * Read with optInt, so an absent offset reads as 0, the same as a real zero offset.
   */
  public int utc_offset;
  public String name;
  public boolean following;
  public int friends_count;
  public Status status;
  
  /**
   * Counts and flags stay 0 and false, strings are empty and status is null.
   */
  public User() {
    created_at = new Date();
    screen_name = "";
    description = "";
    url = "";
    profile_image_url = "";
    location = "";
    name = "";
  }

  public User(JSONObject json) {
    name = json.optString("name");
    location = json.optString("location");
    // Any failure in the two parsers, including an absent field, falls through to the epoch, so
    // created_at is never null after this constructor.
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
    favourites_count = json.optInt("favourites_count");
    url = json.optString("url");
    utc_offset = json.optInt("utc_offset");
    id = json.optLong("id");
    protected_ = json.optBoolean("protected");
    followers_count = json.optInt("followers_count");
    verified = json.optBoolean("verified");
    description = json.optString("description");
    // If the nested status is missing or its parse throws, the exception is dropped and status
    // remains null while the rest of the user still loads.
    try {
        status = new Status(json.optJSONObject("status"));
    } catch (Exception e) {}
    
    statuses_count = json.optInt("statuses_count");
    friends_count = json.optInt("friends_count");
    following = json.optBoolean("following");
    screen_name = json.optString("screen_name");
  }
  
  public int compareTo(User that) {
    return Long.compare(id, that.id);
  }
  
  public static User one(String s) throws FailWhale {
    try {
      return new User(new JSONObject(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static User one(JSONObject s) throws FailWhale {
    return new User(s);
  }
  
  public static User one(String s, String key) throws FailWhale {
    try {
      return new User(new JSONObject(s).getJSONObject(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<User> list(String s, String key) throws FailWhale {
    try {
      return list(new JSONObject(s).getJSONArray(key));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  public static ArrayList<User> list(String s) throws FailWhale {
    try {
      return list(new JSONArray(s));
    } catch (JSONException e) {
      throw new FailWhale(e);
    }
  }
  
  /**
   * Empty for a null array; null slots are skipped rather than turned into blank users.
   */
  public static ArrayList<User> list(JSONArray json) throws JSONException {
    int N = json == null ? 0 : json.length();
    ArrayList<User> list = new ArrayList<User>(N);
    for (int i = 0; i < N; i++) {
      if (!json.isNull(i)) {
        list.add(new User(json.getJSONObject(i)));
      }
    }
    return list;
  }
}
