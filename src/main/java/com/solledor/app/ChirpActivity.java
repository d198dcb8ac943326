/*
 * Shows one chirp in full: its text with links, author, relative and absolute time, and avatar,
 * plus optional attachments, comments and likes that callers add through the protected helpers.
 * When setupMap is given a status with a location, it also shows a small map with overlays and a
 * walking-time label that is refreshed on each location fix. Image previews load in background
 * tasks that share a reference-counted progress bar. The comment box text survives recreation
 * through SavedStuff, and the context menu is handed off to MoreUtils.
 */
package com.solledor.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.maps.BetterMapView;
import com.solledor.maps.ChirpOverlay;
import com.solledor.maps.ChirpOverlayTask;
import com.solledor.maps.DrawUtils;
import com.solledor.maps.OldGpsOverlay;
import com.solledor.net.AccountManager;
import com.solledor.twitter.Entities;
import com.solledor.twitter.Entity;
import com.solledor.util.ImageCache;
import com.solledor.util.ImageURLDecoder;
import com.solledor.util.ImageURLDecoder.ShortURL;
import com.solledor.util.Linkify;
import com.solledor.util.LocationHelper;
import com.solledor.util.Log;
import com.solledor.util.LongerUtils;
import com.solledor.util.MoreUtils;
import com.solledor.util.TextUtils;
import com.solledor.util.TimeDifference;
import com.solledor.widget.DarkLinearLayout;
import com.solledor.widget.FramedImageView;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * View accessors such as tweet(), map() and background() are not declared here, so they are
 * inherited from GeneratedChirpActivity.
 */
public class ChirpActivity extends GeneratedChirpActivity {
	/**
	 * Shared by set_chirp and add_comment; each sets td.then before calling td.ago(), so every use
	 * must set the time first.
	 */
	TimeDifference td = new TimeDifference();

	/**
	 * Written to the bundle only when non-null; restoreStuff is the only place here that assigns
	 * it.
	 */
	SavedStuff saved_stuff;
	MoreUtils more_utils;
	Chirp shown_chirp;
	/**
	 * Set only after allocate_bitmaps returns, so onDestroy releases bitmaps only when they were
	 * allocated.
	 */
	boolean draw_utils_loaded;
	/**
	 * Null until setupMap succeeds; onResume, the map click and the walking indicator all read it.
	 */
	GeoPoint geoPoint;

	LocationVenueReceiver venueReceiver;
	/**
	 * In degrees; while a bounding box is being averaged, these hold running sums.
	 */
	double lat;
	double lon;

	/**
	 * Returns quietly when there is no bundle or key; the comment box is reopened only when a
	 * comment was saved, which happens only if the box was visible.
	 */
	protected void restoreStuff(Bundle icicle) {
		if(icicle == null || !icicle.containsKey("saved_stuff")) {
			return;
		}
		saved_stuff = (SavedStuff) icicle.getSerializable("saved_stuff");
		if(saved_stuff == null) { return; }
		if(saved_stuff.comment != null) {
			comment_box_layout().setVisibility(View.VISIBLE);
			comment_box().setText(saved_stuff.comment);
		}
	}
	@Override protected void onSaveInstanceState(Bundle outState) {
		if(saved_stuff != null) {
			outState.putSerializable("saved_stuff", saved_stuff);
			// Storing null for a hidden box keeps restoreStuff from reopening a box the user had
			// closed.
			if(comment_box_layout().getVisibility() == View.VISIBLE) {
				saved_stuff.comment = comment_box().getText().toString();
			} else {
				saved_stuff.comment = null;
			}
		}
		super.onSaveInstanceState(outState);
	}
	static class SavedStuff implements Serializable {
		private static final long serialVersionUID = 1L;
		String comment;
		AccountManager.Account account;
	}


	/**
	 * The year is shown only when it differs from the current year; the suffix swap turns a time
	 * such as "3:05 PM" into "3:05pm".
	 */
	private static String date_string(Date d) {
		if(new Date().getYear() != d.getYear()) {
			return new SimpleDateFormat("EEE d MMMM yyyy h:mm a").format(d).replace(" AM", "am").replace(" PM", "pm");
		} else {
			return new SimpleDateFormat("EEE d MMMM h:mm a").format(d).replace(" AM", "am").replace(" PM", "pm");
		}
	}

	/**
	 * chirp.time is in seconds and is multiplied by 1000 for milliseconds. The second setText
	 * replaces the raw text with display_urls output, and links are added after that. The tweet
	 * view is hidden when the text is empty.
	 */
	void set_chirp(Chirp chirp) {
		shown_chirp = chirp;

		td.then.setTimeInMillis(chirp.time*1000L);
		tweet().setText(chirp.text, TextView.BufferType.SPANNABLE);
		tweet().setText(TextUtils.display_urls(chirp.text, chirp.entities()), TextView.BufferType.SPANNABLE);
		Linkify.addLinks(tweet(), chirp.entities());
		fullname().setText(chirp.user);
		vague_date().setText(td.ago());
		date().setText(date_string(chirp.date()));

		avatar().load(chirp.avatar_url());

		if(chirp.text.length() == 0) {
			tweet().setVisibility(View.GONE);
		}
	}

	/**
	 * Aliases that map like, comment and share onto the fave, reply and retweet views.
	 */
	ImageView like() { return fave(); }
	ImageView comment() { return reply(); }
	ImageView share() { return retweet(); }

	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * Bitmaps are allocated first, so onDestroy must release them even if parsing fails later.
	 * With exact geo, coordinates are read latitude first. Otherwise the first ring of the place
	 * box is read longitude first and averaged: four corners at lon -1 and 1 and lat 50 and 52
	 * give (51, 0). A JSONException skips everything after it, so the frame is not made visible
	 * here and no overlays are added.
	 */
	void setupMap(com.solledor.twitter.Status status) {
		try {
			DrawUtils.allocate_bitmaps(this);
			draw_utils_loaded = true;
			if(status.geo == null) {
				// No exact point: use the average of the place's bounding box corners.
				JSONArray bb = new JSONArray(status.place.bounding_box.coordinates);
				JSONArray sq = bb.getJSONArray(0);
				int n = sq.length();
				lat = lon = 0.0;
				for(int i = 0; i < n; i++) {
					JSONArray coord = sq.getJSONArray(i);
					lon += coord.getDouble(0);
					lat += coord.getDouble(1);
				}
				lat = lat / n;
				lon = lon / n;
			} else {
				JSONArray coordinates = new JSONArray(status.geo.coordinates);
				lat = coordinates.getDouble(0);
				lon = coordinates.getDouble(1);
			}
			// GeoPoint takes microdegrees: a latitude of 51.5 becomes 51500000.
			geoPoint = new GeoPoint((int) (lat*1E6), (int) (lon*1E6));
			BetterMapView map = map();
			map_frame().setVisibility(View.VISIBLE);
			map.getController().animateTo(geoPoint);
			ChirpOverlay chirp_overlay = new ChirpOverlay(this, map);
			// Plots the home column's chirps around this point, using the same overlay as the
			// status plotted below.
			ChirpOverlayTask friends_task = new ChirpOverlayTask(map, chirp_overlay, geoPoint);
			friends_task.handle_twitter_statuses = false;
			Column home_column = ColumnManager.the.home_column();
			friends_task.execute(home_column.chirps);
			// Guarded so that a repeat call does not add a second location overlay.
			if(venueReceiver == null) {
				venueReceiver = new LocationVenueReceiver(this, map);
				map.getOverlays().add(venueReceiver);
			}
			// The status itself is plotted only when it has an exact point, not a place average.
			if(status.geo != null) {
				ChirpOverlayTask status_task = new ChirpOverlayTask(map, chirp_overlay, geoPoint);
				ArrayList<Chirp> chirps = new ArrayList<Chirp>();
				chirps.add(new Chirp(status));
				status_task.execute(chirps);
			}
			// The map ignores touches, so taps reach the frame, which opens MapActivity with the
			// point in microdegrees.
			map.setFocusable(false);
			map.setClickable(false);
			map_frame().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ChirpActivity.this, MapActivity.class);
					i.putExtra("lat1E6", geoPoint.getLatitudeE6());
					i.putExtra("lon1E6", geoPoint.getLongitudeE6());
					startActivity(i);
				}
			});
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts the distance from the current position to geoPoint into minutes; a null result
	 * hides the label. Example: 1 gives "1 minute", 3 gives "3 minutes".
	 */
	public void setup_walking_indicator(GeoPoint current_position) {
		Integer walk_min = LocationHelper.distance_to_minutes(LocationHelper.distance(current_position, geoPoint));
		if(walk_min != null) {
			String s = "Walk here in " + walk_min + " minute";
			if(walk_min != 1) { s += "s"; }
			walking_distance().setText(s);
			walking_distance().setVisibility(View.VISIBLE);
		} else {
			walking_distance().setVisibility(View.GONE);
		}
	}


	/**
	 * A location overlay that, after the base handling, refreshes the walking label for each
	 * location fix.
	 */
	public class LocationVenueReceiver extends OldGpsOverlay {
		public LocationVenueReceiver(Context context, BetterMapView mapview) {
			super(context, mapview);
		}
		@Override public synchronized void onLocationChanged(Location l) {
			super.onLocationChanged(l);
			setup_walking_indicator(LocationHelper.locationToGeoPoint(l));
		}
	}

	/**
	 * Location updates run only while the activity is resumed, and only after setupMap has created
	 * the receiver; the map is also re-centred on the chirp.
	 */
	protected void onResume() {
		super.onResume();
		if(venueReceiver != null) {
			venueReceiver.enableMyLocation();
			if(geoPoint != null) {
				map().getController().setCenter(geoPoint);
			}
		}
	}
	protected void onPause() {
		if(venueReceiver != null) {
			venueReceiver.disableMyLocation();
		}
		super.onPause();
	}
	@Override protected void onDestroy() {
		if(draw_utils_loaded) {
			DrawUtils.release_bitmaps();
		}
		super.onDestroy();
	}

	/**
	 * Number of progress-bar users still running; ref_progress_bar and deref_progress_bar must be
	 * called in pairs.
	 */
	private int refs = 0;

	/**
	 * Each shorter overload passes null for the next parameter, down to the full version.
	 */
	protected void add_comment(String html, String name, Date date, String avatar_url) {
		add_comment(html, name, date, avatar_url, null);
	}
	protected void add_comment(String html, String name, Date date, String avatar_url, String link) {
		add_comment(html, name, date, avatar_url, link, null);
	}
	protected void add_comment(String html, String name, Date date, String avatar_url, String link, View.OnClickListener on_click) {
		add_comment(html, name, date, avatar_url, link, on_click, null);
	}
	protected void add_comment(String html, String name, Date date, String avatar_url, String link, View.OnClickListener on_click, Intent profile_intent) {
		add_comment(html, name, date, avatar_url, link, on_click, profile_intent, null);
	}
	/**
	 * Builds one comment row, with the avatar on the left and the text above a "name · age" line,
	 * and appends it to background_comments. Links in the text are added only when there is no row
	 * click handler. When both link and on_click are given, the link wins.
	 */
	protected void add_comment(String html, String name, Date date, String avatar_url, String link, View.OnClickListener on_click, Intent profile_intent, Chirp chirp) {
		TextView tv = new TextView(this);
		tv.setText(html, TextView.BufferType.SPANNABLE);
		tv.setTextColor(0xffffffff);
		tv.setTextSize(18.0f);
		// The TextView is given its text as a spannable buffer, so Linkify can add link spans to
		// it.
		if(on_click == null) { Linkify.addLinks(tv, null); }
		if(chirp != null) {
			LongerUtils.truncated_indicator(tv, chirp.data);
		}
		// Without a date, the meta line shows only the name and td keeps its previous time.
		if(date != null) {
			td.then.setTime(date);
		}
		TextView meta = new TextView(this);
		String s = name;
		if(date != null) { s += " &middot; " + td.ago(); }
		meta.setTextColor(0x99ffffff);
		// The name is parsed as HTML, so "&middot;" renders and any markup in the name is
		// interpreted.
		meta.setText(Html.fromHtml(s));
		meta.setTextSize(15.3f);
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(20, 0, 0, 0);
		v.addView(tv);
		v.addView(meta);
		FramedImageView iv = new FramedImageView(this);
		if(avatar_url != null) {
			iv.load(avatar_url);
		} else {
			iv.setImageResource(R.drawable.compose_link);
		}
		// The avatar's tag holds the profile Intent that intent_click_listener starts.
		if(profile_intent != null) {
			iv.setTag(profile_intent);
			iv.setOnClickListener(intent_click_listener());
		}
		// The avatar box size and margin are raw pixels, not dp.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(50, 52);
		p.topMargin = 7;
		DarkLinearLayout h = new DarkLinearLayout(this);
		h.setOrientation(LinearLayout.HORIZONTAL);
		h.setPadding(20, 18, 15, 0);
		h.addView(iv, p);
		h.addView(v);
		background_comments().addView(h);
		if(link != null) {
			h.setTag(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			h.setOnClickListener(intent_click_listener());
		} else if(on_click != null) {
			h.setOnClickListener(on_click);
		}
	}

	/**
	 * Does nothing when an image or album attachment is already visible. Images come from every
	 * decoder scanning the text, then from each URL entity. An entity with a media_url is wrapped
	 * directly and skips the decoders. For any other entity, the decoders examine the expanded URL
	 * and tag their results with the short link. Set decoders are expanded so that each member
	 * gets its own task.
	 */
	protected void fetch_inline_images(String text, Entities entities) {
		if(image().getVisibility() == View.VISIBLE || album().getVisibility() == View.VISIBLE) {
			return;
		}
		ArrayList<Entity> tco_urls = TextUtils.entities_array(entities);
		ArrayList<ImageURLDecoder.ShortURL> imgs = new ArrayList<ImageURLDecoder.ShortURL>();
		for(ImageURLDecoder iud : ImageURLDecoder.getAllDecoders()) {
			imgs.addAll(iud.images(text));
		}
		for(Entity url : tco_urls) {
			if(url.media_url != null && url.media_url.trim().length() > 0) {
				try {
					imgs.add(new ImageURLDecoder.ShortURL(url.url, new URL(url.media_url)));
				} catch (MalformedURLException e) {
					// Skip media with a malformed URL.
				}
				continue;
			}
			for(ImageURLDecoder iud : ImageURLDecoder.getAllDecoders()) {
				ArrayList<ImageURLDecoder.ShortURL> tco_short = iud.images(url.expanded_url);
				for(ImageURLDecoder.ShortURL s : tco_short) s.tco_link = url.url;
				imgs.addAll(tco_short);
			}
		}
		try {
			for(ImageURLDecoder.ShortURL iud : imgs) {
				if(iud.decoder != null && iud.decoder.isSetsDecoder()) {
					for(ImageURLDecoder.ShortURL iudd : iud.decoder.getSets(iud))
						new InlineImagesTask().execute(iudd);
				} else
					new InlineImagesTask().execute(iud);
			}
		} catch(Exception e) {
			Log.w(e);
		}
	}

	/**
	 * Each call increments refs and shows the bar; a non-empty label gets an ellipsis. Example:
	 * two tasks give refs 2, and the bar hides only when the second calls deref.
	 */
	void ref_progress_bar(String text) {
		++refs;
		progress_bar().setVisibility(View.VISIBLE);
		progress_bar_text().setText(text.length() > 0 ? text + "\u2026" : "");
	}
	void deref_progress_bar() {
		if(--refs == 0) {
			progress_bar().setVisibility(View.GONE);
		}
	}
	/**
	 * total_count defaults to the number of names. Examples: names [A] with total 3 gives "A and 2
	 * others liked this"; no names with total 1 gives "1 person liked this". Only when names exist
	 * does the summary get a toggle arrow for the likes list. A single name with a total of 1
	 * hides the summary and shows the list directly.
	 */
	protected void setup_like_text(ArrayList<String> names, Integer total_count) {
		if(total_count == null) { total_count = names.size(); }
		if(total_count == 0) {
			comment_info().setVisibility(View.GONE);
			return;
		}
		StringBuilder s = new StringBuilder();
		if(names.size() > 0) {
			s.append("<b>").append(names.get(0)).append("</b>");
			if(total_count > 1) {
				s.append(" and <b>").append(total_count - 1).append("</b> ");
				s.append("other");
				if((total_count - 1) > 1) {
					s.append("s");
				}
			}
		} else {
			s.append("<b>").append(total_count).append("</b> ");
			if(total_count == 1) {
				s.append("person");
			} else {
				s.append("people");
			}
		}
		s.append(" liked this");
		// The leading spaces, used only when names exist, separate the text from the arrow
		// drawable set below.
		comment_info().setText(Html.fromHtml((names.size() > 0 ? "&nbsp;&nbsp;" : "") + s.toString()));
		comment_info().setVisibility(View.VISIBLE);

		if(names.size() > 0) {
			comment_info().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wdg_arrowright_white, 0, 0, 0);
			comment_info().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(likes_list().getVisibility() == View.VISIBLE) {
						likes_list().setVisibility(View.GONE);
						comment_info().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wdg_arrowright_white, 0, 0, 0);
					} else {
						likes_list().setVisibility(View.VISIBLE);
						comment_info().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wdg_arrowdown_white, 0, 0, 0);
					}
				}
			});
		}
		if(names.size() == 1 && total_count == 1) {
			comment_info().setVisibility(View.GONE);
			likes_list().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A single like named "You" reads "You liked this." The margins are set after addView, because
	 * the TextView gets LinearLayout params only when it is added.
	 */
	protected void add_like(String name, Intent profile_intent, Integer total_count) {
		DarkLinearLayout dlr = new DarkLinearLayout(this);
		TextView tv = new TextView(this);
		tv.setText("  " + ((total_count != null && total_count == 1 && name.equals("You")) ? "You liked this." : name));
		tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_attatchment_like, 0, 0, 0);
		if(profile_intent != null) {
			dlr.setTag(profile_intent);
			dlr.setOnClickListener(intent_click_listener());
		}
		dlr.addView(tv);
		likes_list().addView(dlr);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) tv.getLayoutParams();
		param.setMargins(App.dp(30), App.dp(10), 0, App.dp(10));
	}

	void setup_image_attachment(final String imgsrc, final String href) {
		setup_image_attachment(imgsrc, href, false);
	}
	/**
	 * The first call wins, and the slot is marked visible before the download finishes. With
	 * fit_width, wider bitmaps are scaled to the screen width minus 42dp, keeping the aspect
	 * ratio: 1000x500 with max_w 640 gives a ratio of 0.64, so 640x320. A click handler is
	 * attached only for a non-blank href, and keep_link may claim the tap before a browser is
	 * opened.
	 */
	void setup_image_attachment(final String imgsrc, final String href, final boolean fit_width) {
		if(image().getVisibility() == View.VISIBLE) {
			return;
		}
		image().setVisibility(View.VISIBLE);
		ImageCache.get_image(imgsrc, new ImageCache.Listener() {
			protected void onDownloadComplete(final Bitmap bmp) {
				image_image().setImageBitmap(bmp);
				if(fit_width) {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int max_w = metrics.widthPixels - App.dp(42);
					if(bmp != null && bmp.getWidth() > max_w) {
						int old_w = bmp.getWidth();
						int new_w = max_w;
						float ratio = (float) new_w / old_w;
						Bitmap new_bmp = Bitmap.createScaledBitmap(bmp, new_w, (int) (bmp.getHeight() * ratio), true);
						image_image().setImageBitmap(new_bmp);
						// The original is not recycled: the image cache hands the same bitmap to
						// every listener waiting for that image.
					}
				}
			}
		});
		if(href != null && href.trim().length() > 0) {
			image().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(!keep_link(href)) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
					}
				}
			});
		}
	}

	View.OnClickListener intent_click_listener;
	/**
	 * Created once and shared; it starts the Intent stored in the clicked view's tag, so every
	 * view using it must carry an Intent tag.
	 */
	View.OnClickListener intent_click_listener() {
		if(intent_click_listener == null) {
			intent_click_listener = new View.OnClickListener() {
				public void onClick(View v) {
					startActivity((Intent) v.getTag());
				}
			};
		}
		return intent_click_listener;
	}

	/**
	 * Overridable hook; returning false here lets every image tap open its href.
	 */
	protected boolean keep_link(String href) {
		return false;
	}

	/**
	 * Registers the button for a context menu and fakes a long click, so the menu opens on a
	 * normal tap.
	 */
	protected View.OnClickListener actual_more_button_pressed = new View.OnClickListener() {
		public void onClick(View v) {
			registerForContextMenu(v);
			v.performLongClick();
		}
	};

	/**
	 * MoreUtils is built on the first menu with the chirp shown at that time and is reused
	 * afterwards. onContextItemSelected relies on this having run.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(more_utils == null) {
			more_utils = new MoreUtils(this, shown_chirp, tweet());
		}
		more_utils.build_context_menu(menu, v, menuInfo);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return more_utils.onContextItemSelected(item);
	}


	/**
	 * One task per preview image; it holds a progress-bar reference from onPreExecute until
	 * onPostExecute.
	 */
	class InlineImagesTask extends AsyncTask<ShortURL, Void, Bitmap> {
		String url;
		String link_url;
		protected void onPreExecute() { ref_progress_bar("Loading image previews"); }
		/**
		 * For non-set decoders, apiCall is made first; the code then reads url.img afterwards. The
		 * link falls back from the short link, to the decoder's link, to the image URL itself. Any
		 * exception is logged and yields no bitmap.
		 */
		protected Bitmap doInBackground(ShortURL... urls) {
			Bitmap bitmap;
			try {
				ShortURL url = urls[0];
				if(url.decoder != null && !url.decoder.isSetsDecoder()) {
					url.decoder.apiCall(url);
				}
				if (url.img == null) {
					bitmap = null;
				} else {
					this.url = url.img.toString();
					this.link_url = url.tco_link;
					if (link_url == null) link_url = url.link;
					if (link_url == null) link_url = this.url;
					bitmap = ImageCache.download_synchronously(this.url, false);
				}
			} catch (Exception e) {
				Log.w(e);
				bitmap = null;
			}
			return bitmap;
		}
		/**
		 * An ImageView is added even when bmp is null, and deref runs in every case so the bar can
		 * hide. link_url stays null when there was no image, so the click does nothing.
		 */
		protected void onPostExecute(Bitmap bmp) {
			ImageView iv = new ImageView(ChirpActivity.this);
			iv.setBackgroundResource(R.drawable.image_bg);
			iv.setImageBitmap(bmp);
			iv.setScaleType(ImageView.ScaleType.FIT_START);
			iv.setAdjustViewBounds(true);
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(link_url != null) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link_url)));
					}
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.topMargin = App.dp(25);
			lp.bottomMargin = lp.rightMargin = lp.leftMargin = App.dp(15);
			lp.gravity = Gravity.CENTER;
			background().addView(iv, lp);
			deref_progress_bar();
		}
	}

	/**
	 * The first call wins; later calls leave the existing title and target unchanged.
	 */
	protected void set_link(String title, final String href) {
		if(link().getVisibility() == View.VISIBLE) {
			return;
		}
		link().setVisibility(View.VISIBLE);
		link_title().setText(title);
		link().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
			}
		});
	}


	/**
	 * The first call wins. The album image is set only for a non-null bitmap that has not been
	 * recycled.
	 */
	protected void set_album(String title, String caption, String imgsrc, final String href) {
		if(album().getVisibility() == View.VISIBLE) {
			return;
		}
		album().setVisibility(View.VISIBLE);
		album_title().setText(title);
		album_meta().setText(caption);
		album().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(href)));
			}
		});
		ImageCache.get_image(imgsrc, new ImageCache.Listener() {
			protected void onDownloadComplete(Bitmap bmp) {
				if(bmp != null && !bmp.isRecycled()) {
					album_image().setImageBitmap(bmp);
				}
			}
		});
	}

}
