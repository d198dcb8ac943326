/*
 * Exercises the composer end to end: ComposeActivity opened from the main screen, a tweet, a venue
 * or directly, then PostalService sending the queued post to the Twitter, Facebook, Foursquare,
 * Twitpic and bit.ly endpoints of the StubServer, with TaskService keeping jobs that failed. A
 * test fills in the composer and clicks send; post() then takes the service start that the click
 * queued and runs PostalService until it stops itself. Results are read back from the stub's lists
 * of tweets, posts, checkins and messages, and failures from the static TaskService.failures and
 * the NotificationManager shadow.
 */
package com.solledor.compose;

import static com.solledor.column.Screen.app;
import static com.solledor.column.Screen.find;
import static com.solledor.column.Screen.notifications;
import static com.solledor.column.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorrozo.android.app.R;
import com.solledor.app.MainActivity;
import com.solledor.app.TweetActivity;
import com.solledor.app.VenueDetailsActivity;
import com.solledor.column.Chirp;
import com.solledor.column.ColumnManager;
import com.solledor.column.Screen;
import com.solledor.net.AccountManager;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FoursquareRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.stub.FacebookStub;
import com.solledor.stub.FoursquareStub;
import com.solledor.stub.StubServer;
import com.solledor.stub.TwitpicStub;
import com.solledor.stub.TwitterStub;
import com.solledor.task.TaskService;
import com.solledor.twitter.DirectMessage;
import com.solledor.widget.CashRegister;
import com.solledor.widget.ToolBar;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ComposeJobsTest {
	@Before public void sign_in() throws Exception {
		Screen.sign_in();
		// failures is cleared so that the counts asserted later cover only this test's jobs.
		TaskService.failures.clear();
	}

	@Test public void a_tweet_goes_to_twitter_and_facebook_at_once() throws Exception {
		FacebookRestClient.sign_in("alice");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits for the home column's first fetch so that the sent post can later be found at
		// index 0.
		until(() -> !ColumnManager.the.columns().get(0).chirps.isEmpty());
		// The toolbar's second child opens the composer.
		find(main.getWindow().getDecorView(), ToolBar.class).getChildAt(1).performClick();
		ComposeActivity c = opened(main);
		// Card 1 adds the Facebook account, so one send reaches both Twitter and Facebook.
		card(c, 1).performClick();
		c.tweet().setText("Two networks, one post");
		c.send_btn().performClick();
		post();
		assertEquals("Two networks, one post", last_tweet().text);
		List<FacebookStub.Post> posts = StubServer.get(FacebookStub.class).posts;
		assertEquals("Two networks, one post", posts.get(posts.size() - 1).message);
		assertEquals("Two networks, one post", ColumnManager.the.columns().get(0).chirps.get(0).text);
	}

	@Test public void reply_and_retweet_from_a_tweet() throws Exception {
		TweetActivity lunch = tweet_screen(new Chirp(new TwitterRestClient(AccountManager.twt).statuses_show(103)));
		// Reply pre-fills the author's mention, so the appended words follow it, and the tweet
		// records in_reply_to 103.
		lunch.reply().performClick();
		ComposeActivity c = opened(lunch);
		c.tweet().append("see you there");
		c.send_btn().performClick();
		post();
		assertEquals("@bob see you there", last_tweet().text);
		assertEquals(103, last_tweet().in_reply_to.id);

		TweetActivity fast = tweet_screen(new Chirp(new TwitterRestClient(AccountManager.twt).statuses_show(105)));
		fast.retweet().performClick();
		// A retweet needs no text: sending at once records retweet_of 105 under the signed-in
		// user.
		opened(fast).send_btn().performClick();
		post();
		assertEquals(105, last_tweet().retweet_of.id);
		assertEquals("alice", last_tweet().user.screen_name);
	}

	@Test public void a_direct_message_answers_one() throws Exception {
		DirectMessage call_me = null;
		for (DirectMessage dm : new TwitterRestClient(AccountManager.twt).direct_messages()) if (dm.id == 502) call_me = dm;
		TweetActivity t = tweet_screen(new Chirp(call_me));
		t.reply().performClick();
		ComposeActivity c = opened(t);
		// Replying to a direct message titles the composer as a direct message, and the send lands
		// in the stub's dms list rather than in tweets.
		assertEquals("Direct message to carol", c.title().getText().toString());
		c.tweet().setText("Calling in five");
		c.send_btn().performClick();
		post();
		List<TwitterStub.Dm> dms = StubServer.get(TwitterStub.class).dms;
		TwitterStub.Dm dm = dms.get(dms.size() - 1);
		assertEquals("alice > carol: Calling in five", dm.sender.screen_name + " > " + dm.recipient.screen_name + ": " + dm.text);
	}

	@Test public void a_shout_from_a_venue() throws Exception {
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		VenueDetailsActivity v = Robolectric.buildActivity(VenueDetailsActivity.class,
			VenueDetailsActivity.intent(app(), new FoursquareRestClient.V2().venue("v1"))).setup().get();
		v.shout().performClick();
		ComposeActivity c = opened(v);
		assertEquals("Shouting at Pier Cafe", c.title().getText().toString());
		// The venue preselects only the Foursquare account, so the text becomes a shout on a
		// checkin at that venue.
		assertEquals(List.of(AccountManager.fsq), c.cashregister().selected_accounts());
		c.tweet().setText("Waffles again");
		c.send_btn().performClick();
		post();
		FoursquareStub.Checkin ci = last_checkin();
		assertEquals("Alice at Pier Cafe: Waffles again", ci.user.firstName + " at " + ci.venue.name + ": " + ci.shout);
	}

	@Test public void a_gallery_picture_is_uploaded_and_a_long_link_shortened() throws Exception {
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.more().performClick();
		assertNotNull(shadowOf(c).getOptionsMenu().findItem(R.id.MENU_ID_PHOTO));
		shadowOf(c).clickMenuItem(R.id.MENU_ID_PHOTO);
		c.tweet().setText("Read http://example.com/a/rather/long/path/to/the/race/report?page=1 then");
		shadowOf(c).clickMenuItem(R.id.MENU_ID_SHORTEN);
		// Shortening completes asynchronously, so until runs the looper until a bit.ly link has
		// replaced the long one.
		until(() -> c.tweet().getText().toString().contains("bit.ly"));
		pick_picture(c, picture(800, 400));
		// A picked picture appends a placeholder twitpic link with a trailing space; after
		// sending, the regex expects the placeholder to be replaced by the uploaded picture's id,
		// with the trailing space optional.
		assertTrue(c.tweet().getText().toString().endsWith(" then http://twitpic.com/xxxxxxx "));
		c.send_btn().performClick();
		post();
		// reduce keeps the last value, which is the most recently stored picture.
		TwitpicStub.Pic pic = StubServer.get(TwitpicStub.class).pics.values().stream().reduce((a, b) -> b).get();
		assertEquals("alice", pic.user.screen_name);
		assertTrue(last_tweet().text, last_tweet().text.matches("Read http://bit\\.ly/\\w+ then http://twitpic\\.com/" + pic.id + " ?"));
	}

	@Test public void a_place_picked_goes_with_the_post() throws Exception {
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(38.71);
		here.setLongitude(-9.15);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.location().performClick();
		Intent pick = shadowOf(c).getNextStartedActivity();
		PlacesActivity p = Robolectric.buildActivity(PlacesActivity.class, pick).setup().get();
		// The places list first loads two entries; typing "park" and idling the looper filters
		// them to one, and clicking its view sets the result that is handed back through
		// receiveResult.
		until(() -> p.list().getCount() == 2);
		p.text().setText("park");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, p.list().getCount());
		p.list().getAdapter().getView(0, null, p.list()).performClick();
		shadowOf(c).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		assertEquals("River Park", c.location().getText().toString());
		// Card 3 adds the Foursquare account, so the post also becomes a checkin at the picked
		// place.
		card(c, 3).performClick();
		c.tweet().setText("Stretching");
		c.send_btn().performClick();
		post();
		assertEquals("River Park: Stretching", last_checkin().venue.name + ": " + last_checkin().shout);
		// The tweet carries 38.712,-9.16, not the simulated fix of 38.71,-9.15.
		assertEquals("38.712,-9.16", last_tweet().lat + "," + last_tweet().lon);
	}

	@Test public void a_text_over_the_limit_counts_below_zero() throws Exception {
		FacebookRestClient.sign_in("alice");
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("x".repeat(150));
		// 150 characters with the default accounts read -10, which puts the limit at 140, and the
		// count turns red, 0xffff0000.
		assertEquals("-10", c.count().getText().toString());
		assertEquals(0xffff0000, c.count().getCurrentTextColor());
		card(c, 1).performClick();
		// Toggling cards 1 and 0 changes the account set, and the same 150 characters then read
		// 270, a limit of 420.
		card(c, 0).performClick();
		assertEquals("270", c.count().getText().toString());
	}

	@Test public void a_refused_reply_reopens_from_its_notification() throws Exception {
		Intent reply = ComposeIntent.reply(app(), new TwitterRestClient(AccountManager.twt).statuses_show(103), AccountManager.twt);
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class, reply).setup().get();
		c.tweet().append("yes, Friday works");
		c.send_btn().performClick();
		post();
		// The post is refused as a duplicate, and the failure notification carries that in its
		// title and text.
		Notification note = notifications().stream()
			.filter(n -> "Twitter did not update.".equals(shadowOf(n).getContentTitle())).findFirst().get();
		assertEquals("Status is a duplicate.", shadowOf(note).getContentText());

		// The notification's saved intent rebuilds the composer with the same text and the Reply
		// button, and a changed text then goes through with in_reply_to 103.
		ComposeActivity again = Robolectric.buildActivity(ComposeActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
		assertEquals("@bob yes, Friday works", again.tweet().getText().toString());
		assertEquals("Reply", again.send_btn().getText().toString());
		again.tweet().setText("@bob yes, Friday at one");
		again.send_btn().performClick();
		post();
		assertEquals("@bob yes, Friday at one", last_tweet().text);
		assertEquals(103, last_tweet().in_reply_to.id);
	}

	@Test public void posts_failed_for_the_network_are_sent_when_it_returns() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
		System.setProperty("solledor.server", "http://127.0.0.1:9");
		for (String text : new String[] { "On the train", "In the tunnel" }) {
			ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
			c.tweet().setText(text);
			c.send_btn().performClick();
		}
		// Both composer starts run in one PostalService, as start ids 1 and 2.
		post(2);
		until(() -> TaskService.failures.size() == 2);

		System.setProperty("solledor.server", StubServer.url());
		NetworkInfo up = network(NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(up);
		// Restoring the server and broadcasting CONNECTIVITY_ACTION with connected Wi-Fi info
		// queues the failed posts again as PostalService starts, which post(2) then runs.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, up));
		shadowOf(Looper.getMainLooper()).idle();
		List<TwitterStub.Tweet> tweets = StubServer.get(TwitterStub.class).tweets;
		int before = tweets.size();
		post(2);
		until(() -> tweets.size() == before + 2);
		// The texts are compared as a set because the two resends may arrive in either order, and
		// failures must end empty.
		assertEquals(Set.of("On the train", "In the tunnel"), Set.of(tweets.get(tweets.size() - 2).text, tweets.get(tweets.size() - 1).text));
		assertEquals(0, TaskService.failures.size());
	}

	@Test public void a_post_and_a_like_failing_in_the_same_second_are_both_kept() throws Exception {
		TweetActivity t = tweet_screen(new Chirp(new TwitterRestClient(AccountManager.twt).statuses_show(103)));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network(NetworkInfo.State.DISCONNECTED));
		System.setProperty("solledor.server", "http://127.0.0.1:9");
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("On the train");
		// The post is sent before the like so that post(1), which discards other service starts,
		// does not swallow the TaskService start that the like queues.
		c.send_btn().performClick();
		t.fave().performClick();
		post(1);
		Robolectric.buildService(TaskService.class, shadowOf(app()).getNextStartedService()).create().startCommand(0, 1);
		// Both jobs fail within the same second, and each must still be kept as its own failure.
		until(() -> TaskService.failures.size() == 2);
	}

	@Test public void deleting_a_picture_link_asks_with_its_preview() throws Exception {
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("Finish");
		pick_picture(c, picture(800, 400));
		// end is the index of the trailing space, so deleting the one character before it cuts
		// into the picture link.
		int end = c.tweet().getText().length() - 1;
		c.tweet().getText().delete(end - 1, end);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ImageView preview = (ImageView) ((ViewGroup) shadowOf(d).getCustomTitleView()).getChildAt(0);
		// The 800x400 picture is previewed at 100x50, keeping the same 2:1 ratio.
		assertEquals("100x50", preview.getLayoutParams().width + "x" + preview.getLayoutParams().height);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming removes the whole link and its pending file, leaving "Finish" followed by two
		// spaces.
		assertEquals("Finish  ", c.tweet().getText().toString());
		assertTrue(c.comp.pending_files.isEmpty());
	}

	static TweetActivity tweet_screen(Chirp chirp) {
		return Robolectric.buildActivity(TweetActivity.class, chirp.intent(app(), AccountManager.twt)).setup().get();
	}

	/** The composer that this screen started. */
	static ComposeActivity opened(Activity from) {
		return Robolectric.buildActivity(ComposeActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static CashRegister.Card card(ComposeActivity c, int type) {
		return c.cashregister().find(type).iterator().next();
	}

	/** Runs the posting service on the post started last until it is done with it. */
	static void post() throws Exception {
		ServiceController<PostalService> s = post(1);
		// Waits until the service has stopped itself, which it does once its queue is done.
		until(() -> shadowOf(s.get()).isStoppedBySelf());
	}

	/** Starts the posting service on the next n posts started, queued in one service. */
	static ServiceController<PostalService> post(int n) {
		ServiceController<PostalService> s = Robolectric.buildService(PostalService.class).create();
		for (int i = 1; i <= n; i++) {
			Intent start = shadowOf(app()).getNextStartedService();
			while (!start.getComponent().getClassName().equals(PostalService.class.getName())) start = shadowOf(app()).getNextStartedService();
			// Each intent is a separate start command on the same service, with start id i.
			s.withIntent(start).startCommand(0, i);
		}
		return s;
	}

	static File picture(int w, int h) throws Exception {
		// Always the same cache file, rewritten on each call.
		File f = new File(app().getCacheDir(), "finish.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The gallery answers the composer's pick with this file. */
	static void pick_picture(ComposeActivity c, File f) {
		c.add_picture().performClick();
		Intent pick = shadowOf(c).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the ACTION_PICK with RESULT_OK and the file's URI, as the gallery would.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}

	/** Wi-Fi up or down, named as a device names it. */
	static NetworkInfo network(NetworkInfo.State state) {
		NetworkInfo n = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		ReflectionHelpers.setField(n, "mTypeName", "WIFI");
		return n;
	}

	static TwitterStub.Tweet last_tweet() {
		List<TwitterStub.Tweet> t = StubServer.get(TwitterStub.class).tweets;
		return t.get(t.size() - 1);
	}

	static FoursquareStub.Checkin last_checkin() {
		List<FoursquareStub.Checkin> c = StubServer.get(FoursquareStub.class).checkins;
		return c.get(c.size() - 1);
	}
}
