package com.solledor.net;

import com.solledor.flickr.Photo;
import com.solledor.flickr.PhotoInSet;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** Flickr's REST API, as far as the pictures behind flickr.com links need it (JSON, no account). */
public class FlickrRestClient {
	static final String API = "http://api.flickr.com/services/rest/";
	static final String KEY = "fl9d41c0b7e2a6358f";

	/** The sizes of a photo (label, width, height, source: the image's URL), smallest first. */
	public ArrayList<Photo> photos_getSizes(String photo_id) throws FailWhale {
		try {
			// An answer without "sizes" throws JSONException, which becomes a FailWhale.
			return Photo.list(call("flickr.photos.getSizes", "photo_id", photo_id).getJSONObject("sizes").getJSONArray("size"));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/** The photos of a set. */
	public ArrayList<PhotoInSet> photosets_getPhotos(String photoset_id) throws FailWhale {
		try {
			return PhotoInSet.list(call("flickr.photosets.getPhotos", "photoset_id", photoset_id).getJSONObject("photoset").getJSONArray("photo"));
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	private static JSONObject call(String method, String name, String value) throws FailWhale, JSONException {
		return new JSONObject(new Http("GET", API).param("method", method).param(name, value).param("api_key", KEY)
				.param("format", "json").param("nojsoncallback", 1).run());
	}
}
