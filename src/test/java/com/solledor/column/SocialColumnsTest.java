/*
 * Signs in to Twitter, Facebook, Buzz and Foursquare before each test. It then checks which items
 * the default columns and new preview columns collect from the StubServer, and how Facebook token
 * and permission problems surface as notifications. Columns are driven directly: update starts a
 * fetch, and Screen.settle runs the looper until that column stops polling, so item lists are read
 * only after the fetch has landed.
 */
package com.solledor.column;

import static com.solledor.column.Screen.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solledor.graph.User;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FoursquareRestClient;
import com.solledor.stub.FacebookStub;
import com.solledor.stub.StubServer;
import com.solledor.widget.CashRegister;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Facebook, Buzz and Foursquare accounts in the columns, with alice signed in to each. */
@RunWith(RobolectricTestRunner.class)
public class SocialColumnsTest {
	@Before public void sign_in() throws Exception {
		// Screen.sign_in starts the StubServer and the Twitter account; the three following
		// sign-ins add the remaining accounts.
		Screen.sign_in();
		FacebookRestClient.sign_in("alice");
		BuzzRestClient.sign_in("alice");
		FoursquareRestClient.sign_in("alice@example.com", "secret");
	}

	/** "user: text" of each chirp after one update. */
	static List<String> update(Column c) {
		c.update();
		// Passing c makes settle wait on this column even when it is not one of ColumnManager's
		// columns.
		Screen.settle(c);
		ArrayList<String> texts = new ArrayList<String>();
		// Items with no user give strings starting with ": ", as the Me column's like notices
		// show.
		for (Chirp chirp : c.chirps) texts.add(chirp.user + ": " + chirp.text);
		return texts;
	}

	static List<String> preview(Intent i) {
		// Building the activity from the intent sets up its preview column, which is then fetched
		// once like any other column.
		NewColumnActivity preview = Robolectric.buildActivity(NewColumnActivity.class, i).setup().get();
		return update(preview.column);
	}

	@Test public void home_mixes_in_facebook_buzz_and_foursquare_as_its_settings_say() throws Exception {
		Column home = ColumnManager.the.columns().get(0);
		EditColumnActivity edit = Robolectric.buildActivity(EditColumnActivity.class, EditColumnActivity.intent(RuntimeEnvironment.getApplication(), home)).setup().get();
		// Clicking every card of types 1 to 3 in the home column's edit screen toggles those
		// sources; this first pass turns them off, so the next update holds only Twitter items.
		for (int type = 1; type <= 3; type++)
			for (CashRegister.Card card : edit.cash_register.find(type)) card.performClick();
		List<String> off = update(home);
		assertTrue(off.contains("bob: Oven is finally fixed"));
		assertFalse(off.contains("Bob Baker: Fresh bread on the table"));
		assertFalse(off.contains("Bob Baker: Buzzing about sourdough"));
		assertFalse(off.contains("Carol Cruz: checkin"));

		// A second click on the same cards turns the sources back on; the next update then
		// includes Facebook, Buzz and Foursquare items, while the two asserted exclusions stay
		// out.
		for (int type = 1; type <= 3; type++)
			for (CashRegister.Card card : edit.cash_register.find(type)) card.performClick();
		List<String> on = update(home);
		assertTrue(on.contains("Bob Baker: Fresh bread on the table"));
		assertTrue(on.contains("Carol Cruz: Happy birthday, Alice!"));
		assertFalse(on.contains("Dave Dias: Only my friends see this"));
		assertTrue(on.contains("Bob Baker: Buzzing about sourdough"));
		assertTrue(on.contains("Carol Cruz: checkin"));
		assertTrue(on.contains("Bob Baker: checkin"));
		assertFalse(on.contains("Dave Dias: checkin"));
	}

	@Test public void me_holds_facebook_notifications_and_the_latest_buzz_comments_and_likes() throws Exception {
		List<String> me = update(ColumnManager.the.columns().get(1));
		assertTrue(me.contains("Carol Cruz commented on your post.: Bring sunscreen"));
		assertTrue(me.contains("Carol Cruz wrote on your Wall.: Happy birthday, Alice!"));
		assertTrue(me.contains(": Bob Baker likes your post."));
		assertTrue(me.contains("Carol Cruz: Welcome to Buzz"));
		assertTrue(me.contains(": Bob Baker liked your post"));
	}

	@Test public void facebook_buzz_and_foursquare_columns_show_their_feeds() throws Exception {
		List<String> news = preview(NewColumnActivity.facebook());
		assertEquals("Alice Archer: Off to the coast", news.get(0));
		assertTrue(news.contains("Bob Baker: Fresh bread on the table"));
		User bob = new User();
		bob.id = 2002;
		bob.name = "Bob Baker";
		// A feed column for one user, built from a User with only id and name set, holds just that
		// user's single post.
		assertEquals("[Bob Baker: Fresh bread on the table]", preview(NewColumnActivity.facebook_feed(bob)).toString());
		assertEquals("[Carol Cruz: Trail run photos soon, Alice Archer: My first buzz, Bob Baker: Buzzing about sourdough]",
				preview(NewColumnActivity.buzz()).toString());
		assertEquals("[Carol Cruz: checkin, Bob Baker: checkin]", preview(NewColumnActivity.foursquare()).toString());
	}

	@Test public void an_expired_facebook_token_reaches_token_expired() throws Exception {
		// With the tokens expired, the Facebook preview stays empty and exactly one notification
		// asks for a new sign-in.
		StubServer.get(FacebookStub.class).expire_tokens();
		assertEquals("[]", preview(NewColumnActivity.facebook()).toString());
		assertEquals(1, notifications().size());
		assertEquals("Facebook session expired.", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("Tap to sign in again.", shadowOf(notifications().get(0)).getContentText());
	}

	@Test public void missing_facebook_permissions_reach_token_refresh_once() throws Exception {
		Column home = ColumnManager.the.columns().get(0);
		// Two updates of home issue only one /me/permissions request and raise one notification,
		// so the permissions check runs once rather than on every fetch.
		update(home);
		update(home);
		assertEquals(1, StubServer.requests.stream().filter(r -> r.path.equals("/me/permissions")).count());
		assertEquals(1, notifications().size());
		assertEquals("Facebook Places now supported.", shadowOf(notifications().get(0)).getContentTitle());
		assertEquals("Tap to enable.", shadowOf(notifications().get(0)).getContentText());
	}
}
