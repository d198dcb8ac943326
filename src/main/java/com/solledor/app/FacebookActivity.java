/*
 * Shows one Facebook post in the shared chirp detail screen. The post arrives either serialized in
 * the intent or, given a post or photo id, fetched by GetPostTask; setupUI then fills in the text,
 * attachment, map, likes and comments. DetailsTask then fetches the full comment and like lists
 * through the caching Graph subclass, which stores them in the object returned by
 * fb_saved_stuff(), and redraws from that store on the UI thread. Liking and commenting start
 * FacebookPostTask requests and update the screen at once. Their results come back as
 * ACTION_FB_POST broadcasts to task_receiver, which is registered only between onResume and
 * onPause and reconciles the saved lists with what is shown.
 */
package com.solledor.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.maps.GeoPoint;
import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.facebook.Profile;
import com.solledor.graph.Comment;
import com.solledor.graph.Update;
import com.solledor.graph.User;
import com.solledor.maps.BetterMapView;
import com.solledor.maps.DrawUtils;
import com.solledor.net.AccountManager;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;
import com.solledor.task.FacebookPostTask;
import com.solledor.task.Task;
import com.solledor.task.TaskReceiver;
import com.solledor.util.Log;
import com.solledor.util.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public class FacebookActivity extends ChirpActivity {

	/**
	 * The post being shown. Every click handler and task reads it, and setupUI finishes the
	 * activity when it is still null.
	 */
	Update stream;

	/**
	 * Held around the loops over and the additions to the saved comments list in setupUI, the send
	 * handler, task_receiver and DetailsTask.
	 */
	private Object comments_lock = new Object();

	/**
	 * Keeps the flag and the like icon in step; the flag is the state the next like click sends.
	 */
	public void set_user_likes(boolean tf) {
		user_likes = tf;
		if (tf) {
			like().setImageResource(R.drawable.iconlarge_like_on);
		} else {
			like().setImageResource(R.drawable.iconlarge_like);
		}
	}
	boolean user_likes;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		restoreStuff(icicle);

		task_receiver.create_handler();

		tweet_layout().setBackgroundResource(R.drawable.bubble_fb);
		vague_date().setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.service_tinyicon_facebook), null,
				null, null);

		comment().setImageResource(R.drawable.iconlarge_comment);
		share().setImageResource(R.drawable.iconlarge_share);
		share().setVisibility(View.GONE);
		like().setImageResource(R.drawable.iconlarge_like);
		like().setEnabled(true);

		// A post or photo id means the post must be fetched first, and GetPostTask calls setupUI
		// once it arrives, while the serialized extra can be shown at once.
		if (getIntent().hasExtra("post_id")) {
			new GetPostTask().execute(getIntent().getStringExtra(
					"post_id"));
		} else if (getIntent().hasExtra("photo_id")) {
			new GetPostTask().execute(getIntent().getStringExtra(
					"photo_id"));
			// Photos opened by id show no like button.
			like().setVisibility(View.GONE);
		} else {
			stream = (Update) getIntent().getSerializableExtra("facebookstream");

			setupUI(icicle);
		}
	}

	/**
	 * Fills the screen from stream. It is called from onCreate or from GetPostTask.onPostExecute,
	 * so it always runs on the UI thread.
	 */
	void setupUI(Bundle icicle) {
		if (stream != null) {
			setup_places();

			// Show the likes that came with the post until the full list
			// has been fetched
			if (fb_saved_stuff().likes == null) {
				if (stream.likes_ != null && stream.likes_.count > 0) {
					ArrayList<String> users = new ArrayList<String>();
					if (stream.likes_.data != null) {
						for (User user : stream.likes_.data) {
							if (user.name != null) {
								if (user.id == AccountManager.fb.uid()) {
									users.add("You");
								} else {
									users.add(user.name);
								}
								// Passes the total like count, which can exceed the names that
								// came with the post, for example 12 likes with only 3 names.
								add_like(
										users.get(users.size() - 1),
										FacebookUserActivity
												.intent(Graph
														.convert(user)),
										stream.likes_.count);
							}
						}
					}
					setup_like_text(users,
							stream.likes_.count);
				} else {
					setup_like_text(new ArrayList<String>(),
							stream.likes);
				}
			}

			// Show the comments that came with the post
			if (stream.comments != null && stream.comments.data != null) {
				synchronized (comments_lock) {
					// Only the first list is saved here. complete_comments stays false, so the
					// Graph comments call still replaces it with the full list.
					if (fb_saved_stuff().comments == null) {
						fb_saved_stuff().comments = stream.comments.data;
					}
					for (Comment c : stream.comments.data) {
						// A comment without a sender makes add_comment throw when it builds the
						// avatar URL, and such comments are skipped.
						try {
							add_comment(
									c,
									AccountManager.fb.uid() == c.from.id);
						} catch (NullPointerException e) {
						}
					}
				}
			}
		}

		// Reached with no post, for example from an intent carrying none of the three extras, so
		// the screen cannot be built.
		if (stream == null) {
			finish();
			return;
		}
		Chirp chirp = new Chirp(stream);
		set_chirp(chirp);

		if (stream.from != null) {
			avatar().load(
					"http://graph.facebook.com/" + stream.from.id
							+ "/picture");
		}

		String type = stream.type;

		// An attached image takes precedence over any type-specific attachment.
		if (stream.images != null && stream.images.size() > 0) {
			setup_image_attachment(stream.images.get(0).source, null, true);
		} else if (type != null) {
			// Link posts need a non-blank link and a name or caption; the name wins and the
			// caption is the fallback.
			if (type.equals("link") && stream.link != null
					&& (stream.name != null || stream.caption != null)
					&& stream.link.trim().length() > 0) {
				String t = null;
				if (stream.name != null && stream.name.trim().length() > 0) {
					t = stream.name;
				} else if (stream.caption != null
						&& stream.caption.trim().length() > 0) {
					t = stream.caption;
				}
				if (t != null) {
					set_link(t, stream.link);
					// Hides the body when it only repeats the link title.
					if (chirp.text.equals(t)) {
						tweet().setVisibility(View.GONE);
					}
				}
			} else if (type.equals("checkin") && stream.link != null
					&& stream.name != null
					&& stream.link.trim().length() > 0) {
				set_link(stream.name, stream.link);
				if (stream.message != null && stream.message.length() > 0) {
					tweet().setText(stream.message);
				} else {
					tweet().setVisibility(View.GONE);
				}
			} else if (type.equals("photo") && stream.link != null
					&& stream.picture != null
					&& stream.link.trim().length() > 0) {
				setup_image_attachment(stream.picture, stream.link);
				if (stream.name != null) {
					image_title().setText(stream.name);
				}
				if (chirp.text.equals(stream.link)
						|| (stream.name != null && chirp.text
								.equals(stream.name))) {
					tweet().setVisibility(View.GONE);
				}

			} else if (type.equals("video") && stream.link != null
					&& stream.picture != null) {
				String link = stream.link;
				// A video with a blank link falls back to its source URL; if both are blank, no
				// attachment is shown.
				if (link.trim().length() == 0 && stream.source != null) {
					link = stream.source;
				}
				if (link.trim().length() > 0) {
					setup_image_attachment(stream.picture, link);
					if (stream.name != null) {
						image_title().setText(stream.name);
					}
					if (chirp.text.equals(link)
							|| (stream.name != null && chirp.text
									.equals(stream.name))) {
						tweet().setVisibility(View.GONE);
					}
				}
			}
		}

		// Scans whatever body text is now on screen, which the type branches above may have
		// replaced or hidden.
		fetch_inline_images(tweet().getText().toString(), null);

		// The executor can reject the task; the screen then keeps the likes and comments that came
		// with the post.
		try {
			new DetailsTask().execute();
		} catch (RejectedExecutionException e) {
			Log.w(e);
		}

		like().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request gets the state from before the flip. The button stays disabled until
				// task_receiver gets the result, and DetailsTask checks that before touching the
				// like state.
				new FacebookPostTask(fb_saved_stuff().likes, stream.id,
						user_likes).execute();
				set_user_likes(!user_likes);
				like().setEnabled(false);
			}

		});
		comment().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the comment box and shows or hides the keyboard to match.
				boolean gone = comment_box_layout().getVisibility() == View.GONE;
				comment_box_layout().setVisibility(
						gone ? View.VISIBLE : View.GONE);
				if (gone) {
					comment_box().requestFocus();
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(comment_box(),
							InputMethodManager.SHOW_IMPLICIT);
				} else {
					final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}

		});
		send_button().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hide the comment input while the request runs
				send_bar().setVisibility(View.GONE);
				send_button().setEnabled(false);
				comment_box_layout().setVisibility(View.GONE);

				final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(comment_box().getWindowToken(), 0);

				// Show a temporary comment until the post completes
				Comment c = new Comment();
				// The id "temp" and the text are what task_receiver matches to find this entry
				// when the result arrives.
				c.id = "temp";
				c.message = comment_box().getText().toString();
				c.created_time = Calendar.getInstance().getTime();
				User user = new User();
				user.id = AccountManager.fb.uid();
				user.name = AccountManager.fb.screen_name;
				c.from = user;

				// Empty the box
				comment_box().setText("");

				add_comment(c, true);

				// With no saved list yet, the temporary comment exists only as a row on screen.
				if (fb_saved_stuff().comments != null) {
					synchronized (comments_lock) {
						fb_saved_stuff().comments.add(c);
					}
				}

				new FacebookPostTask(stream.id, c.message).execute();
			}

		});
		profile_layout().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(FacebookUserActivity
						.intent(Graph
								.convert(stream.from)));
			}

		});

		more().setVisibility(View.VISIBLE);
		more().setOnClickListener(actual_more_button_pressed);

	}

	/**
	 * Rebuilds the likes views from a full list, showing the current user as "You". The count is
	 * the list size, so the names and the number agree.
	 */
	private void refresh_likes_list(ArrayList<User> p) {
		ArrayList<String> likes = new ArrayList<String>();
		long you = AccountManager.fb.uid();
		String name;
		likes_list().removeAllViews();
		if (p != null) {
			for (User liker : p) {
				name = liker.id == you ? "You" : liker.name;
				likes.add(name);
				add_like(name, FacebookUserActivity.intent(Graph
						.convert(liker)), p.size());
			}
		}
		setup_like_text(likes, likes.size());
	}

	private void add_comment(Comment comment, boolean me) {
		add_comment(comment, me, null);
	}

	/**
	 * A given profile decides where tapping the comment leads; otherwise the sender's profile
	 * does.
	 */
	private void add_comment(Comment comment, boolean me, Profile profile) {
		if (comment != null) {
			Intent intent = null;
			if (profile != null) {
				intent = FacebookUserActivity.intent(profile);
			} else if (comment.from != null) {
				intent = FacebookUserActivity
						.intent(Graph.convert(comment.from));
			}

			String name = "";
			if (comment.from != null && comment.from.name != null) {
				name = comment.from.name;
			}

			String avatar = "http://graph.facebook.com/" + comment.from.id
					+ "/picture";

			// Passing true for me shows "You" instead of the sender's name.
			add_comment(comment.message, me ? "You" : name, comment.created_time, avatar,
					null, null, intent);
		}
	}

	@Override
	void set_chirp(Chirp chirp) {
		super.set_chirp(chirp);

		if (stream.attribution != null
				&& stream.attribution.trim().length() > 0) {
			SpannableStringBuilder bldr = new SpannableStringBuilder(
					date().getText());
			bldr.append(" via ");
			bldr.append(Html.fromHtml(stream.attribution).toString());
			date().setText(bldr);
		}
	}

	/**
	 * Shows a non-clickable map centred on the post's place, when it has one; tapping the frame
	 * opens MapActivity at the same point.
	 */
	private void setup_places() {
		Update ci = stream;
		if (ci != null) {
			if (ci.place != null) {
				Chirp chirp = new Chirp(ci);
				set_chirp(chirp);
				tweet().setText(ci.message);

				// Map bitmaps are allocated only once
				if (!draw_utils_loaded) {
					DrawUtils.allocate_bitmaps(this);
				}
				draw_utils_loaded = true;

				lat = ci.place.location.latitude;
				lon = ci.place.location.longitude;
				// GeoPoint takes microdegrees, so latitude 48.8584 becomes 48858400, and the cast
				// drops any remaining fraction.
				geoPoint = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
				BetterMapView map = map();

				map_frame().setVisibility(View.VISIBLE);
				map.getController().animateTo(geoPoint);
				map.setFocusable(false);
				map.setClickable(false);

				map_frame().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(FacebookActivity.this,
								MapActivity.class);
						i.putExtra("lat1E6", geoPoint.getLatitudeE6());
						i.putExtra("lon1E6", geoPoint.getLongitudeE6());
						startActivity(i);
					}
				});

			}
		}
	}

	@Override
	protected boolean keep_link(String href) {
		// A photo.php link with fbid and set parameters opens the photo in a new instance of this
		// screen and returns true; other links go to the base implementation.
		if (href.contains("photo.php")) {
			HashMap<String, String> params = TextUtils
					.params(href);
			if (params.containsKey("fbid") && params.containsKey("set")) {
				Intent i = new Intent(this, FacebookActivity.class);
				i.putExtra("photo_id",
						params.get("fbid"));
				startActivity(i);
				return true;
			}
		}
		return super.keep_link(href);
	}

	@Override
	protected void onResume() {
		// Broadcast results are received only between onResume and onPause, so this call and the
		// unregister in onPause must stay paired.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("ACTION_FB_POST");
		registerReceiver(task_receiver, iFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(task_receiver);
		super.onPause();
	}

	TaskReceiver task_receiver = new TaskReceiver() {

		// Runs for each ACTION_FB_POST result; the id check ignores results for other posts.
		@Override
		public void onReceive(Task t) throws Exception {
			FacebookPostTask task = (FacebookPostTask) t;
			if (task.post_id.equals(stream.id)) {
				switch (t.command) {
				case FacebookPostTask.LIKE:
				case FacebookPostTask.UNLIKE:
					// Re-enables the button disabled by the click handler and takes the like state
					// and the list reported by the task.
					like().setEnabled(true);
					if (task.likes != null) {
						fb_saved_stuff().likes = task.likes;
						refresh_likes_list(fb_saved_stuff().likes);
					}
					set_user_likes(task.user_likes);
					break;
				case FacebookPostTask.COMMENT:
					send_button().setEnabled(true);
					synchronized (comments_lock) {
						// Before any comments have loaded the sent comment is only a row on
						// screen, which a failure takes away.
						if (fb_saved_stuff().comments == null) {
							if (!task.success) {
								background_comments().removeAllViews();
							}
							break;
						}
						// Looks for the sent comment: either the temporary entry with the same
						// text, or an entry that already carries the server id, for example after
						// DetailsTask replaced the list.
						int found = -1;
						for (int i = 0; i < fb_saved_stuff().comments.size(); i++) {
							boolean matches = fb_saved_stuff().comments.get(i).id
									.equals("temp")
									&& fb_saved_stuff().comments.get(i).message
											.equals(task.text);
							if (task.comment != null) {
								matches = matches
										|| fb_saved_stuff().comments.get(i).id
												.equals(task.comment.id);
							}
							if (matches) {
								found = i;
								break;
							}
						}
						// A failed comment is dropped from the list, and every remaining comment
						// is redrawn without it.
						if (found >= 0 && !task.success) {
							fb_saved_stuff().comments.remove(found);
							background_comments().removeAllViews();
							for (Comment c : fb_saved_stuff().comments) {
								if (c.from != null) {
									add_comment(
											c,
											AccountManager.fb.uid() == c.from.id);
								}
							}
						}
						// Success with no matching entry means the list holds no copy of the
						// comment, so the returned comment is added; a successful match leaves the
						// entry as it is.
						if (found < 0 && task.success) {
							fb_saved_stuff().comments.add(task.comment);
							add_comment(task.comment, true);
						}
					}
					break;
				}
			}
		}
	};

	/**
	 * Fetches the full comments and likes in the background. The Graph subclass stores the
	 * results, and the progress names tell the UI thread which part to redraw; a FailWhale skips
	 * that part's redraw.
	 */
	public class DetailsTask extends AsyncTask<Void, String, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				new FacebookActivity.Graph().comments(stream.id);
				publishProgress("comments");
			} catch (FailWhale e) {

			}

			try {
				new FacebookActivity.Graph().likes(stream.id);
				publishProgress("likes");
			} catch (FailWhale e) {

			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Redraws only when the list is non-empty, so the rows already on screen stay when the
			// fetch returns nothing.
			if (values[0].equals("comments")) {
				if (fb_saved_stuff().comments != null
						&& fb_saved_stuff().comments.size() > 0) {
					background_comments().removeAllViews();
					synchronized (comments_lock) {
						for (Comment c : fb_saved_stuff().comments) {
							if (c.from != null) {
								add_comment(
										c,
										AccountManager.fb.uid() == c.from.id);
							}
						}
					}
				}
			}
			if (values[0].equals("likes")) {
				if (fb_saved_stuff().likes != null) {
					boolean fb_user_likes = false;
					for (User liker : fb_saved_stuff().likes) {
						if (AccountManager.fb.uid() == liker.id) {
							fb_user_likes = true;
							break;
						}
					}
					// A like made on this screen wins over a fetched list that does not include it
					// yet.
					fb_user_likes = fb_user_likes || user_likes;
					// Leave the like state alone while a like request is pending
					if (like().isEnabled()) {
						set_user_likes(fb_user_likes);
					}
					refresh_likes_list(fb_saved_stuff().likes);
				}
			}
			super.onProgressUpdate(values);
		}

	}

	/**
	 * Holds the data fetched for this screen. complete_comments is false while comments holds only
	 * the ones that came with the post.
	 */
	static class FacebookSavedStuff extends SavedStuff {

		private static final long serialVersionUID = 1L;

		ArrayList<User> likes;
		ArrayList<Comment> comments;
		Update update;

		boolean complete_comments = false;

	}

	/**
	 * Created on first use. It is synchronized because Graph calls it from the background threads
	 * of DetailsTask and GetPostTask as well as from the UI thread.
	 */
	synchronized FacebookSavedStuff fb_saved_stuff() {
		if (saved_stuff == null) {
			saved_stuff = new FacebookSavedStuff();
		}
		return (FacebookSavedStuff) saved_stuff;
	}

	class GetPostTask extends AsyncTask<String, Void, Update> {

		@Override
		protected void onPreExecute() {
			// Paired with deref_progress_bar in onPostExecute.
			ref_progress_bar("");
		}

		@Override
		protected Update doInBackground(String... params) {
			Update update = null;
			try {
				update = new Graph().update(params[0]);
			} catch (FailWhale e) {

			}
			return update;
		}

		@Override
		protected void onPostExecute(Update result) {
			deref_progress_bar();
			// A failed fetch yields null and closes the screen.
			if (result != null) {
				stream = result;
				setupUI(null);
			} else {
				finish();
			}
		}

	}

	/**
	 * Each call reuses the saved value and asks the network only while it is null; comments are
	 * fetched again until complete_comments is set.
	 */
	class Graph extends FacebookRestClient.Graph {

		@Override
		public Update update(String id) throws FailWhale {
			if (fb_saved_stuff().update == null) {
				fb_saved_stuff().update = super.update(id);
			}
			return fb_saved_stuff().update;
		}

		@Override
		public ArrayList<User> likes(String id) throws FailWhale {
			if (fb_saved_stuff().likes == null) {
				fb_saved_stuff().likes = super.likes(id);
			}
			return fb_saved_stuff().likes;
		}

		@Override
		public ArrayList<Comment> comments(String id) throws FailWhale {
			// The partial list saved by setupUI is replaced once by the full list.
			if (fb_saved_stuff().comments == null
					|| !fb_saved_stuff().complete_comments) {
				fb_saved_stuff().comments = super.comments(id);
				fb_saved_stuff().complete_comments = true;
			}
			return fb_saved_stuff().comments;
		}
	}

}
