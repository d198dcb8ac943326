package com.solledor.net;

import com.solledor.twitpic.Photo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** Twitpic: picture uploads (API 2, upload.json) and the pictures behind twitpic.com links. */
public class TwitpicRestClient extends MultipartRestClient {
	static final String API = "http://api.twitpic.com/2/";
	/**
	 * Sent as the "key" field of every upload.
	 */
	static final String KEY = "tp7f3c9a1e5b8d2046";

	public TwitpicRestClient() {
		service_name = "twitpic";
	}

	/** Returns the picture's twitpic.com link. */
	@Override
	public String upload_pic(File file, AccountManager.Account twitter_account, String message) throws FailWhale {
		// Photo.one reads the JSON answer, and its url is the link.
		return Photo.one(post(API + "upload.json", KEY, message, file, twitter_account)).url;
	}

	/** The full-size image of the picture with that id (twitpic.com/ID), once its media details are found. */
	public URL image(String id) throws FailWhale {
		Photo p = Photo.one(new Http("GET", API + "media/show.json").param("id", id).run());
		try {
			// Uses the id from the media/show answer, not the argument.
			return new URL(Http.route("http://twitpic.com/show/full/" + p.id));
		} catch (MalformedURLException e) {
			throw new FailWhale(e);
		}
	}
}
