/*
 * Drives MainActivity under Robolectric on a 360x640dp hdpi screen against the StubServer, and
 * checks what the column gallery shows and how it reacts. Each test signs in through Screen,
 * builds the activity and lets Screen.settle run the main looper until every column has stopped
 * fetching before any state is read. Gestures go through Screen.drag and menu commands through
 * clickMenuItem on the activity's shadow.
 */
package com.solledor.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dorrozo.android.app.R;
import com.solledor.app.LoginActivity;
import com.solledor.app.MainActivity;
import com.solledor.app.Prefs;
import com.solledor.app.TweetActivity;
import com.solledor.stub.Request;
import com.solledor.stub.StubServer;
import com.solledor.stub.TwitterStub;
import com.solledor.twitter.Status;

import android.text.StaticLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MainScreenTest {
	@Test public void the_launcher_shows_home_me_and_direct_messages() throws Exception {
		Screen.sign_in();
		Application app = RuntimeEnvironment.getApplication();
		// Resolving the package's own launcher intent shows that launching routes to MainActivity,
		// and the activity is then built from that intent rather than a bare one.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, launch).setup();
		Screen.settle();

		ColumnGallery g = Screen.gallery();
		assertEquals("[[Home], Me, Direct Messages]", Screen.tabs(g));
		java.util.List<Column> cols = ColumnManager.the.columns();
		assertTrue(Screen.shown(Screen.view(g, cols.get(0))).toString().contains("Oven is finally fixed"));
		assertTrue(Screen.shown(Screen.view(g, cols.get(1))).toString().contains("@alice hello from dave"));
		assertTrue(Screen.shown(Screen.view(g, cols.get(2))).toString().contains("Call me when you can"));
	}

	/**
	 * Without Screen.sign_in no account exists, so MainActivity hands off to LoginActivity and
	 * finishes itself.
	 */
	@Test public void without_an_account_the_accounts_screen_opens() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test public void reading_a_column() throws Exception {
		Screen.sign_in();
		ActivityController<MainActivity> c = Screen.main();
		ColumnGallery g = Screen.gallery();
		Column home = ColumnManager.the.columns().get(0);
		assertEquals(20, home.chirps.size());

		// scrolling down loads the older items below the oldest one
		Screen.drag(g, 100, 700, 100, 100);
		// From y 700 to y 100 is 600 px, so drag sends 60 moves of 10 px, 500 ms apart, too slow
		// to fling; the first visible index leaves 0 and five older items arrive, taking the
		// column from 20 to 25.
		Screen.settle();
		assertTrue(home.first > 0);
		assertEquals(25, home.chirps.size());
		String max_id = null;
		// Keeps the max_id of the last home timeline request, which is the older-items fetch just
		// made.
		for (Request r : StubServer.requests) if (r.path.endsWith("home_timeline.json")) max_id = r.param("max_id");
		assertEquals("105", max_id);

		// a tap opens the item
		Chirp tapped = home.chirps.get(TimelineView.find_selection(home, 50));
		// The same start and end point gives zero move steps, so this is a down and an up 500 ms
		// apart, which the gallery takes as a tap.
		Screen.drag(g, 100, 50, 100, 50);
		Intent item = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(TweetActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(tapped.id, ((Status) item.getSerializableExtra("twitterstatus")).id);

		// a sideways drag moves to the next column
		Screen.drag(g, 600, 300, 100, 300);
		// A 500 px leftward drag in 50 slow steps moves the bracketed tab from Home to Me.
		assertEquals("[Home, [Me], Direct Messages]", Screen.tabs(g));

		// REFRESH fetches the new items
		StubServer.get(TwitterStub.class).tweet("bob", "Fresh bread on the quay");
		shadowOf(c.get()).clickMenuItem(R.id.MENU_ID_REFRESH);
		Screen.settle();
		assertEquals("Fresh bread on the quay", home.chirps.get(0).text);

		// SMALLER lays the items out again in the smaller size, which is kept
		StaticLayout before = home.chirps.get(home.first).layout;
		shadowOf(c.get()).clickMenuItem(R.id.MENU_ID_SMALLER);
		StaticLayout after = home.chirps.get(home.first).layout;
		assertNotSame(before, after);
		assertTrue(after.getLineWidth(0) < before.getLineWidth(0));
		// Zeroing the static field and calling init reloads the stored size, so 23 shows that
		// SMALLER wrote the new size to preferences and not only to memory.
		Prefs.textsize = 0;
		Prefs.init();
		assertEquals(23, Prefs.textsize);
	}
}
