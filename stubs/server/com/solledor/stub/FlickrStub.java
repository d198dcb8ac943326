/*
 * Answers flickr.photos.getSizes and flickr.photosets.getPhotos from photos and sets filled by
 * seed, in Flickr's JSON shape.
 */
package com.solledor.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for Flickr's REST API (api.flickr.com/services/rest/, JSON without callback):
 * flickr.photos.getSizes (a photo's sizes, each source one of the server's plain pictures) and
 * flickr.photosets.getPhotos (the photos of a set). Photos and sets come from the "flickr" section
 * of seed.json; a failed call is Flickr's {"stat": "fail", "code", "message"}.
 */
public class FlickrStub extends Service {

	public static class Photo {
		public long id;
		public String owner, title;
	}

	public static class Set {
		public long id;
		public String owner, title;
		public final List<Photo> photos = new ArrayList<Photo>();
	}

	public final Map<Long,Photo> photos = new LinkedHashMap<Long,Photo>();
	public final Map<Long,Set> sets = new LinkedHashMap<Long,Set>();

	public FlickrStub() {
		super("flickr", "api.flickr.com");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		JSONArray a = s.getJSONArray("photos");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Photo p = new Photo();
			p.id = o.getLong("id");
			p.owner = o.getString("owner");
			p.title = o.getString("title");
			photos.put(p.id, p);
		}
		a = s.getJSONArray("sets");
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			Set set = new Set();
			set.id = o.getLong("id");
			set.owner = o.getString("owner");
			set.title = o.getString("title");
			JSONArray ids = o.getJSONArray("photos");
			for (int j = 0; j < ids.length(); j++) set.photos.add(photos.get(ids.getLong(j)));
			sets.put(set.id, set);
		}
	}

	@Override
	protected Response handle(Request r) throws Exception {
		// Any non-null api_key passes here, whereas Flickr rejects a key it does not know.
		if (r.param("api_key") == null) return fail(100, "Invalid API Key (Key not found)");
		String method = String.valueOf(r.param("method"));
		if (method.equals("flickr.photos.getSizes")) {
			Photo p = photos.get(r.param("photo_id", 0));
			if (p == null) return fail(1, "Photo not found");
			JSONArray sizes = new JSONArray();
			// Flickr lists more sizes and their real heights; this gives three, with height 75 for
			// Square and otherwise three quarters of the width, e.g. 500 gives 375.
			String[] labels = {"Square", "Small", "Medium"};
			int[] widths = {75, 240, 500};
			for (int i = 0; i < labels.length; i++)
				sizes.put(new JSONObject().put("label", labels[i]).put("width", widths[i]).put("height", i == 0 ? 75 : widths[i] * 3 / 4)
						.put("source", StubServer.image("flickr-" + p.id + "-" + labels[i].toLowerCase()))
						.put("url", "http://www.flickr.com/photos/" + p.owner + "/" + p.id + "/sizes/" + labels[i].substring(0, 1).toLowerCase() + "/")
						.put("media", "photo"));
			return Response.json(new JSONObject().put("sizes", new JSONObject().put("size", sizes)).put("stat", "ok"));
		}
		if (method.equals("flickr.photosets.getPhotos")) {
			Set set = sets.get(r.param("photoset_id", 0));
			if (set == null) return fail(1, "Photoset not found");
			JSONArray list = new JSONArray();
			for (Photo p : set.photos)
				list.put(new JSONObject().put("id", String.valueOf(p.id)).put("secret", Long.toHexString(p.id * 7919)).put("server", String.valueOf(p.id % 5000))
						.put("farm", (int) (p.id % 6) + 1).put("title", p.title).put("isprimary", p == set.photos.get(0) ? "1" : "0"));
			return Response.json(new JSONObject().put("photoset", new JSONObject().put("id", String.valueOf(set.id)).put("owner", set.owner)
					.put("primary", String.valueOf(set.photos.get(0).id)).put("photo", list).put("total", set.photos.size())).put("stat", "ok"));
		}
		return fail(112, "Method \"" + method + "\" not found");
	}

	static Response fail(int code, String message) throws Exception {
		return Response.json(new JSONObject().put("stat", "fail").put("code", code).put("message", message));
	}
}
