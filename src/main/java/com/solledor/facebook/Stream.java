/*
 * Maps one JSON stream record into public fields, with nested profile, comments, attachment and
 * likes objects built from sub-objects. The static one and list helpers either parse text or take
 * parsed JSON, and all of them reach the JSONObject constructor. Text that fails to parse is
 * rethrown as FailWhale. Absent or malformed fields fall back to defaults instead of failing the
 * record.
 */
package com.solledor.facebook;

import com.solledor.net.FailWhale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Stream implements Serializable {
	private static final long serialVersionUID = 239992361L;
	public int app_id;
	public long actor_id;
	public Date created_time;
	public Date updated_time;
	public String message;
	public String attribution;
	public String post_id;
	public int source_id;
	public String target_name;
	public String target_id;
	public Profile profile;
	public Comments comments;
	public Attachment attachment;
	public Likes likes;

	public Stream() {
		// Both timestamps point at the same Date instance, so changing one through a Date setter
		// also changes the other. The four nested-object fields stay null.
		this.created_time = this.updated_time = new Date();
		this.message = "";
		this.attribution = "";
		this.post_id = "";
		this.target_name = "";
		this.target_id = "";
	}

	public Stream(JSONObject json) {
		this.target_id = json.optString("target_id");
		// optJSONObject gives null when the key is absent or not an object. If building the nested
		// value throws for any reason, the field is left null and the rest of the record is still
		// read.
		try { this.profile = new Profile(json.optJSONObject("profile")); }
		catch (Exception ex) { this.profile = null; }
		try { this.comments = new Comments(json.optJSONObject("comments")); }
		catch (Exception ex) { this.comments = null; }
		this.target_name = json.optString("target_name");
		try { this.attachment = new Attachment(json.optJSONObject("attachment")); }
		catch (Exception ex) { this.attachment = null; }
		this.post_id = json.optString("post_id");
		this.app_id = json.optInt("app_id");
		this.actor_id = json.optLong("actor_id");
		// The source value is treated as seconds and scaled to milliseconds, so 1300000000 becomes
		// 1300000000000. An absent key reads as 0, which gives the epoch.
		try { this.created_time = new Date(json.optLong("created_time") * 1000); }
		catch (Exception ex) { this.created_time = new Date(0); }
		try { this.updated_time = new Date(json.optLong("updated_time") * 1000); }
		catch (Exception ex) { this.updated_time = new Date(0); }
		this.source_id = json.optInt("source_id");
		this.attribution = json.optString("attribution");
		this.message = json.optString("message");
		try { this.likes = new Likes(json.optJSONObject("likes")); }
		catch (Exception ex) { this.likes = null; }
	}

	public static Stream one(String data) throws FailWhale {
		try { return new Stream(new JSONObject(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static Stream one(JSONObject json) throws FailWhale {
		return new Stream(json);
	}

	/**
	 * getJSONObject throws when the key is absent or does not hold an object, and that error
	 * surfaces as FailWhale.
	 */
	public static Stream one(String data, String key) throws FailWhale {
		try { return new Stream(new JSONObject(data).getJSONObject(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Stream> list(String data, String key) throws FailWhale {
		try { return list(new JSONObject(data).getJSONArray(key)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Stream> list(String data) throws FailWhale {
		try { return list(new JSONArray(data)); }
		catch (JSONException ex) { throw new FailWhale(ex); }
	}

	public static ArrayList<Stream> list(JSONArray rows) throws JSONException {
		// A null array gives an empty list. Null slots are skipped, so the result can be shorter
		// than the array. A slot that is not an object throws JSONException.
		int len = (rows == null ? 0 : rows.length());
		ArrayList<Stream> list = new ArrayList<Stream>(len);
		for (int x = 0; x < len; x++) {
			if (rows.isNull(x)) continue;
			list.add(new Stream(rows.getJSONObject(x)));
		}
		return list;
	}
}
