/*
 * Base screen for one user's profile, with a top bar (avatar, name, bio, location), a follow
 * button, a comment box and a list of chirps; subclasses supply the service data through abstract
 * and overridable hooks. onCreate reads the intent and calls setup_ui, which either draws the top
 * bar and content at once or starts a ContentTask; when that task brings content, it stores it
 * with set_content and calls setup_ui again. The follow state lives in the following field:
 * CheckFriendshipTask fills it in, ChangeFriendshipStatusTask flips it, and updateFollowButton
 * redraws the button from it. A sent comment triggers a reload with the chirp list cleared first.
 */
package com.solledor.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.contacts.Contact;
import com.solledor.facebook.Profile;
import com.solledor.net.FailWhale;
import com.solledor.twitter.User;
import com.solledor.util.Linkify;
import com.solledor.util.Log;
import com.solledor.widget.DarkLinearLayout;
import com.solledor.widget.FramedImageView;

public abstract class UserActivity extends GeneratedUserActivity implements View.OnClickListener {

	/**
	 * setup_theme reads these resource ids, so a subclass has to change them before setup_ui runs
	 * for the change to show.
	 */
	protected int follow_icon = R.drawable.iconlarge_follow;
	protected int unfollow_icon = R.drawable.iconlarge_unfollow;
	protected int service_icon = R.drawable.service_tinyicon_twitter;
	protected int background = R.drawable.bubble_grey;
	protected int reply_icon = R.drawable.iconlarge_reply;

	/**
	 * Boxed Booleans, so null means the relationship is not yet known; the follow button stays
	 * disabled while following is null.
	 */
	protected Boolean following, followed_by;

	// number of content fetches attempted since content last arrived
	int tries = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		if (getIntent() == null) {
			finish();
		} else {
			handle_intent();
			setup_ui();
		}

		// All five views share this activity as listener, and onClick tells them apart by
		// identity.
		reply().setOnClickListener(this);
		dm().setOnClickListener(this);
		follow().setOnClickListener(this);
		avatar().setOnClickListener(this);
		send_button().setOnClickListener(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Scrolls back to the top on every focus change, gained or lost.
		scroller().scrollTo(0, 0);
	}

	/**
	 * Runs once from onCreate and again after each ContentTask that returns non-null content. With
	 * partial content only, the top bar is drawn from it while the full content loads.
	 */
	protected void setup_ui() {
		setup_theme();
		if (!has_content() && has_partial_content()) {
			setup_top_bar();
			if (myself()) {
				toolbar().setVisibility(View.GONE);
				following().setVisibility(View.GONE);
			}
		}
		// Without full content, a fetch is started. Its successful result re-enters this method,
		// which is how the content part finally gets drawn.
		if (has_content()) {
			setup_top_bar();
			setup_content();
		} else new ContentTask().execute();
	}

	protected abstract boolean has_content();

	protected void setup_theme() {
		screen_name().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(service_icon), null, null, null);
		tweet_layout().setBackgroundResource(background);

		// Only the bottom gets padding, 20 dp converted to pixels by App.dp; this call also clears
		// any padding the background resource set.
		tweet_layout().setPadding(0, 0, 0, App.dp(20));

		follow().setImageResource(follow_icon);
		reply().setImageResource(reply_icon);
	}

	/**
	 * A null getter leaves that view as it was, except for bio and location, which are hidden when
	 * null.
	 */
	protected void setup_top_bar() {
		if (avatar_url() != null) avatar().load(avatar_url());
		if (full_name() != null) fullname().setText(full_name());
		if (logo_text() != null) screen_name().setText(logo_text());
		if (relationship_status() != null) following().setText(relationship_status());

		if (bio_text() != null) {
			bio().setVisibility(View.VISIBLE);
			bio().setText(bio_text());
			Linkify.addLinks(bio(), null);
		} else bio().setVisibility(View.GONE);

		if (location_text() != null) {
			location().setVisibility(View.VISIBLE);
			location().setText(location_text());
		} else location().setVisibility(View.GONE);
	}

	/**
	 * The friendship check and the toolbar are only for other users; on one's own profile both the
	 * toolbar and the follow-state text are hidden.
	 */
	protected void setup_content() {
		if (!myself())
			new CheckFriendshipTask().execute();
		else {
			toolbar().setVisibility(View.GONE);
			following().setVisibility(View.GONE);
		}
	}

	protected abstract String logo_text();

	protected String bio_text() {
		return null;
	}

	protected String location_text() {
		return null;
	}

	protected abstract String full_name();

	protected abstract String avatar_url();

	/**
	 * Each tap on reply toggles the comment box between shown and gone.
	 */
	protected void reply_clicked(View v) {
		if (comment_box_layout().getVisibility() == View.GONE) comment_box_layout().setVisibility(View.VISIBLE);
		else comment_box_layout().setVisibility(View.GONE);
	}

	protected void dm_clicked(View v) {
	}

	/**
	 * Ignored until the follow state is known, so the toggle in ChangeFriendshipStatusTask never
	 * has to flip a null.
	 */
	protected void follow_clicked(View v) {
		if (following != null) new ChangeFriendshipStatusTask().execute();
	}

	/**
	 * Loads the full profile off the UI thread through fetch_content. With partial content already
	 * on screen it uses a small inline progress bar; otherwise it shows a cancelable blocking
	 * dialog.
	 */
	protected class ContentTask extends AsyncTask<String, Void, Object> implements DialogInterface.OnCancelListener {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!has_partial_content()) {
				progress = ProgressDialog.show(UserActivity.this, "", "Loading Profile…", true, false);
				progress.setCancelable(true);
				progress.setOnCancelListener(this);
			} else {
				inline_progress_bar().setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			// tries goes up on every run, including the re-fetch after a comment is sent, and
			// starts again at 0 when content arrives. Once three runs in a row have brought no
			// content, null is returned without a fetch, and the screen then closes unless
			// partial content is shown.
			return tries++ > 2 ? null : fetch_content();
		}

		@Override
		protected void onPostExecute(Object content) {
			if (!has_partial_content()) {
				// The dismiss exception is swallowed, so a progress dialog whose window has
				// already gone away does not crash the result handling.
				try {
					progress.dismiss();
				} catch (IllegalArgumentException e) {
				}
			} else inline_progress_bar().setVisibility(View.GONE);

			// set_content runs even with null, before the null check, so a subclass sees every
			// result.
			set_content(content);
			if (content != null) {
				tries = 0;
				setup_ui();
			}
			else if (!has_partial_content()) // ignore if we are passing in
												// partial content, so user can
												// still disconnect/reconnect in
												// the partial screen
				finish();
		}

		/**
		 * Backing out of the loading dialog stops the task and closes the screen, since there is
		 * nothing to show without content.
		 */
		public void onCancel(DialogInterface dialog) {
			cancel(true);
			finish();
		}
	}

	/**
	 * Default hooks: with none of them overridden, fetch_content gives null and
	 * has_partial_content is false, so ContentTask's result handler closes the screen.
	 */
	protected void set_content(Object content) {
	}

	protected boolean has_partial_content() {
		return false;
	}

	protected Object fetch_content() {
		return null;
	}

	protected abstract void handle_intent();

	@Override
	public void onClick(View v) {
		// Tapping send posts the comment box text through SendCommentTask; the other views go to
		// their overridable handlers.
		if (v == reply()) reply_clicked(v);
		else if (v == dm()) dm_clicked(v);
		else if (v == follow()) follow_clicked(v);
		else if (v == avatar()) avatar_clicked(v);
		else if (v == send_button()) new SendCommentTask().execute();
	}

	/**
	 * A plain tap opens the context menu: the view is registered for it, then a long click is
	 * simulated to show it.
	 */
	protected View.OnClickListener actual_more_button_pressed = new View.OnClickListener() {
		public void onClick(View v) {
			registerForContextMenu(v);
			v.performLongClick();
		}
	};

	/**
	 * Flips the follow state before the network call so the button changes at once. If the call
	 * throws FailWhale, the state is read again from the service. The button stays disabled until
	 * the result comes back.
	 */
	public class ChangeFriendshipStatusTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			following = !following;
			updateFollowButton();
			follow().setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// following has already been flipped, so true here means the user asked to follow.
				if (following)
					start_following();
				else
					stop_following();
			} catch (FailWhale e) {
				Log.w(e);
				establish_relationship_status();
			}
			return null;
		}

		protected void onPostExecute(Void v) {
			updateFollowButton();

			// If establish_relationship_status left following null after a failure, the button
			// stays disabled.
			if (following != null) follow().setEnabled(true);
		}
	}

	/**
	 * Disables the follow button, reads the relationship in the background, then redraws the
	 * button and its text. The button is enabled again only if following is known.
	 */
	public class CheckFriendshipTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			follow().setEnabled(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			establish_relationship_status();
			return null;
		}

		protected void onPostExecute(Void success) {
			updateFollowButton();
			if (relationship_status() != null) following().setText(relationship_status());
			if (following != null) follow().setEnabled(true);

		}
	}

	protected abstract void establish_relationship_status();

	protected abstract String relationship_status();

	/**
	 * A null state clears the relationship text and disables the button. Otherwise the icon shows
	 * the action that is open: unfollow while following.
	 */
	public void updateFollowButton() {
		if (following != null) {
			follow().setImageResource(following ? unfollow_icon : follow_icon);
			following().setText(relationship_status());
		} else {
			following().setText("");
			follow().setEnabled(false);
		}
	}

	/**
	 * On success, hides the comment box and the keyboard, then reloads the content. On failure the
	 * box stays open with its text. The send bar shows only while the request runs.
	 */
	public class SendCommentTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			send_bar().setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return send_comment(comment_box().getText().toString());
		}

		protected void onPostExecute(Boolean result) {
			if (result) {
				comment_box_layout().setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(comment_box().getWindowToken(), 0);

				// This reload clears the chirp list before the usual result handling, so chirps
				// redrawn from the new content do not pile up on the old ones.
				new ContentTask() {
					@Override
					protected void onPostExecute(Object content) {
						chirps().removeAllViews();
						super.onPostExecute(content);
					}

				}.execute();
			}
			send_bar().setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	protected abstract boolean myself();

	/**
	 * Adds one row to chirps(): a 75 dp framed avatar with a 7 dp top margin, then a column with
	 * the chirp text and its user line. Tapping the row calls chirp_click.
	 */
	protected void add_chirp(final Chirp c) {
		TextView comment = new TextView(this);
		// The text is run through Html.fromHtml and then toString, so markup and entities are
		// turned into plain text.
		comment.setText(Html.fromHtml(c.text).toString());
		comment.setTextColor(0xFFFFFFFF);
		comment.setTextSize(18);

		TextView info = new TextView(this);
		// White at alpha 0x99 (about 60 percent opaque), so the user line looks dimmer than the
		// chirp text.
		info.setTextColor(0x99FFFFFF);
		info.setText(Html.fromHtml(c.user));
		info.setTextSize(15);

		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(App.dp(20), 0, 0, 0);
		v.addView(comment);
		v.addView(info);

		FramedImageView iv = new FramedImageView(this);
		iv.load(c.avatar_url());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.dp(75), App.dp(75));
		lp.topMargin = App.dp(7);

		LinearLayout h = new DarkLinearLayout(this);
		h.setOrientation(LinearLayout.HORIZONTAL);
		h.setPadding(App.dp(20), App.dp(9), App.dp(15), App.dp(9));
		h.addView(iv, lp);
		h.addView(v);

		chirps().addView(h);

		android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chirp_click(c);
			}
		};
		h.setOnClickListener(listener);

	}

	protected void chirp_click(Chirp c) {
	}

	/**
	 * Only http and https URLs open ImageActivity; a null or other URL does nothing.
	 */
	protected void avatar_clicked(View view) {
		String url = bigger_avatar_url();
		if (url != null && (url.startsWith("http://")||url.startsWith("https://"))) {
			Intent i = new Intent(this, ImageActivity.class);
			i.putExtra("url", url);
			startActivity(i);
		}
	}

	protected String bigger_avatar_url() {
		return avatar_url();
	}

	/**
	 * By default a send counts as done, and that triggers the reload in SendCommentTask.
	 */
	protected boolean send_comment(String string) {
		return true;
	}

	/**
	 * Default follow actions do nothing; ChangeFriendshipStatusTask does not use their return
	 * values.
	 */
	protected boolean start_following() throws FailWhale {
		return false;
	}

	protected boolean stop_following() throws FailWhale {
		return false;
	}

	private String uid;

	/**
	 * Read once from the intent extra "uid" and kept; while the extra is missing, it is read again
	 * on each call.
	 */
	protected String uid() {
		if (uid == null) uid = getIntent().getStringExtra("uid");
		return uid;
	}

	/**
	 * The result's type depends on the contact type, so callers must check which class they got.
	 */
	public static Object profile_from_contact(Contact contact) {
		// Contact type picks the parser: Twitter, Facebook and Foursquare are handled. Any other
		// type, a null contact, null json or a parse failure gives null.
		if (contact != null && contact.json != null) try {
			switch (contact.type) {
			case Contact.TYPE_TWITTER:
				return User.one(contact.json);
			case Contact.TYPE_FACEBOOK:
				return Profile.one(contact.json);
			case Contact.TYPE_FOURSQUARE:
				return com.solledor.foursquare2.User.one(contact.json);
			}
		} catch (FailWhale e) {
			Log.w(e);
		}
		return null;
	}
}
