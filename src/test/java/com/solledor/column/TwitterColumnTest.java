/*
 * Checks the Twitter account and columns at the model level, without a screen: accounts surviving
 * a reload and serialization, the home timeline's paging parameters, each column type's items, and
 * a refused token. Each test signs in through Screen, builds or fetches Column objects and polls
 * them with update plus Screen.settle. The requests the StubServer recorded are then read back to
 * see which paging parameters were sent.
 */
package com.solledor.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.net.TwitterRestClient;
import com.solledor.stub.Request;
import com.solledor.stub.StubServer;
import com.solledor.stub.TwitterStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Twitter columns polled through ColumnManager and Column against the Twitter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TwitterColumnTest {

	@Before
	public void sign_in() throws Exception {
		Screen.sign_in();
	}

	static void poll(Column c) {
		// update only starts the fetch; settle runs the looper until c is no longer polling, so
		// its chirps can be read right after.
		c.update();
		Screen.settle(c);
	}

	static List<Long> ids(Column c) {
		List<Long> ids = new ArrayList<Long>();
		for (Chirp ch : c.chirps) ids.add(ch.id);
		return ids;
	}

	/**
	 * Scans every recorded request and keeps the final match, so the result is the most recent
	 * call to that exact path, or null when none was made.
	 */
	static Request last(String path) {
		Request found = null;
		for (Request r : StubServer.requests)
			if (r.path.equals(path)) found = r;
		return found;
	}

	@Test
	public void signed_in_account_is_kept_across_a_restart() throws Exception {
		AccountManager.Account before = AccountManager.twt;
		// Re-running both init calls reloads the account and columns from storage as a restart
		// would, and the same id, name, uid and avatar must come back.
		AccountManager.init();
		ColumnManager.init();
		AccountManager.Account ac = AccountManager.twt;
		assertEquals(before.id, ac.id);
		assertEquals("alice", ac.screen_name);
		assertEquals(1001, ac.uid());
		assertEquals(StubServer.image("twitter-alice"), ac.avatar);
		// the kept token still opens the home timeline
		Column home = ColumnManager.the.home_column();
		poll(home);
		assertEquals(20, home.chirps.size());
	}

	@Test
	public void account_copies_resolve_to_the_kept_account_and_ids_are_not_reused() throws Exception {
		AccountManager.Account alice = AccountManager.twt;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(alice);
		// Reading the serialized account back yields the very same instance, so a copy resolves to
		// the kept account instead of becoming a second one.
		Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertSame(alice, copy);
		assertTrue(AccountManager.all_composable_accounts().contains(copy));
		// signing in again keeps the same account; another user gets a new id
		assertSame(alice, TwitterRestClient.sign_in("alice", "secret"));
		AccountManager.Account bob = TwitterRestClient.sign_in("bob", "secret");
		// A second user gets a larger id than the first, while twt still points at the first
		// account.
		assertTrue(bob.id > alice.id);
		assertSame(alice, AccountManager.twt);
		assertEquals(2, AccountManager.twitter_count());
	}

	@Test
	public void home_column_fetches_newest_first_loads_older_and_polls_newer() throws Exception {
		Column home = ColumnManager.the.home_column();
		assertSame(AccountManager.twt, home.account);
		poll(home);
		assertEquals(20, home.chirps.size());
		assertEquals(126L, (long) ids(home).get(0));
		assertEquals("Oven is finally fixed", home.chirps.get(0).text);
		assertTrue(home.chirps.get(0).time > home.chirps.get(19).time);

		// After the 20 newest-first items, fetching older sends max_id 105 and appends five items
		// at positions 20 to 24.
		home.fetch_older_chirps();
		Screen.settle();
		assertEquals("105", last("/1/statuses/home_timeline.json").param("max_id"));
		assertEquals(List.of(105L, 104L, 103L, 101L, 100L), ids(home).subList(20, 25));

		long id = StubServer.get(TwitterStub.class).tweet("bob", "Fresh bread is out");
		// A poll after one new tweet sends since_id 125 and adds exactly that tweet at the top,
		// giving 20 + 5 + 1 = 26 items.
		poll(home);
		assertEquals("125", last("/1/statuses/home_timeline.json").param("since_id"));
		assertEquals(26, home.chirps.size());
		assertEquals(id, home.chirps.get(0).id);
	}

	Column column(int type, String query, String query2) {
		Column c = new Column(type);
		c.account = AccountManager.twt;
		c.query = query;
		c.query2 = query2;
		// Registers the column with ColumnManager before polling, so settle also finds it through
		// ColumnManager's list.
		ColumnManager.the.add(c);
		poll(c);
		return c;
	}

	@Test
	public void twitter_columns_show_what_the_stand_in_holds() throws Exception {
		assertEquals(List.of(119L, 116L, 103L), ids(column(Column.MENTIONS, null, null)));
		Column dms = column(Column.DIRECT_MESSAGES, null, null);
		assertEquals(List.of(502L, 501L, 500L), ids(dms));
		assertEquals("Yes, at eight", dms.chirps.get(1).text);
		assertEquals(List.of(107L, 105L), ids(column(Column.FAVORITES, "alice", null)));
		assertEquals(List.of(126L, 124L, 122L, 120L, 117L, 115L, 113L, 111L, 109L, 107L, 103L, 100L), ids(column(Column.USER_TIMELINE, "bob", null)));
		// A list column takes both queries, here "1001" and "7".
		Column list = column(Column.LIST, "1001", "7");
		assertEquals(14, list.chirps.size());
		assertEquals(119L, (long) ids(list).get(4));
		assertEquals(List.of(107L, 105L), ids(column(Column.SEARCH, "robolectric", null)));
	}

	@Test
	public void refused_token_reaches_the_column_as_a_fail_whale_and_keeps_its_items() throws Exception {
		Column home = ColumnManager.the.home_column();
		poll(home);
		// Clearing the StubServer's tokens makes the next poll fail; the column keeps its 20
		// items, and the failure is logged under tag SolleDor as a FailWhale with code 401.
		StubServer.get(TwitterStub.class).tokens.clear();
		ShadowLog.clear();
		poll(home);
		assertEquals(20, home.chirps.size());
		FailWhale whale = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SolleDor"))
			if (item.throwable instanceof FailWhale) whale = (FailWhale) item.throwable;
		assertNotNull(whale);
		assertEquals(401, whale.fail);
		assertEquals("Could not authenticate you.", TwitterRestClient.get_error_msg(whale));
	}
}
