/*
 * End-to-end Robolectric tests of the screens for a single item or person (tweets, Facebook and
 * Buzz posts, Foursquare venues, maps and profiles), opened the way the app opens them while
 * StubServer's stubs answer the network calls. A test signs in, opens a column or builds a screen,
 * taps into it with tap, and acts on the screen's buttons. It then calls run_tasks to run queued
 * TaskService work, or until to pump the main looper while background loads finish. Assertions
 * check both the views, through helpers such as texts, row and image, and the stub's own state
 * (favourites, likes, comments, follows, tips). Failures are caused by clearing a stub's tokens so
 * that the next call is refused.
 */
package com.solledor.column;

import static com.solledor.column.Screen.opened;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.BuzzActivity;
import com.solledor.app.BuzzUserActivity;
import com.solledor.app.ChirpActivity;
import com.solledor.app.ContactsPadActivity;
import com.solledor.app.FacebookActivity;
import com.solledor.app.FacebookUserActivity;
import com.solledor.app.FoursquareUserActivity;
import com.solledor.app.MainActivity;
import com.solledor.app.MapActivity;
import com.solledor.app.TweetActivity;
import com.solledor.app.TwitterUserActivity;
import com.solledor.app.VenueDetailsActivity;
import com.solledor.compose.ComposeActivity;
import com.solledor.foursquare2.Venue;
import com.solledor.graph.Update;
import com.solledor.maps.ChirpOverlay;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FoursquareRestClient;
import com.solledor.stub.BuzzStub;
import com.solledor.stub.FacebookStub;
import com.solledor.stub.FoursquareStub;
import com.solledor.stub.StubServer;
import com.solledor.stub.TrackingStub;
import com.solledor.stub.TwitterStub;
import com.solledor.task.TaskService;
import com.solledor.twitter.Status;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The screens of one item or one person, opened as the app opens them, with the stand-ins running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ItemScreensTest {
	/**
	 * Every test reads and changes this stub's users and tweets directly.
	 */
	static TwitterStub twitter() { return StubServer.get(TwitterStub.class); }

	/** Taps item index of the column shown in list, and builds the screen that it starts. */
	static <T extends Activity> T tap(Activity on, View list, Column c, int index, Class<T> cls) {
		// The row's top is found by scanning down in 5 px steps; index must be a row
		// find_selection can return at some y, or the loop does not stop.
		int y = 0;
		while (TimelineView.find_selection(c, y) != index) y += 5;
		// A drag with equal start and end points acts as a tap, 2 px below the first y that maps
		// to the row.
		Screen.drag(list, 100, y + 2, 100, y + 2);
		// opened resolves the screen that was started from on, as an activity of cls.
		return opened(on, cls);
	}

	static NewColumnActivity preview(Intent i) {
		// setup takes the screen through create, start and resume before the column is settled.
		NewColumnActivity preview = Robolectric.buildActivity(NewColumnActivity.class, i).setup().get();
		Screen.settle(preview.column);
		return preview;
	}

	static int index(Column c, String text) {
		// Returns the first chirp whose text matches, or -1 when none does; a_tweet relies on -1
		// after a delete.
		for (int i = 0; i < c.chirps.size(); i++) if (c.chirps.get(i).text.equals(text)) return i;
		return -1;
	}

	/** Runs the main looper until done holds (at most 20 s). */
	static void until(BooleanSupplier done) {
		// 20,000,000,000 ns is 20 s; nanoTime is used because it does not jump with the wall
		// clock.
		long end = System.nanoTime() + 20_000_000_000L;
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			// Idling runs the callbacks that background work has posted to the main thread; the 10
			// ms sleep lets the other threads progress between rounds, and an interrupt only
			// shortens the pause.
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// Once the deadline passes, this assertion turns a wait that never ends into a test
		// failure.
		assertTrue(done.getAsBoolean());
	}

	/** Runs the queued tasks as TaskService does, and delivers their broadcasts. */
	@SuppressWarnings("unchecked")
	static void run_tasks() throws Exception {
		Intent i;
		// onHandleIntent is not public, so it is reached by reflection and made accessible once
		// before the loop.
		Method handle = TaskService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Each call pops one started service, so services that earlier tasks start are run in the
		// same loop until none are left.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> service = Class.forName(i.getComponent().getClassName());
			// Intents for services other than TaskService subclasses are popped and dropped
			// without running.
			if (TaskService.class.isAssignableFrom(service))
				handle.invoke(Robolectric.buildService((Class<TaskService>) service, i).create().get(), i);
		}
		// Delivers the broadcasts and callbacks that the tasks queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the "more" menu of the screen and picks the item with that title. */
	static void more(View more, String title) {
		more.performClick();
		// The more button must open an AlertDialog backed by a list for this cast and lookup to
		// work.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title)) items.performItemClick(null, i, i);
	}

	static int image(ImageView v) {
		// Returns the resource id the drawable was made from, so tests can compare it with
		// R.drawable values.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	/** Every text under v, in order. */
	static ArrayList<String> texts(View v) {
		ArrayList<String> all = new ArrayList<String>();
		// Depth-first, in child order, so the list follows the order of the layout.
		if (v instanceof TextView) all.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	/** Sends a comment from the screen while the service refuses it; whether its row stays. */
	static boolean refused_row_stays(ChirpActivity on) throws Exception {
		on.reply().performClick();
		on.comment_box().setText("Refused here");
		on.send_button().performClick();
		run_tasks();
		// The row stays only if the comment text is still among the comment views once the refused
		// task has run.
		return texts(on.background_comments()).contains("Refused here");
	}

	static View row(ViewGroup rows, String text) {
		for (int i = 0; i < rows.getChildCount(); i++)
			if (texts(rows.getChildAt(i)).contains(text)) return rows.getChildAt(i);
		return null;
	}

	@Test public void a_tweet() throws Exception {
		Screen.sign_in();
		// The new tweet's id is kept to check later that the stub no longer has it.
		long mine = twitter().tweet("alice", "Deleting this soon");
		MainActivity main = Screen.main().get();
		Column home = ColumnManager.the.columns().get(0);

		// alice's new tweet now sits at index 0, which moves the earlier top item to index 1.
		TweetActivity tweet = tap(main, Screen.gallery(), home, 1, TweetActivity.class);
		assertEquals("Oven is finally fixed", tweet.tweet().getText().toString());
		assertEquals("bob", tweet.fullname().getText().toString());
		tweet.fave().performClick();
		run_tasks();
		assertEquals(R.drawable.iconlarge_favourite_on, image(tweet.fave()));
		// The favourite must reach the stub as well as change the icon.
		assertTrue(twitter().users.get("alice").favorites.contains(126L));

		tweet.reply().performClick();
		// A reply opens the composer already addressed to the author.
		assertEquals("@bob ", opened(tweet, ComposeActivity.class).tweet().getText().toString());

		tweet = tap(main, Screen.gallery(), home, 0, TweetActivity.class);
		// Deleting through the more menu must finish the screen and drop the tweet from both the
		// column and the stub.
		more(tweet.more(), "Delete");
		run_tasks();
		assertTrue(tweet.isFinishing());
		assertEquals(-1, index(home, "Deleting this soon"));
		assertFalse(twitter().tweets.stream().anyMatch(t -> t.id == mine));

		// a search result faved: its author's id, past the int range as newer ones are, is what is tracked
		twitter().users.get("bob").id = 3_000_000_002L;
		NewColumnActivity found = preview(NewColumnActivity.search("robolectric"));
		tap(found, found.gallery, found.column, 0, TweetActivity.class).fave().performClick();
		run_tasks();
		TrackingStub tracking = StubServer.get(TrackingStub.class);
		// calls is filled on another thread, hence the lock; the user_id must arrive as all ten
		// digits.
		until(() -> { synchronized (tracking.calls) { return tracking.calls.stream().anyMatch(x -> x.event.equals("favourite") && x.params.optString("user_id").equals("3000000002")); } });
	}

	@Test public void a_twitter_profile() throws Exception {
		Screen.sign_in();
		// carol's id is past the int range, as newer accounts' are
		twitter().users.get("carol").id = 3_000_000_003L;
		MainActivity main = Screen.main().get();
		Column home = ColumnManager.the.columns().get(0);
		TwitterStub.User alice = twitter().users.get("alice");

		TweetActivity tweet = tap(main, Screen.gallery(), home, 0, TweetActivity.class);
		tweet.profile_layout().performClick();
		TwitterUserActivity bob = opened(tweet, TwitterUserActivity.class);
		// The profile loads its tweets, its follow state and its follow button asynchronously, so
		// all three are awaited.
		until(() -> bob.chirps().getChildCount() > 0 && bob.follow().isEnabled() && bob.following().length() > 0);
		assertEquals("Bob Baker", bob.fullname().getText().toString());
		assertEquals("You follow", bob.following().getText().toString());
		assertTrue(texts(bob.chirps()).contains("Oven is finally fixed"));
		// Each click toggles the follow state, and the button is disabled until the call returns,
		// so the first click unfollows and the second follows again.
		bob.follow().performClick();
		until(() -> bob.follow().isEnabled());
		assertEquals("You don't follow", bob.following().getText().toString());
		assertFalse(alice.following.contains(twitter().users.get("bob")));
		bob.follow().performClick();
		until(() -> bob.follow().isEnabled());
		assertTrue(alice.following.contains(twitter().users.get("bob")));

		ContactsPadActivity pad = Robolectric.buildActivity(ContactsPadActivity.class).setup().get();
		pad.profile_lookup().setText("carol");
		// Enter in the lookup box opens the profile for the typed name.
		pad.profile_lookup().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TwitterUserActivity carol = opened(pad, TwitterUserActivity.class);
		until(() -> carol.chirps().getChildCount() > 0);
		assertEquals("Carol Cruz", carol.fullname().getText().toString());
		// carol must have statuses in home before the block, so that their removal can be seen.
		assertTrue(home.chirps.stream().anyMatch(c -> ((Status) c.data).user.screen_name.equals("carol")));
		shadowOf(carol).clickMenuItem(R.id.MENU_ID_BLOCK_USER);
		run_tasks();
		// Blocking removes the blocked user's statuses from the home column already loaded.
		assertFalse(home.chirps.stream().anyMatch(c -> ((Status) c.data).user.screen_name.equals("carol")));
		assertTrue(alice.blocked.contains(twitter().users.get("carol")));
	}
	@Test public void a_facebook_post() throws Exception {
		Screen.sign_in();
		FacebookRestClient.sign_in("alice");
		FacebookStub fb = StubServer.get(FacebookStub.class);
		FacebookStub.Post bread = fb.posts.stream().filter(p -> p.message.equals("Fresh bread on the table")).findFirst().get();
		NewColumnActivity news = preview(NewColumnActivity.facebook());

		FacebookActivity post = tap(news, news.gallery, news.column, index(news.column, "Fresh bread on the table"), FacebookActivity.class);
		assertEquals("Fresh bread on the table", post.tweet().getText().toString());
		post.fave().performClick();
		run_tasks();
		assertEquals(R.drawable.iconlarge_like_on, image(post.fave()));
		assertTrue(bread.likes.contains(fb.users.get(2001L)));
		// A second click undoes the like: the icon goes back and the likes list becomes empty.
		post.fave().performClick();
		run_tasks();
		assertEquals(R.drawable.iconlarge_like, image(post.fave()));
		assertTrue(bread.likes.isEmpty());

		post.reply().performClick();
		post.comment_box().setText("Save me a slice");
		post.send_button().performClick();
		run_tasks();
		// The comment shows on the screen and reaches the stub as the post's first comment.
		assertTrue(texts(post.background_comments()).contains("Save me a slice"));
		assertEquals("Save me a slice", bread.comments.get(0).message);

		post.profile_layout().performClick();
		FacebookUserActivity bob = opened(post, FacebookUserActivity.class);
		assertEquals("Bob Baker", bob.fullname().getText().toString());
		until(() -> bob.more().getVisibility() == View.VISIBLE);
		more(bob.more(), "Add column: Bob Baker\u2019s Feed");
		// Adding a column from a profile starts a screen whose query extra carries the person's
		// id.
		assertEquals("2002", shadowOf(bob).getNextStartedActivity().getStringExtra("query"));
		// each comment reloads the wall, the fourth as well
		for (String said : new String[] {"See you Sunday", "Bring the map", "Leaving now", "At the gate"}) {
			bob.reply().performClick();
			bob.comment_box().setText(said);
			bob.send_button().performClick();
			until(() -> fb.posts.stream().anyMatch(p -> p.to.id == 2002 && p.from.id == 2001 && p.message.equals(said)));
			until(() -> texts(bob.chirps()).contains(said));
		}
		assertFalse(bob.isFinishing());

		// a refused comment on a post whose comments never loaded takes its row away
		fb.tokens.clear();
		assertFalse(refused_row_stays(tap(news, news.gallery, news.column, index(news.column, "Happy birthday, Alice!"), FacebookActivity.class)));
	}

	@Test public void a_buzz_post() throws Exception {
		Screen.sign_in();
		BuzzRestClient.sign_in("alice");
		BuzzStub buzz = StubServer.get(BuzzStub.class);
		BuzzStub.Activity sourdough = buzz.activities.stream().filter(a -> a.content.equals("Buzzing about sourdough")).findFirst().get();
		NewColumnActivity feed = preview(NewColumnActivity.buzz());

		BuzzActivity post = tap(feed, feed.gallery, feed.column, index(feed.column, "Buzzing about sourdough"), BuzzActivity.class);
		// The like button and the attached picture both load after the screen opens, so both are
		// awaited.
		until(() -> post.fave().isEnabled() && post.image_image().getDrawable() != null);
		post.image().performClick();
		// Tapping the picture opens the stub's image URL as the started activity's data.
		assertEquals(StubServer.image("buzz-loaf"), shadowOf(post).getNextStartedActivity().getDataString());
		post.fave().performClick();
		run_tasks();
		assertEquals(R.drawable.iconlarge_like_on, image(post.fave()));
		assertTrue(sourdough.liked.contains(buzz.users.get("3001")));

		post.reply().performClick();
		post.comment_box().setText("Share the starter?");
		post.send_button().performClick();
		run_tasks();
		assertTrue(texts(post.background_comments()).contains("Share the starter?"));
		// The new comment must be the last in the stub's list, after any comments already there.
		assertEquals("Share the starter?", sourdough.comments.get(sourdough.comments.size() - 1).content);

		post.profile_layout().performClick();
		BuzzUserActivity bob = opened(post, BuzzUserActivity.class);
		until(() -> bob.follow().isEnabled() && bob.following().length() > 0);
		assertEquals("You follow", bob.following().getText().toString());
		bob.follow().performClick();
		until(() -> bob.follow().isEnabled());
		assertEquals("You don't follow", bob.following().getText().toString());
		// The unfollow must show in the stub's user data as well as in the label.
		assertFalse(buzz.users.get("3001").following.contains(buzz.users.get("3002")));

		BuzzActivity trail = tap(feed, feed.gallery, feed.column, index(feed.column, "Trail run photos soon"), BuzzActivity.class);
		assertEquals("Trail running for beginners", trail.link_title().getText().toString());
		trail.link().performClick();
		// A link attachment shows its title and opens its URL.
		assertEquals("http://example.com/trail-running", shadowOf(trail).getNextStartedActivity().getDataString());

		// a refused comment takes away its own row, not the one posted before it
		post.reply().performClick();
		post.comment_box().setText("Refused");
		post.send_button().performClick();
		// Tokens are cleared after the send but before run_tasks, so only the queued task for the
		// new comment meets the refusal.
		buzz.tokens.clear();
		run_tasks();
		// The comment posted earlier keeps its row; only the refused one is removed.
		assertTrue(texts(post.background_comments()).contains("Share the starter?"));
		assertFalse(texts(post.background_comments()).contains("Refused"));

		// so does one on a post whose comments never loaded
		assertFalse(refused_row_stays(tap(feed, feed.gallery, feed.column, index(feed.column, "My first buzz"), BuzzActivity.class)));
	}

	@Test public void a_foursquare_venue_and_people() throws Exception {
		Screen.sign_in();
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		FoursquareStub fsq = StubServer.get(FoursquareStub.class);
		NewColumnActivity recent = preview(NewColumnActivity.foursquare());

		VenueDetailsActivity venue = tap(recent, recent.gallery, recent.column, 1, VenueDetailsActivity.class);
		until(() -> venue.checkin().isEnabled());
		assertEquals("Pier Cafe", venue.venue().getText().toString());
		// The here list holds the people checked in, in the order of their rows.
		assertEquals("[Dave Dias, Bob Baker]", texts(venue.here()).toString());
		venue.checkin().performClick();
		run_tasks();
		// The user's own check-in appears at the top of the list once the task has run.
		assertEquals("[Alice Archer, Dave Dias, Bob Baker]", texts(venue.here()).toString());

		venue.tip().performClick();
		venue.comment_box().setText("Go early");
		venue.send_button().performClick();
		run_tasks();
		// Exactly one row must hold the tip, so the row shown at send time and the posted tip are
		// not both listed.
		assertEquals(1, texts(venue.tips()).stream().filter(t -> t.equals("Go early")).count());
		assertEquals("v1", fsq.tips.get(fsq.tips.size() - 1).venue.id);

		venue.shout().performClick();
		// Shouting opens the composer with the venue id attached instead of opening a screen
		// inside this one.
		Intent shout = shadowOf(venue).getNextStartedActivity();
		assertEquals(ComposeActivity.class.getName(), shout.getComponent().getClassName());
		assertEquals("v1", shout.getStringExtra("vid"));

		venue.mayor().performClick();
		FoursquareUserActivity bob = opened(venue, FoursquareUserActivity.class);
		until(() -> bob.chirps().getChildCount() > 1);
		assertTrue(texts(bob.chirps()).contains("Pier Cafe"));
		// The mayor's profile shows the venue among its items and a table with at least one row.
		assertTrue(Screen.find(bob.chirps(), TableLayout.class).getChildCount() > 0);

		row(venue.here(), "Dave Dias").performClick();
		FoursquareUserActivity dave = opened(venue, FoursquareUserActivity.class);
		until(() -> dave.follow().isEnabled() && dave.following().length() > 0);
		assertEquals("You are not friends", dave.following().getText().toString());
		dave.follow().performClick();
		// Following someone who is not a friend is recorded in the stub as a friend request.
		until(() -> fsq.users.get("4001").requested.contains(fsq.users.get("4004")));
	}

	@Test public void the_map_of_a_tweet_and_of_a_venue() throws Exception {
		Screen.sign_in();
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		MainActivity main = Screen.main().get();
		Column home = ColumnManager.the.columns().get(0);

		TweetActivity walk = tap(main, Screen.gallery(), home, index(home, "Evening walk by the river"), TweetActivity.class);
		assertEquals(View.VISIBLE, walk.map_frame().getVisibility());
		walk.map_frame().performClick();
		MapActivity map = opened(walk, MapActivity.class);
		ChirpOverlay pins = pins(map);
		// Pins are added as their items load, so the test waits for all four.
		until(() -> pins.size() == 4);
		// Kinds are compared sorted, so the order in which pins were added does not matter.
		assertEquals("[Checkin, Checkin, Status, Status]", kinds(pins));
		// the tweets reach the map nearest first
		assertEquals("[Evening walk by the river, Race number pinned, ready]", pins.serializables().stream().filter(s -> s instanceof Status).map(s -> ((Status) s).text).toList().toString());

		// a tap on a pin shows its bubble, a tap on the bubble opens the tweet; its author's picture
		tap_pin(map, pins, "Race number pinned, ready");
		tap_pin(map, pins, "Race number pinned, ready");
		TweetActivity race = opened(map, TweetActivity.class);
		race.profile_layout().performClick();
		TwitterUserActivity carol = opened(race, TwitterUserActivity.class);
		carol.avatar().performClick();
		// Tapping the avatar opens a screen given the picture's URL.
		assertEquals(StubServer.image("twitter-carol"), shadowOf(carol).getNextStartedActivity().getStringExtra("url"));

		// a tweet with only a place: the map around the middle of its box
		TwitterUserActivity erin = Robolectric.buildActivity(TwitterUserActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("solledor://at/erin"))).setup().get();
		until(() -> erin.chirps().getChildCount() > 0);
		row(erin.chirps(), "Picnic by the tower").performClick();
		TweetActivity picnic = opened(erin, TweetActivity.class);
		assertEquals(View.VISIBLE, picnic.map_frame().getVisibility());
		picnic.map_frame().performClick();
		Intent around_box = shadowOf(picnic).getNextStartedActivity();
		// The coordinates are compared within 1 unit of the millionths of a degree.
		assertEquals(38695000, around_box.getIntExtra("lat1E6", 0), 1);
		assertEquals(-9205000, around_box.getIntExtra("lon1E6", 0), 1);

		NewColumnActivity recent = preview(NewColumnActivity.foursquare());
		VenueDetailsActivity venue = tap(recent, recent.gallery, recent.column, 1, VenueDetailsActivity.class);
		venue.map().performClick();
		MapActivity venue_map = opened(venue, MapActivity.class);
		ChirpOverlay around = pins(venue_map);
		// The venue map holds the same four pins plus one for the venue.
		until(() -> around.size() == 5);
		assertEquals("[Checkin, Checkin, Status, Status, Venue]", kinds(around));
		assertTrue(around.serializables().stream().anyMatch(s -> s instanceof Venue && ((Venue) s).name.equals("Pier Cafe")));
		// the venue's own pin opens the venue
		tap_pin(venue_map, around, "Pier Cafe");
		tap_pin(venue_map, around, "Pier Cafe");
		assertEquals("Pier Cafe", ((Venue) opened(venue_map, VenueDetailsActivity.class).getIntent().getSerializableExtra("venue")).name);
	}

	@Test public void reply_to_all_names_everyone_in_the_tweet_but_oneself() throws Exception {
		Screen.sign_in();
		twitter().tweet("bob", "@carol @alice race on Sunday?");
		MainActivity main = Screen.main().get();
		TweetActivity tweet = tap(main, Screen.gallery(), ColumnManager.the.columns().get(0), 0, TweetActivity.class);
		tweet.reply().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// The author comes first and the signed-in user is left out of the list of names.
		assertEquals("@bob @carol ", opened(tweet, ComposeActivity.class).tweet().getText().toString());
	}

	@Test public void a_mention_link_opens_the_profile_and_a_protected_user_shows_no_tweets() throws Exception {
		Screen.sign_in();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("solledor://at/dave"));
		// The deep link must be routed by the app's manifest to the Twitter profile screen.
		assertEquals(TwitterUserActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		TwitterUserActivity dave = Robolectric.buildActivity(TwitterUserActivity.class, link).setup().get();
		until(() -> dave.fullname().getText().length() > 0);
		assertEquals("Dave Dias", dave.fullname().getText().toString());
		// The name loads, yet no tweets are listed for this user.
		assertEquals(0, dave.chirps().getChildCount());
	}

	@Test public void a_check_in_with_no_place_and_a_venue_with_no_location() throws Exception {
		Screen.sign_in();
		FacebookRestClient.sign_in("alice");
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		// The update has no place field, and the post screen must still open and show its message.
		Update walk = new Update(new JSONObject("{\"id\": \"2002_9\", \"type\": \"checkin\", \"message\": \"Out for a walk\", \"from\": {\"id\": \"2002\", \"name\": \"Bob Baker\"}}"));
		FacebookActivity post = Robolectric.buildActivity(FacebookActivity.class, new Intent().putExtra("facebookstream", walk)).setup().get();
		assertEquals("Out for a walk", post.tweet().getText().toString());

		// The venue is built without a location field.
		Venue stall = new Venue(new JSONObject("{\"id\": \"v1\", \"name\": \"Pier Cafe\"}"));
		VenueDetailsActivity venue = Robolectric.buildActivity(VenueDetailsActivity.class, VenueDetailsActivity.intent(Screen.app(), stall)).setup().get();
		until(() -> venue.checkin().isEnabled());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.7);
		fix.setLongitude(-9.14);
		// A GPS fix arrives, but the venue has no location to measure the distance from.
		shadowOf((LocationManager) Screen.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, venue.distance().getVisibility());
	}

	@Test public void a_tip_that_fails_takes_its_row_away() throws Exception {
		Screen.sign_in();
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		NewColumnActivity recent = preview(NewColumnActivity.foursquare());
		VenueDetailsActivity venue = tap(recent, recent.gallery, recent.column, 1, VenueDetailsActivity.class);
		until(() -> venue.checkin().isEnabled());
		venue.tip().performClick();
		venue.comment_box().setText("Go early");
		venue.send_button().performClick();
		// The tip row appears as soon as it is sent, before its task has run.
		assertTrue(texts(venue.tips()).contains("Go early"));
		StubServer.get(FoursquareStub.class).tokens.clear();
		run_tasks();
		// When the task is refused, the row shown at send time is removed.
		assertFalse(texts(venue.tips()).contains("Go early"));
	}

	@Test public void ones_own_check_in_is_drawn_on_the_other_side() throws Exception {
		Screen.sign_in();
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		// A check-in by the user is added in the stub before the column loads, so it sits at the
		// top.
		new FoursquareRestClient.V2().checkins_add("v2", "Stretching");
		Column recent = preview(NewColumnActivity.foursquare()).column;
		assertEquals("Alice Archer", recent.chirps.get(0).user);
		// The user's own check-in is marked as switched and the next one is not.
		assertTrue(recent.chirps.get(0).switched);
		assertFalse(recent.chirps.get(1).switched);
	}

	/** The kinds of chirp that the pins show, sorted. */
	static String kinds(ChirpOverlay pins) {
		// Sorted by simple class name, so the result does not depend on the order of the pins.
		return pins.serializables().stream().map(s -> s.getClass().getSimpleName()).sorted().toList().toString();
	}

	static ChirpOverlay pins(MapActivity map) {
		// The overlay is added after the map starts, so the test waits until one exists.
		until(() -> map.mapview().getOverlays().stream().anyMatch(o -> o instanceof ChirpOverlay));
		return (ChirpOverlay) map.mapview().getOverlays().stream().filter(o -> o instanceof ChirpOverlay).findFirst().get();
	}

	/** Draws the map, then taps the middle of the pin (or bubble) of the chirp with that text. */
	static void tap_pin(MapActivity map, ChirpOverlay pins, String text) {
		View v = map.mapview();
		// Drawing onto an off-screen bitmap fills position_cache with the screen rectangle of each
		// pin or bubble.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		// The first cached rectangle whose chirp has this text is used; a missing text throws from
		// get.
		Rect r = pins.position_cache.entrySet().stream().filter(e -> e.getValue().chirp.text.equals(text)).findFirst().get().getKey();
		// Taps the centre of that rectangle.
		Screen.drag(v, r.centerX(), r.centerY(), r.centerX(), r.centerY());
	}
}
