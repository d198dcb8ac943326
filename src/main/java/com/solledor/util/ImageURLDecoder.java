package com.solledor.util;

import com.solledor.flickr.Photo;
import com.solledor.flickr.PhotoInSet;
import com.solledor.net.FailWhale;
import com.solledor.net.FlickrRestClient;
import com.solledor.net.TwitpicRestClient;
import com.solledor.net.YfrogRestClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the links of one image host in a text; apiCall asks the host's API for the picture's
 * image URL. A sets decoder's link stands for several pictures, which getSets lists.
 */
public abstract class ImageURLDecoder {

	/** A picture link found in a text. */
	public static class ShortURL {
		/** The link as it stands in the text. */
		public String link;
		/** The t.co link the picture link was wrapped in, if any. */
		public String tco_link;
		/** The picture's image, once known. */
		public URL img;
		/** The decoder that found the link; null for a picture that came with its image. */
		public ImageURLDecoder decoder;

		public ShortURL(String link, URL img) {
			this.link = link;
			this.img = img;
		}
	}

	/**
	 * A field of its own, because the sets decoder hands each set photo to it.
	 */
	static final ImageURLDecoder FLICKR_PHOTO = new ImageURLDecoder("https?://(?:www\\.)?flickr\\.com/photos/[\\w@-]+/(\\d+)") {
		/** The "Medium" size, else the largest. */
		public void apiCall(ShortURL s) throws FailWhale {
			ArrayList<Photo> sizes = new FlickrRestClient().photos_getSizes(id(s));
			// No sizes leaves s.img as it was.
			if (sizes.isEmpty()) return;
			// Starts from the last size. Any "Medium" overrides it, the last one if there are
			// several.
			Photo p = sizes.get(sizes.size() - 1);
			for (Photo size : sizes)
				if (size.label.equals("Medium")) p = size;
			try {
				s.img = new URL(p.source);
			} catch (MalformedURLException e) {
				throw new FailWhale(e);
			}
		}
	};

	/**
	 * Each text is searched with every decoder. The Flickr patterns do not overlap: a sets link
	 * has "sets" where the photo pattern needs digits.
	 */
	private static final ImageURLDecoder[] decoders = {
		new ImageURLDecoder("https?://(?:www\\.)?twitpic\\.com/(\\w+)") {
			public void apiCall(ShortURL s) throws FailWhale {
				s.img = new TwitpicRestClient().image(id(s));
			}
		},
		new ImageURLDecoder("https?://(?:www\\.)?yfrog\\.com/(\\w+)") {
			public void apiCall(ShortURL s) throws FailWhale {
				s.img = new YfrogRestClient().image(id(s));
			}
		},
		FLICKR_PHOTO,
		new ImageURLDecoder("https?://(?:www\\.)?flickr\\.com/photos/([\\w@-]+)/sets/(\\d+)") {
			public boolean isSetsDecoder() {
				return true;
			}

			/** Each photo of the set, as a link that the photo decoder takes. */
			public Iterable<ShortURL> getSets(ShortURL s) throws FailWhale {
				Matcher m = pattern.matcher(s.link);
				// s.link must match this pattern, as links from images() do; otherwise group()
				// throws IllegalStateException.
				m.find();
				ArrayList<ShortURL> photos = new ArrayList<ShortURL>();
				for (PhotoInSet p : new FlickrRestClient().photosets_getPhotos(m.group(2))) {
					// Built in the form FLICKR_PHOTO matches, with the set owner's name, so its
					// id() finds p.id.
					ShortURL photo = new ShortURL("http://www.flickr.com/photos/" + m.group(1) + "/" + p.id, null);
					photo.decoder = FLICKR_PHOTO;
					photos.add(photo);
				}
				return photos;
			}
		},
	};

	/**
	 * The shared array itself, so a change to it affects every caller.
	 */
	public static ImageURLDecoder[] getAllDecoders() {
		return decoders;
	}

	/** The last group of a link is the picture's (or set's) id. */
	final Pattern pattern;

	ImageURLDecoder(String regex) {
		pattern = Pattern.compile(regex);
	}

	public ArrayList<ShortURL> images(String text) {
		ArrayList<ShortURL> list = new ArrayList<ShortURL>();
		Matcher m = pattern.matcher(text);
		while (m.find()) {
			// The whole match is the link; id() reads the id from it again later.
			ShortURL s = new ShortURL(m.group(), null);
			s.decoder = this;
			list.add(s);
		}
		return list;
	}

	public boolean isSetsDecoder() {
		return false;
	}

	/** Only a sets decoder has more than the link itself. */
	public Iterable<ShortURL> getSets(ShortURL s) throws FailWhale {
		ArrayList<ShortURL> list = new ArrayList<ShortURL>();
		list.add(s);
		return list;
	}

	/** Fills s.img from the host's API; a set's link has no image of its own. */
	public void apiCall(ShortURL s) throws FailWhale {
	}

	String id(ShortURL s) {
		Matcher m = pattern.matcher(s.link);
		m.find();
		// The id is the last group, e.g. group 2 of a sets link, whose group 1 is the user. s.link
		// must match this pattern.
		return m.group(m.groupCount());
	}
}
