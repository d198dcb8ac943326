/*
 * Drives the composer and tweet screens against the stub servers to check picture uploads, picture
 * links, link shortening, long posts, a cut-off image download and tracking. Each test builds an
 * activity with Robolectric, acts on it, waits with until() for background work to land, then
 * reads the requests or records the stubs kept. The stubs are shared state looked up through
 * StubServer.get, and tests compare against counts taken before acting or against the last item
 * added. The image test swaps the solledor.server property for a socket of its own and restores it
 * in a finally block.
 */
package com.solledor.compose;

import static com.solledor.column.Screen.last;
import static com.solledor.column.Screen.notifications;
import static com.solledor.column.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.dorrozo.android.app.R;
import com.solledor.app.TweetActivity;
import com.solledor.column.Chirp;
import com.solledor.column.Screen;
import com.solledor.net.AccountManager;
import com.solledor.net.TwitterRestClient;
import com.solledor.stub.Request;
import com.solledor.stub.SolleDorStub;
import com.solledor.stub.StubServer;
import com.solledor.stub.TrackingStub;
import com.solledor.stub.TwitpicStub;
import com.solledor.stub.TwitterStub;
import com.solledor.stub.YfrogStub;
import com.solledor.util.ImageCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Pictures, image links, link shortening, long posts and tracking, with their stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MediaJobsTest {
	@Before public void sign_in() throws Exception {
		Screen.sign_in();
	}

	@Test public void a_picture_goes_to_yfrog_by_default() throws Exception {
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("Finish line");
		ComposeJobsTest.pick_picture(c, ComposeJobsTest.picture(64, 48));
		// Picking a picture appends a placeholder yfrog link and a space to the typed text before
		// anything is uploaded.
		assertEquals("Finish line http://yfrog.com/xxxxxxx ", c.tweet().getText().toString());
		c.send_btn().performClick();
		ComposeJobsTest.post();
		// The last picture in the yfrog stub is the one this send uploaded; its id is what
		// replaces the placeholder in the posted tweet.
		TwitpicStub.Pic pic = last(new ArrayList<TwitpicStub.Pic>(StubServer.get(YfrogStub.class).pics.values()));
		assertEquals("alice: Finish line", pic.user.screen_name + ": " + pic.message.trim());
		assertEquals("Finish line http://yfrog.com/" + pic.id, last(StubServer.get(TwitterStub.class).tweets).text.trim());
	}

	@Test public void a_refused_upload_posts_nothing_and_keeps_the_picture() throws Exception {
		// With no tokens the Twitter stub turns the tweet down, while the yfrog upload still goes
		// through.
		StubServer.get(TwitterStub.class).tokens.clear();
		int tweets = StubServer.get(TwitterStub.class).tweets.size();
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("Finish line");
		ComposeJobsTest.pick_picture(c, ComposeJobsTest.picture(64, 48));
		c.send_btn().performClick();
		ComposeJobsTest.post();
		// Comparing with the count taken before sending shows that no tweet was added.
		assertEquals(tweets, StubServer.get(TwitterStub.class).tweets.size());
		assertEquals(1, StubServer.get(YfrogStub.class).pics.size());
		Notification note = notifications().get(0);
		assertEquals("Tap to edit.", shadowOf(note).getContentText());
		// The notification's intent carries the whole task, so a tap can reopen the composer with
		// the text and the still pending picture.
		CompositionTask task = (CompositionTask) shadowOf(note.contentIntent).getSavedIntent().getSerializableExtra("task");
		assertEquals("Finish line http://yfrog.com/xxxxxxx ", task.comp.text);
		assertEquals(1, task.comp.pending_files.size());
	}

	@Test public void a_typed_link_is_shortened_and_expanded_back() throws Exception {
		ComposeActivity.set_persistent_value("shortening", "on");
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("Results at http://example.com/races/2011/river-run/results");
		c.tweet().append(" ");
		// The trailing space ends the link and starts the shortening; the wait also needs
		// bitly_wip false so the unshorten below does not race a shortening still running.
		until(() -> c.tweet().getText().toString().matches("Results at http://bit\\.ly/\\w+ ") && !c.tweet().bitly_wip);
		shadowOf(c).clickMenuItem(R.id.MENU_ID_UNSHORTEN);
		until(() -> c.tweet().getText().toString().equals("Results at http://example.com/races/2011/river-run/results "));
	}

	@Test public void a_long_post_shows_whole_and_is_fetched_once() throws Exception {
		String whole = StubServer.get(SolleDorStub.class).posts.get("~b0b1").text;
		// The tweet holds only the first 100 characters, a " (cont) " marker and a deck.ly link to
		// the whole post.
		long id = StubServer.get(TwitterStub.class).tweet("bob", whole.substring(0, 100) + " (cont) http://deck.ly/~b0b1");
		Chirp chirp = new Chirp(new TwitterRestClient(AccountManager.twt).statuses_show(id));
		// The same tweet is opened twice; both must show the whole text.
		for (int i = 0; i < 2; i++) {
			TweetActivity t = Robolectric.buildActivity(TweetActivity.class, chirp.intent(RuntimeEnvironment.getApplication(), AccountManager.twt)).setup().get();
			until(() -> t.tweet().getText().toString().equals(whole));
		}
		// Only one request reached deck.ly, so the second opening got the whole text without
		// fetching it again.
		assertEquals(1, StubServer.requests.stream().filter(r -> r.host.equals("deck.ly")).count());
	}

	@Test public void picture_links_in_a_tweet_show_their_pictures() throws Exception {
		long id = StubServer.get(TwitterStub.class).tweet("carol", "Race day http://twitpic.com/b7rq2 http://yfrog.com/c4ax9"
				+ " http://www.flickr.com/photos/bob/5301 http://www.flickr.com/photos/carol/sets/7201");
		Chirp chirp = new Chirp(new TwitterRestClient(AccountManager.twt).statuses_show(id));
		TweetActivity t = Robolectric.buildActivity(TweetActivity.class, chirp.intent(RuntimeEnvironment.getApplication(), AccountManager.twt)).setup().get();
		List<String> images = List.of("twitpic.com/show/full/b7rq2", "yfrog.com/c4ax9:iphone",
				"images/flickr-5301-medium.png", "images/flickr-5302-medium.png", "images/flickr-5303-medium.png");
		// Waiting for the progress bar as well as the fetches makes sure the image views have been
		// added before they are counted.
		until(() -> fetched().containsAll(images) && t.progress_bar().getVisibility() != View.VISIBLE);
		// each picture shows, and a tap opens its link
		TreeSet<String> links = new TreeSet<String>();
		// Only ImageView children are checked; each tap must start an activity whose data is that
		// picture's link, and the TreeSet sorts the links for the comparison.
		for (int i = 0; i < t.background().getChildCount(); i++)
			if (t.background().getChildAt(i) instanceof ImageView) {
				ImageView v = (ImageView) t.background().getChildAt(i);
				assertTrue(v.getDrawable() instanceof BitmapDrawable);
				v.performClick();
				links.add(shadowOf(t).getNextStartedActivity().getDataString());
			}
		assertEquals("[http://twitpic.com/b7rq2, http://www.flickr.com/photos/bob/5301, http://www.flickr.com/photos/carol/5302,"
				+ " http://www.flickr.com/photos/carol/5303, http://yfrog.com/c4ax9]", links.toString());
	}

	@Test public void a_picture_whose_download_breaks_off_is_fetched_whole_next_time() throws Exception {
		String url = StubServer.image("cut"), server = StubServer.url();
		// a server that answers with the start of a picture and hangs up
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = cut.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					// Reads and drops the request head up to its empty line, so the partial reply
					// is sent only after a whole request.
					while (in.readLine().length() > 0) { }
					// The chunk header announces more bytes than follow before the socket is
					// closed, so the reader sees a body that ends early.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\n\u0089PNG\r\n".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) { }
			}).start();
			// Only the first download sees this server; the finally block puts the stub server's
			// address back for the second.
			System.setProperty("solledor.server", "http://127.0.0.1:" + cut.getLocalPort());
			assertNull(ImageCache.download_synchronously(url, false));
		} finally {
			System.setProperty("solledor.server", server);
		}
		// The same url, fetched again from the stub server, must give a picture: the broken
		// attempt does not stand in for it.
		assertNotNull(ImageCache.download_synchronously(url, false));
	}

	@Test public void tracking_that_fails_goes_unnoticed() throws Exception {
		TrackingStub tracking = StubServer.get(TrackingStub.class);
		tracking.down = true;
		ComposeActivity c = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		c.tweet().setText("Nobody counts this");
		c.send_btn().performClick();
		ComposeJobsTest.post();
		// The post still reaches Twitter while tracking is down.
		assertEquals("Nobody counts this", last(StubServer.get(TwitterStub.class).tweets).text);
		assertTrue(notifications().isEmpty());
		until(() -> {
			// The stub records calls on its own thread, so the list is read under its lock.
			synchronized (tracking.calls) {
				// The post event must have been tried with the signed-in user's uid, even though
				// the tracker failed it.
				return tracking.calls.stream().anyMatch(x -> x.event.equals("post") && x.params.optString("uid").equals("1001"));
			}
		});
	}

	/**
	 * Copies each request's host and path under the list's lock, giving until() a snapshot that
	 * the server thread cannot change while it is read.
	 */
	static List<String> fetched() {
		List<String> paths = new ArrayList<String>();
		synchronized (StubServer.requests) {
			for (Request r : StubServer.requests) paths.add(r.host + r.path);
		}
		return paths;
	}
}
