/*
 * Wraps one item from any of several feed sources (statuses, direct messages, search results,
 * users, graph updates, check-ins, tips, venues, buzz items, comments, notifications, likes and
 * timeline gaps) in one row type with an id, a text, a user label, a time in seconds and the
 * source object in data. from_object and list pick the constructor by runtime type. layout() calls
 * spannable(), which builds the styled text and also sets bg and switched as side effects. It then
 * wraps that text in a StaticLayout, which draw() and getHeight() use together with the avatar
 * bitmap. intent() and onClick() map data back to the screen to open.
 */
package com.solledor.column;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.BuzzActivity;
import com.solledor.app.FacebookActivity;
import com.solledor.app.Prefs;
import com.solledor.app.TweetActivity;
import com.solledor.app.TwitterUserActivity;
import com.solledor.app.VenueDetailsActivity;
import com.solledor.buzz.Item;
import com.solledor.buzz.Like;
import com.solledor.facebook.Comment;
import com.solledor.facebook.Notification;
import com.solledor.facebook.Profile;
import com.solledor.facebook.Stream;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.Tip;
import com.solledor.foursquare2.Venue;
import com.solledor.graph.Update;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.Entities;
import com.solledor.twitter.Search;
import com.solledor.twitter.Status;
import com.solledor.twitter.User;
import com.solledor.util.Log;
import com.solledor.util.LongerUtils;
import com.solledor.util.TextUtils;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Chirp {
	/**
	 * These limits drive truncated_text: text is first cut just after its tenth newline, then cut
	 * to 180 characters only if it is still longer than that.
	 */
	public static final int NEW_LINE_LIMIT = 10;
	public static final int CHARACTER_LIMIT = 180;
	/**
	 * Set only by the Gap constructor; it makes layout return the shared empty layout and
	 * getHeight return a fixed height.
	 */
	boolean gap;
	/**
	 * True when the signed-in account of the item's service is its author; spannable sets it, and
	 * draw then puts the avatar on the right and stops indenting the text.
	 */
	boolean switched;
	
	/**
	 * For sources with string ids this is derived: the string's hashCode for check-ins, tips and
	 * venues, a decoded trailing segment for buzz items, and a numeric suffix for updates and
	 * comments.
	 */
	public final long id;
	public final String text;
	public final String user;
	public final Serializable data;
	/**
	 * Seconds since the epoch stored in an int; date() converts it back to milliseconds.
	 */
	public final int time;
	/**
	 * Default bubble drawable; spannable replaces it for most sources.
	 */
	int bg = R.drawable.bubble_darkgrey;
	/**
	 * Starts as the shared dummy so that draw and getHeight can run before a real layout has been
	 * built.
	 */
	public StaticLayout layout = dummy_layout;
	Bitmap avatar;

	/**
	 * Shared empty fallback, 20dp wide, returned for gaps, for too-narrow widths and before any
	 * layout is computed.
	 */
	static final StaticLayout dummy_layout = new StaticLayout(new SpannableString(""), TimelineView.paint, App.dp(20), Layout.Alignment.ALIGN_NORMAL, 1, 1, false);

	/**
	 * These spans cover only the two-character "\n\n" separators, so the blank line between
	 * sections stays short; the single-argument constructor means the sizes are in pixels.
	 */
	static private AbsoluteSizeSpan fsq_meta_size = new AbsoluteSizeSpan(9);
	static private AbsoluteSizeSpan tert_size = new AbsoluteSizeSpan(9);
	static private AbsoluteSizeSpan attachments_size = new AbsoluteSizeSpan(3);

	/**
	 * The instanceof checks are tried in order; anything unmatched, including null, reaches the
	 * IllegalArgumentException.
	 */
	public static Chirp from_object(Object x) {
		Chirp chirp = null;
		if (x instanceof Status)
			chirp = new Chirp((Status)x);
		else
		if (x instanceof DirectMessage)
			chirp = new Chirp((DirectMessage)x);
		else
		if (x instanceof User)
			chirp = new Chirp((User)x);
		else
		if (x instanceof Update)
			chirp = new Chirp((Update)x);
		else
		if (x instanceof Checkin)
			chirp = new Chirp((Checkin)x);
		else
		if (x instanceof Venue)
			chirp = new Chirp((Venue)x);
		else
		if (x instanceof Item)
			chirp = new Chirp((Item)x);
		else
		if (x instanceof Search)
			chirp = new Chirp((Search)x);
		else
		if (x instanceof Comment)
			chirp = new Chirp((Comment)x);
		else
		if (x instanceof Notification)
			chirp = new Chirp((Notification)x);
		else
		if (x instanceof Like)
			chirp = new Chirp((Like)x);
		else
		if (x instanceof Gap)
			chirp = new Chirp((Gap)x);
		else
		throw new IllegalArgumentException();
		return chirp;
	}

	/**
	 * For a retweet, text and user come from the inner status, while id, time and data stay those
	 * of the outer status, so spannable can still name who retweeted.
	 */
	public Chirp(Status x) {
		id = x.id;
		time = (int) (x.created_at.getTime() / 1000);
		data = x;

		Status rt = x.retweeted_status;
		if (rt != null) {
			text = rt.text;
			user = rt.user.screen_name;
		} else {
			text = x.text;
			user = x.user.screen_name;
		}
	}
	public Chirp(DirectMessage dm) {
		id = dm.id;
		text = dm.text;
		user = dm.sender.screen_name;
		time = (int) (dm.created_at.getTime() / 1000);
		data = dm;
	}
	public Chirp(Search search) {
		id = search.id;
		text = search.text;
		user = search.from_user;
		time = (int) (search.created_at.getTime() / 1000);
		data = search;
	}
	public Chirp(User user) {
		id = user.id;
		// A description holding the literal string "null" is shown as empty text.
		text = user.description.equals("null")
			? ""
			: user.description;
		this.user = user.screen_name;
		time = (int) (user.created_at.getTime() / 1000);
		data = user;
	}
	public Chirp(Checkin ci) {
		id = ci.id.hashCode();
		time = (int) (ci.createdAt.getTime() / 1000);
		// A check-in's text is its type; spannable builds the visible text from venue, location
		// and shout instead.
		text = ci.type;
		user = new StringBuilder() .append (ci.user.firstName) .append (' ') .append (ci.user.lastName) .toString();
		data = ci;
	}
	public Chirp(Tip tip) {
		id = tip.id.hashCode();
		time = (int) (tip.createdAt.getTime() / 1000);
		text = tip.text;
		user = new StringBuilder() .append (tip.user.firstName) .append (' ') .append (tip.user.lastName) .toString();
		data = tip;
	}
	public Chirp(Item item) {
		// Keeps only the part after the last colon, e.g. "a:b:Xy9" gives "Xy9"; with no colon,
		// lastIndexOf gives -1 and the whole id is used.
		String hash = item.id.substring (item.id.lastIndexOf(':')+1, item.id.length());
		id = BuzzRestClient.BaseEncoder.decode(hash);
		// Falls back from published to updated to the current clock whenever the previous source
		// gives 0 seconds.
		int tmp_time = (int)(item.published.getTime() / 1000);
		if (tmp_time == 0)
			tmp_time = (int)(item.updated.getTime() / 1000);
		if (tmp_time == 0)
			tmp_time = (int)(System.currentTimeMillis() / 1000);
		time = tmp_time;
		// Prefers the attached object's content, then the item's own content, then an empty
		// string, so text is never null here.
		text = item.object != null && item.object.content != null ? item.object.content : item.content != null ? item.content : "";
		user = item.actor.name;
		data = item;
	}
	public Chirp(Update s) {
		// Takes the part after the first underscore, e.g. "123_456" gives 456; a non-numeric part
		// leaves id at 0 instead of throwing.
		int cut = s.id.indexOf('_') + 1;
		long tmp_id = 0;
		try {
			tmp_id = Long.parseLong(s.id.substring (cut, s.id.length()));
		} catch (NumberFormatException e) {}
		id = tmp_id;
		time = (int) (s.created_time.getTime() / 1000);
		if (s.type != null && s.type.equals("checkin") && s.place != null)
			text = s.place.name;
		else
		if (s.message == null || s.message.trim().length() == 0 && s.name != null)
			text = s.name;
		else
		text = s.message;
		user = s.from != null && s.from.name != null ? s.from.name : "";
		data = s;
	}
	public Chirp(Comment s) {
		// Uses the last underscore, e.g. "1_2_3" gives 3; unlike the Update constructor, a parse
		// failure here throws NumberFormatException.
		int cut = s.id.lastIndexOf('_') + 1;
		id = Long.parseLong(s.id.substring (cut, s.id.length()));
		time = (int) (s.time.getTime() / 1000);
		text = s.text;
		user = s.profile != null ? s.profile.name : "";
		data = s;
	}
	public Chirp(Notification n) {
		id = n.notification_id;
		time = (int) (n.created_time.getTime() / 1000);
		// Like notifications carry their whole sentence in title_text, so the user label stays
		// empty; other types use the title as the user line and the body as text.
		if (n.type.equals("like")) {
			text = n.title_text;
			user = "";
		} else {
			text = n.body_text;
			user = n.title_text;
		}
		data = n;
	}
	public Chirp(Like l) {
		id = l.id;
		time = (int) (l.time.getTime() / 1000) + 1;
		// The text is the actor's display name plus " liked your post"; spannable later moves it
		// from the body to the footer line with a like icon.
		text = l.actor != null
			? l.actor.displayName + " liked your post"
			: "";
		user = "";
		data = l;
	}
	public Chirp(Venue v) {
		id = v.id.hashCode();
		// Venues have no timestamp, so their time is 0.
		time = 0;
		text = v.name;
		user = "";
		data = v;
	}
	public Chirp(Gap gap) {
		id = gap.id;
		time = gap.time;
		data = gap;
		text = "";
		user = "";
		this.gap = true;
	}

	/**
	 * These accessors cast without checking; calling one on a chirp of another type throws
	 * ClassCastException.
	 */
	public Status status() { return (Status) data; }

	public boolean is_retweet() { return status().retweeted_status != null; }

	public User user() { return (User) data; }

	public Checkin checkin() { return (Checkin) data; }

	/**
	 * One extra pixel added to every non-gap row height in getHeight.
	 */
	static final int MARGIN = 1;

	/**
	 * The cast to long comes before multiplying, because time * 1000 in int arithmetic would
	 * overflow for any current timestamp.
	 */
	public Date date() { return new Date ((long) time * 1000); }

	public static String bigger_twitter_avatar_url(String in) {
		// On hdpi screens the URL is rewritten to the larger image variant; otherwise it is
		// returned unchanged.
		return App.hdpi ? bigger_avatar(in) : in;
	}

	/**
	 * A retweet uses the inner status author's image, matching the text and user chosen in the
	 * constructor. The getClass() comparisons are exact, so subclasses fall through. Every branch
	 * that cannot produce a URL (no profile, no positive sender id, no categories, unknown type)
	 * ends at the spacer image.
	 */
	public String avatar_url() {
		if (data instanceof Status) {
			Status status = (Status) data;
			return bigger_twitter_avatar_url (status.retweeted_status != null
				? status.retweeted_status.user.profile_image_url
				: status.user.profile_image_url);
		} else
		if (data.getClass() == DirectMessage.class)
			return bigger_twitter_avatar_url (((DirectMessage) data).sender.profile_image_url);
		else
		if (data.getClass() == Search.class)
			return bigger_twitter_avatar_url (((Search) data).profile_image_url);
		else
		if (data.getClass() == User.class)
			return bigger_twitter_avatar_url (((User) data).profile_image_url);
		else
		if (data.getClass() == Checkin.class)
			return ((Checkin)data).user.photo;
		else
		if (data.getClass() == Tip.class)
			return ((Tip)data).user.photo;
		else
		if (data.getClass() == Stream.class) {
			Profile p = ((Stream)data).profile;
			if (p != null)
				return p.pic_square;
		} else
		if (data.getClass() == Update.class) {
			if (((Update)data).from != null && ((Update)data).from.id > 0) {
				long id = ((Update)data).from.id;
				return "http://graph.facebook.com/" + id + "/picture";
			}
		} else
		if (data.getClass() == Item.class) {
			return ((Item)data).actor.thumbnailUrl;
		} else
		if (data.getClass() == Notification.class) {
			if (((Notification)data).type.equals("like")
				|| ((Notification)data).type.equals("photo_like_or_tag"))
				return "http://assets.solledor.com/android/spacer.gif";
			else {
				Profile p = ((Notification)data).profile;
				if(p != null)
					return p.pic_square;
			}
		} else
		if (data.getClass() == Venue.class) {
			Venue v = (Venue)data;
			if (v.categories == null || v.categories.isEmpty())
				return "http://assets.solledor.com/android/spacer.gif";
			return v.categories.get(0).icon;
		}

		return "http://assets.solledor.com/android/spacer.gif";
	}

	/**
	 * Matches only URLs with "_normal" followed by one or more dot-extensions, e.g.
	 * "pic_normal.png" has group 1 "pic" and group 2 ".png" and becomes "pic_bigger.png". Any URL
	 * that does not match is returned as is.
	 */
	public static String bigger_avatar(String normal) {
		Pattern pattern = Pattern.compile("(.*)_normal(\\.\\w+)+");
		Matcher matcher = pattern.matcher(normal);
		String bigger = normal;
		if (matcher.matches()) {
			if (matcher.group(2) == null) {
				bigger = matcher.replaceFirst ("$1_bigger");
			}
			else {
				bigger = matcher.replaceFirst ("$1_bigger$2");
			}
		}
		return bigger;
	}

	/**
	 * When not switched, the avatar's right edge lands at avatar_metric (x = AVSIZE - w) and the
	 * text is indented past it. When switched, the avatar sits at the right edge and the text
	 * starts at the plain margin. The translate is undone afterwards so the caller's canvas is
	 * left where it was.
	 */
	void draw(Canvas c) {
		int margin = App.dp(20);
		int AVSIZE = App.avatar_metric;
		if (avatar != null) {
			int y = margin;
			int w = avatar.getWidth();
			int x = !switched
				? AVSIZE - w
				: c.getWidth() - AVSIZE;
			c.drawBitmap (avatar, x, y, null);
		}
		if (layout != null) {
			if (!switched)
				margin += AVSIZE;
			int dx = App.dp(16);
			c.translate (margin, dx);
			layout.draw (c);
			c.translate (-margin, - dx);
		}
	}

	/**
	 * For example, a 60px layout with a 48px avatar at density 1 gives max(60, 48) + 35 + 1 = 96;
	 * gap rows are always 40dp.
	 */
	public int getHeight() {
		return gap ? App.dp(40) :
			Math.max (layout.getHeight(), App.avatar_metric) + App.dp(35) + MARGIN;
	}

	/**
	 * Calling this is what runs spannable and so updates bg and switched; if spannable throws, the
	 * error is logged and an empty text is laid out with whatever those fields held by then.
	 */
	public StaticLayout layout(TextPaint paint, int width) {
		if (gap)
			return dummy_layout;

		// Subtracts the avatar column and 30dp of padding; a width of zero or less returns the
		// dummy instead of building a layout with a nonpositive width.
		int text_width = width - App.avatar_metric - App.dp(30);
		if (text_width <= 0)
			return dummy_layout;

		Spannable span;
		try { span = spannable(); }
		catch (Exception e) {
			Log.w(e);
			span = new SpannableString("");
		}
		return new StaticLayout(span, paint, text_width, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
	}

	/**
	 * Builds three parts: main for the body, meta for the shout, counts and follower line, and
	 * tert for the author or footer line. Each source fills some of them, and they are then joined
	 * in that order with short separators.
	 */
	public SpannableStringBuilder spannable() {
		Context context = App.context();
		boolean is_4sq = data instanceof Checkin;
		boolean is_fb_checkin = data instanceof Update && ((Update)data).type != null && ((Update)data).type.equals("checkin");
		boolean is_fb = !is_fb_checkin && data instanceof Update;
		boolean is_dm = data instanceof DirectMessage;
		boolean is_tip = data instanceof Tip;
		boolean is_buzz = data instanceof Item;
		boolean is_search = data instanceof Search;
		boolean is_fb_notification = data instanceof Notification;
		boolean is_buzz_like = data instanceof Like;
		// Only notifications whose type is "like" count here; other notification types keep their
		// body text.
		boolean is_fb_like = is_fb_notification ? ((Notification)data).type.equals("like") : false;
		boolean is_user = data instanceof User;
		boolean is_venue = data instanceof Venue;
		boolean is_fb_comment = data instanceof Comment;

		SpannableStringBuilder main = new SpannableStringBuilder();
		SpannableStringBuilder meta = new SpannableStringBuilder();
		SpannableStringBuilder tert = new SpannableStringBuilder();

		// The small size is capped at 23 before dp conversion, e.g. textsize 26 gives small dp(23)
		// and big dp(26).
		int smallText = App.dp(Prefs.textsize < 23 ? Prefs.textsize : 23);
		int bigText = App.dp(Prefs.textsize);

		Entities entities = null;

		if (is_4sq) {
			Checkin ci = (Checkin) data;
			switched = ci.user.id.equals (AccountManager.fsq.uid);
			// A venueless check-in with a location name shows that name with the shout in meta.
			// With no venue otherwise, it shows "Off the grid" or "Shout: ..." in main. With a
			// venue, it shows the venue name with the shout in meta.
			if (ci.type.equals("venueless") && ci.venue == null && ci.location != null && ci.location.name.length() > 0) {
				main.append(ci.location.name);
				if (ci.shout.length() > 0) {
					meta.append("\n\n");
					// The size span is set before the shout is appended, and because it is
					// exclusive-exclusive it stays on the two newline characters only.
					meta.setSpan(fsq_meta_size, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					meta.append(ci.shout);
				}
			} else if (ci.venue == null) {
				if (ci.shout.length() == 0) {
					main.append("Off the grid");
				}
				else {
					main.append("Shout: ");
					main.append(ci.shout);
				}
			} else {
				main.append(ci.venue.name);
				if (ci.shout.length() > 0) {
					meta.append("\n\n");
					meta.setSpan(fsq_meta_size, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					meta.append(ci.shout);
				}
			}
			bg = R.drawable.bubble_fsq;
		} else if (is_fb_checkin) {
			Update ci = (Update) data;
			switched = ci.from.id == AccountManager.fb.uid();
			if (ci.place == null) {
				if (ci.message.length() == 0) {
					main.append("Off the grid");
				}
				else {
					main.append("Shout: ");
					main.append(ci.message);
				}
			} else {
				main.append(ci.place.name);
				if (ci.message.length() > 0) {
					meta.append("\n\n");
					meta.setSpan(fsq_meta_size, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					meta.append(ci.message);
				}
			}
			bg = R.drawable.bubble_fb;
		} else {
			// Buzz text is HTML, so it is flattened to plain text before truncation and URL
			// handling.
			String text = is_buzz
				? Html.fromHtml(this.text).toString()
				: this.text;

			entities = entities();
			// deckly_text cuts at a continuation marker when LongerUtils finds one. Otherwise
			// truncated_text applies the newline and character limits, and an empty result from
			// both means the full text is shown.
			String truncated_text = TextUtils.display_urls (deckly_text(text, data), entities);
			if (truncated_text.length() == 0)
				truncated_text = truncated_text (text);
			if (truncated_text.length() != 0) {
				main.append (truncated_text + "   ");
				ImageSpan icon = new ImageSpan(context, R.drawable.truncated_indicator, ImageSpan.ALIGN_BASELINE);
				// Three spaces follow the text and the indicator image replaces the middle one,
				// e.g. "abc   " has length 6 and gets the span from 4 to 5.
				main.setSpan (icon, main.length() - 2, main.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else
				main.append (TextUtils.display_urls (text, entities));
		}

		// The whole body first gets the large white style. URLs are then dimmed, except in
		// check-ins, and runs of blank lines are shrunk.
		if (main.length() > 0) {
			TextAppearanceSpan plain = new TextAppearanceSpan(null, 0, bigText, ColorStateList.valueOf(0xFFFFFFFF), null);
			main.setSpan(plain, 0, main.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			if (!is_4sq && !is_fb_checkin) {
				colorify (main);
				if (entities != null) {
					int entities_count = 0;
					if (entities.media != null)
						entities_count += entities.media.size();
					if (entities.urls != null)
						entities_count += entities.urls.size();
					if (entities_count > 0)
						TextUtils.display_urls_colorify (main, entities);
				}
			}
			pretty_paragraphs (main);
		}

		if (is_fb) {
			Update stream = (Update) data;
			// Likes prefer the likes_ object's count when it is positive and otherwise fall back
			// to the plain likes number; a photo or video type counts as one attachment.
			switched = stream.from.id == AccountManager.fb.uid();

			boolean attachment_videos = stream.type != null && stream.type.equals("video");
			boolean attachment_photo = stream.type != null && stream.type.equals("photo");

			int num_attachments = 0;

			if (attachment_videos || attachment_photo)
				num_attachments = 1;

			int total_likes = 0;
			int total_comments = 0;

			if (stream.likes_ != null && stream.likes_.count > 0)
				total_likes = stream.likes_.count;
			else
				total_likes = stream.likes;

			if (stream.comments != null)
				total_comments = stream.comments.count;

			add_attachments_stuff(meta, context, num_attachments, total_likes, total_comments);

			bg = R.drawable.bubble_fb;
		} else if (is_fb_notification || is_fb_comment) {
			bg = R.drawable.bubble_fb;
		} else if (is_buzz) {
			Item item = (Item)data;
			// Attachment, like and comment counts are shown only when the item has an attached
			// object.
			if (item.object != null) {
				int num_attachments = item.object.attachments.size();
				int total_likes = item.likes_count;
				int total_comments = item.comment_count;
				add_attachments_stuff(meta, context, num_attachments, total_likes, total_comments);
			}
			bg = R.drawable.bubble_red;
			switched = item.actor.id.equals (AccountManager.buzz.uid);
		} else if (is_buzz_like) {
			bg = R.drawable.bubble_red;
		} else if (!is_4sq && !is_venue && !is_fb_checkin) {
			bg = R.drawable.bubble_grey;
			if (is_dm) {
				DirectMessage dm = (DirectMessage) data;
				switched = dm.sender.id == AccountManager.twt.uid();
			} else if (!is_search && !is_user) {
				switched = status().user.id == AccountManager.twt.uid();
			}
		}

		// Chooses the footer line: sent direct messages name the recipient, and likes move their
		// text into the footer. The other sources mostly show the user label, with extra rules for
		// updates, check-ins, users and retweets.
		if (is_dm && switched) {
			DirectMessage dm = (DirectMessage) data;
			tert.append("Sent to " + dm.recipient.screen_name);
		}
		else if (is_fb_like || is_buzz_like) {
			tert.append("  ");
			tert.append(text);
			// The like sentence was already put into main by the generic text path, so main is
			// cleared to show it only once, in the footer.
			main.clear();
			// The like icon replaces the first of the two leading spaces.
			tert.setSpan(new ImageSpan(context, R.drawable.icon_attatchment_like, ImageSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else if (is_dm || is_tip || is_buzz || is_search || is_fb_notification || is_venue || is_fb_comment)
			tert.append(user);
		else if (is_fb) {
			Update update = (Update)data;
			// Counts how often each addressee name occurs in the to list and in the message. A
			// name stays an addressee when the message mentions it fewer times than the list holds
			// it, including zero times. For example, with to = [Ann, Bob] and message "Hi Ann",
			// only Bob is kept.
			if (update.to != null && update.message != null && update.to.data != null && update.to.data.size() > 0) {
				ArrayList<com.solledor.graph.User> to = new ArrayList<com.solledor.graph.User>();
				int num_to = update.to.data.size();
				HashMap<String, Integer> to_counts = new HashMap<String, Integer>();
				HashMap<String, com.solledor.graph.User> to_lookup = new HashMap<String, com.solledor.graph.User>();
				for (int i = 0; i < num_to; ++i) {
					String name = update.to.data.get(i).name;
					Integer value = to_counts.get(name);
					to_counts.put(name, value == null ? 1 : value + 1);
					to_lookup.put(name, update.to.data.get(i));
				}
				for (String name: to_counts.keySet()) {
					// names are matched literally, not as regular expressions
					Matcher to_matches = Pattern.compile(Pattern.quote(name)).matcher(update.message);
					int count = 0;
					while (to_matches.find()) {
						++count;
					}
					if (count == 0) {
						to.add(to_lookup.get(name));
					} else if (count < to_counts.get(name)) {
						to.add(to_lookup.get(name));
					}
				}
				// Only a single remaining addressee is shown, as a dimmed " Name " prefix with an
				// arrow icon over the leading space. With none or several, nothing is added to the
				// footer.
				if (to.size() == 1) {
					String adressee = " " + to.get(0).name + " ";
					main.insert(0, adressee);
					TextAppearanceSpan dimmed = new TextAppearanceSpan(null, 0, bigText, ColorStateList.valueOf(0x99FFFFFF), null);
					main.setSpan (dimmed, 0, adressee.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ImageSpan icon = new ImageSpan(context, R.drawable.fb_white_arrow, ImageSpan.ALIGN_BASELINE);
					main.setSpan (icon, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					tert.append(user);
				}
			} else {
				// A message starting with 's (straight or curly apostrophe) gets the author's name
				// joined directly, as in "Ann's"; messages starting with one of the listed verbs
				// get the name plus a space. n grows by one in that case so the dimmed span also
				// covers the space.
				boolean genitive = this.text.startsWith("'s") || this.text.startsWith("\u2019s");
				if (should_do_fb_prefix(this.text) || genitive) {
					int n = user.length();
					if (!genitive) {
						main.insert(0, " ");
						++n;
					}
					main.insert(0, user);
					TextAppearanceSpan span = new TextAppearanceSpan(null, 0, bigText, ColorStateList.valueOf(0x99FFFFFF), null);
					main.setSpan (span, 0, n, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else {
					tert.append(user);
				}
			}
		} else if (is_4sq) {
			Checkin ci = (Checkin)data;
			if (ci.isMayor) {
				// The mayor icon replaces the first of the two leading spaces.
				tert.append("  Mayor ");
				ImageSpan span = new ImageSpan(context, R.drawable.icon_mayor_smallwhite, ImageSpan.ALIGN_BASELINE);
				tert.setSpan (span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			tert.append(user);
		}
		else if (is_fb_checkin) {
			tert.append(user);
		} else if (is_user) {
			User u = (User) data;
			NumberFormat df = NumberFormat.getInstance();
			// Formatted with the default locale's grouping, e.g. 12345 becomes "12,345" in an
			// English locale.
			String n = df.format (u.followers_count);
			if (main.length() > 0) {
				meta.append("\n\n");
				meta.setSpan(fsq_meta_size, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			meta.append(n + " followers");
			tert.append(user);
			switched = u.id == AccountManager.twt.uid();
		} else {
			// For a retweet, the original author is put in front of the body, dimmed, with the
			// retweet icon over the first of two leading spaces, and the footer names the
			// retweeter.
			Status s = status();
			Status rt = s.retweeted_status;
			if (rt != null) {
				ImageSpan icon = new ImageSpan(context, R.drawable.retweet_indicator, ImageSpan.ALIGN_BASELINE);
				String original_author = "  " + rt.user.screen_name + " ";
				main.insert(0, original_author);
				TextAppearanceSpan dimmed = new TextAppearanceSpan(null, 0, App.dp (Prefs.textsize), ColorStateList.valueOf(0x99FFFFFF), null);
				main.setSpan (dimmed, 0, original_author.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				main.setSpan (icon, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tert.append("Retweeted by " + s.user.screen_name);
			}
			else
				tert.append(user);
		}

		if (meta.length() > 0) {
			TextAppearanceSpan bold = new TextAppearanceSpan(null, Typeface.BOLD, smallText, ColorStateList.valueOf(0xAAFFFFFF), null);
			// Starting at 2 leaves the leading "\n\n" of meta with its small separator size when
			// there is body text before it.
			int i = main.length() > 0 ? 2 : 0;
			meta.setSpan(bold, i, meta.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			main.append(meta);
		}

		if (tert.length() > 0) {
			TextAppearanceSpan small = new TextAppearanceSpan(null, 0, smallText, ColorStateList.valueOf(0x99FFFFFF), null);
			// The style is set before the separator is inserted; inserting at the start of an
			// exclusive-exclusive span does not extend it, so the newlines keep only tert_size.
			tert.setSpan(small, 0, tert.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if (main.length() > 0) {
					tert.insert(0, "\n\n");
					tert.setSpan(tert_size, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			main.append(tert);
		}

		return main;
	}

/**
 * Builds the count line in meta: an attachment icon and count, then like and comment icons with
 * their counts. A "\n\n" separator is prepended when the chirp has text.
 */
private void add_attachments_stuff (
	SpannableStringBuilder meta,
	Context context,
	int num_attachments,
	int total_likes,
	int total_comments) {
	int offset = 0;
	int i;
	if (num_attachments > 0) {
		meta.append("  " + num_attachments);
		ImageSpan img = new ImageSpan(context, R.drawable.icon_attatchment_pic, ImageSpan.ALIGN_BOTTOM);
		meta.setSpan (img, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	if (total_likes > 0) {
		offset = meta.length();
		// Each icon is placed on a space of the padding just appended, e.g. meta "  2" (length 3)
		// with 5 likes gives offset 6 and the icon over the fourth of the five appended spaces; on
		// empty meta the icon covers indices 0 to 4.
		if (offset > 0)
			offset += 3;
		i = offset == 0 ? 4 : offset + 1;
		meta.append("     " + total_likes);
		ImageSpan img = new ImageSpan(context, R.drawable.icon_attatchment_like, ImageSpan.ALIGN_BOTTOM);
		meta.setSpan (img, offset, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	if (total_comments > 0) {
		offset = meta.length();
		if (offset > 0)
			offset += 3;
		i = offset == 0 ? 4 : offset + 1;
		meta.append("     " + total_comments);
		ImageSpan img = new ImageSpan(context, R.drawable.icon_attatchment_comment, ImageSpan.ALIGN_BOTTOM);
		meta.setSpan (img, offset, i, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	if (meta.length() > 0 && text.length() > 0) {
		meta.insert(0, "\n\n");
		meta.setSpan(attachments_size, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}

	/**
	 * Finds http, ftp and https URLs in the plain string and dims each match; spans are set on the
	 * builder at the same offsets because toString keeps character positions.
	 */
	private static void colorify(SpannableStringBuilder ssb) {
		String input = ssb.toString();

		String urlRegex = "(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#!]*[\\w\\-\\@?^=%&amp;/~\\+#!])?";
		Pattern url_regex = Pattern.compile(urlRegex);
		Matcher m = url_regex.matcher(input);
		while(m.find()) {
			ssb.setSpan(new ForegroundColorSpan(0x99FFFFFF), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Returns the text before the continuation that LongerUtils locates for this data object, or
	 * an empty string when it finds none.
	 */
	private static String deckly_text(String text, final Object data) {
		LongerUtils.Cont cont = LongerUtils.cont(data, text);
		return (cont != null) ? text.substring(0, cont.start) : "";
	}

	private static String truncated_text(String text) {
		String truncated_text = text;
		int new_line_count = 0;
		int i = 0;
		// When the tenth newline is reached, i has already moved one past it, so the later
		// substring keeps that newline.
		for (i = 0; i < truncated_text.length() && new_line_count < NEW_LINE_LIMIT; i++) {
			if (truncated_text.charAt(i) == '\n') {
				new_line_count++;
			}
		}
		if (new_line_count == NEW_LINE_LIMIT) {
			truncated_text = truncated_text.substring(0, i);
		}

		// An empty result means the text fits and needs no truncation, e.g. a 150-character text
		// returns "", while a 300-character line returns its first 180.
		if (truncated_text.length() > CHARACTER_LIMIT) {
			truncated_text = truncated_text.substring(0, CHARACTER_LIMIT);
		} else {
			truncated_text = "";
		}

		return truncated_text;
	}

	/**
	 * Runs of two or more newlines get a 12px size so paragraph gaps take less height than full
	 * blank lines.
	 */
	private static void pretty_paragraphs(SpannableStringBuilder ssb) {
		int smallesttext = 12;

		Pattern manyNewlines = Pattern.compile("\n\n+");
		Matcher m = manyNewlines.matcher(ssb.toString());
		while(m.find()) {
			ssb.setSpan(new AbsoluteSizeSpan(smallesttext), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Messages starting with these words read as a continuation of the author's name, so spannable
	 * puts the name in front instead of in the footer.
	 */
	private static boolean should_do_fb_prefix(String text) {
		return text.startsWith("is ") ||
			text.startsWith("has ") ||
			text.startsWith("did ") ||
			text.startsWith("was ") ||
			text.startsWith("and ") ||
			text.startsWith("wants ") ||
			text.startsWith("had ") ||
			text.startsWith("thinks ");
	}

	/**
	 * Placeholder for a break in a timeline, holding only an id and a time converted to seconds.
	 */
	static class Gap implements Serializable {
		long id;
		int time;
		Gap (long id, Date d) { this.id = id; time = (int) (d.getTime() / 1000); }
	}

	/**
	 * Keeps the input order; any element from_object cannot handle makes the whole call throw.
	 */
	public static ArrayList<Chirp> list(ArrayList<? extends Object> list) {
		ArrayList<Chirp> chirps = new ArrayList<Chirp> (list.size());
		for (Object x: list)
			chirps.add (from_object (x));
		return chirps;
	}

	/**
	 * The account extra is added to every in-app intent but not to view intents built from a
	 * notification link.
	 */
	public Intent intent (Context context, AccountManager.Account account) {
		Intent intent = intent (context);
		boolean view = intent != null && intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW);

		if (intent != null && !view)
			intent.putExtra("account", account);
		return intent;
	}

	/**
	 * Maps data to a screen: check-ins to venue details, users to their profile, updates to the
	 * stream view, tweet types to the tweet view, buzz items and likes to the buzz view, and
	 * notifications to a post, photo or link. Gaps, venues and tips get null.
	 */
	private Intent intent (Context context) {
		Intent intent = null;

		if (data instanceof Checkin) {
			intent = VenueDetailsActivity.intent (context, ((Checkin) data).venue);
		} else if (data instanceof User) {
			intent = TwitterUserActivity.intent ((User) data, null);
		} else if (data instanceof Update) {
			intent = new Intent(context, FacebookActivity.class);
			intent.putExtra("facebookstream", data);
		} else if (data instanceof Status || data instanceof DirectMessage || data instanceof Search) {
			intent = new Intent(context, TweetActivity.class);
			intent.putExtra("twitterstatus", data);
		} else if (data instanceof Item || data instanceof Like) {
			Item item = (data instanceof Item)
				? (Item)data
				: null;
			if (item != null && !item.kind.equals("buzz#comment")) {
				intent = new Intent(context, BuzzActivity.class);
				intent.putExtra("buzzitem", item);
			} else {
				String item_id = null;
				if (item != null) {
					// A comment id is turned into its parent activity id by swapping
					// "buzz-comment" for "buzz" and dropping the last colon segment. An already
					// loaded chirp for that id is used when ColumnManager finds one; otherwise
					// only the id is passed.
					item_id = item.id.replaceAll("buzz-comment", "buzz");
					item_id = item_id.substring (0, item_id.lastIndexOf(':'));
				}
				else
					item_id = ((Like) data).activity_id;
				Chirp found = ColumnManager.the.find_buzz_comment (item_id);
				if (found != null) {
					intent = new Intent(context, BuzzActivity.class);
					intent.putExtra("buzzitem", found.data);
				} else {
					intent = new Intent(context, BuzzActivity.class);
					intent.putExtra("activity_id", item_id);
				}
			}
		} else if (data instanceof Notification) {
			Notification notification = (Notification)data;
			final String[] detail_types = {"comment", "wall_post", "like", "page"};
			String post_id = notification.object_id;
			// An object id counts as unusable when it is null, blank or the literal string "null".
			boolean post_id_fucked = post_id == null || post_id.trim().length() == 0 || post_id.equals("null");
			boolean fb_detail = false;
			if (notification.type != null)
				for (String type : detail_types) {
					if (type.equals(notification.type)) {
						fb_detail = true;
						break;
					}
				}

			// Comment, wall post, like and page notifications with a usable object id open that
			// post. Photo-album notifications pass the fbid parameter of their link. Any other
			// notification with a link opens it through a view intent.
			if (!post_id_fucked && fb_detail) {
				Chirp found = ColumnManager.the.find_facebook_comment (post_id);
				if (found != null) {
					intent = new Intent(context, FacebookActivity.class);
					intent.putExtra("facebookstream", found.data);
				} else {
					intent = new Intent(context, FacebookActivity.class);
					intent.putExtra("post_id", post_id);
				}
			} else if (notification.type.equals("photo+album")) {
				HashMap<String, String> params = TextUtils.params(notification.href);
				Intent i = new Intent(context, FacebookActivity.class);
				i.putExtra("photo_id", params.get("fbid"));
				intent = i;
			} else if (notification.href != null) {
				Uri uri = Uri.parse(notification.href);
				if (uri != null) {
					intent = new Intent("android.intent.action.VIEW", uri);
				}
			}
		}
		return intent;
	}

	/**
	 * A null intent does nothing, and a missing target activity is logged instead of crashing.
	 */
	public void onClick (Context context, AccountManager.Account account) {
		try {
			Intent i = intent (context, account);
			if (i != null)
				context.startActivity(i);
		} catch (ActivityNotFoundException e) { Log.w(e); }
	}

	/**
	 * Only statuses, search results and direct messages carry entities; null for other types makes
	 * spannable skip entity URL styling.
	 */
	public Entities entities() {
		return data instanceof Status
			? ((Status) data).entities
			: data instanceof Search
			? ((Search) data).entities
			: data instanceof DirectMessage
			? ((DirectMessage) data).entities
			: null;
	}

}
