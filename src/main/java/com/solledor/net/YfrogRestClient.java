package com.solledor.net;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** yfrog: picture uploads (xauth_upload) and the pictures behind yfrog.com links; its answers are XML. */
public class YfrogRestClient extends MultipartRestClient {
	static final String API = "http://yfrog.com/api/";
	/**
	 * Sent as the "key" field of every upload.
	 */
	static final String KEY = "yf25KQWX48be0d1c7a";

	public YfrogRestClient() {
		service_name = "yfrog";
	}

	/** Returns the picture's yfrog.com link (mediaurl), null when the answer holds none. */
	@Override
	public String upload_pic(File file, AccountManager.Account twitter_account, String message) throws FailWhale {
		// Null when the answer has no mediaurl, e.g. an error answer.
		return tag(post(API + "xauth_upload", KEY, message, file, twitter_account), "mediaurl");
	}

	/** The image of the picture with that id (yfrog.com/ID), from its xmlInfo; null when it has none. */
	public URL image(String id) throws FailWhale {
		// xmlInfo takes the id as "path".
		String link = tag(new Http("GET", API + "xmlInfo").param("path", id).run(), "image_link");
		try {
			// A missing image_link gives null, not an exception.
			return link == null ? null : new URL(link);
		} catch (MalformedURLException e) {
			throw new FailWhale(e);
		}
	}

	static String tag(String xml, String name) {
		// name goes into the regex as it is, so only plain tag names work. Only the first match
		// counts. Text holding '<' (CDATA, nested tags) does not match, and entities such as &amp;
		// are not decoded.
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}
}
