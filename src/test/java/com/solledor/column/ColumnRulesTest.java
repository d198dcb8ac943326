/*
 * Robolectric tests of how a Column orders, saves, trims and notifies its chirps, run against the
 * Twitter stub held by StubServer. Most tests sign in with Screen.sign_in and use
 * ColumnManager.the.columns(), whose first column is the home timeline. The helper fills that
 * column with the newest home status followed by a gap, and the tests check max_id, a
 * save-and-load round trip and tweet removal on that shape. The other tests build a search or
 * favourites column through ItemScreensTest.preview, change stub state, fetch again and settle the
 * column before asserting.
 */
package com.solledor.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;

import com.solledor.net.TwitterRestClient;
import com.solledor.stub.StubServer;
import com.solledor.stub.TwitterStub;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnRulesTest {
	/** Twitter's newest status in Home followed by an older item of another kind. */
	private static Column home_with_a_status_and_a_gap() throws Exception {
		Screen.sign_in();
		Column home = ColumnManager.the.columns().get(0);
		// Appends the first item of the stub's home timeline, so index 0 is a status and the gap
		// added next sits below it.
		home.chirps.add(Chirp.list(new TwitterRestClient().statuses_home_timeline()).get(0));
		home.chirps.add(new Chirp(new Chirp.Gap(1, new Date(0))));
		return home;
	}

	@Test public void older_items_are_asked_below_a_status_at_the_top() throws Exception {
		Column home = home_with_a_status_and_a_gap();
		// The gap below is skipped: max_id comes from the status at index 0.
		assertEquals(home.chirps.get(0).id, home.max_id());
	}

	@Test public void after_a_restart_home_ends_at_its_last_status() throws Exception {
		Column home = home_with_a_status_and_a_gap();
		home.persistence.save();
		Column loaded = new ColumnPreferences().load().get(0);
		// Only one item survives the save and reload, and it is the status, so the trailing gap is
		// not restored.
		assertEquals(1, loaded.size());
		assertEquals(home.chirps.get(0).id, loaded.chirps.get(0).id);
	}

	@Test public void removing_a_tweet_from_a_column_never_shown() throws Exception {
		Column home = home_with_a_status_and_a_gap();
		ColumnManager.the.remove_tweet(home.chirps.get(0).id);
		// Removing the status by id leaves just the gap in the column.
		assertEquals(1, home.chirps.size());
	}

	@Test public void a_search_first_empty_posts_no_zero_unread_note_when_its_first_item_comes() throws Exception {
		Screen.sign_in();
		Column search = ItemScreensTest.preview(NewColumnActivity.search("zebra")).column;
		new ColumnPreferences().set_boolean(search, ColumnPreferences.NOTIFICATIONS_ENABLED, true);
		// A matching tweet is posted only after the search preview has loaded empty, so the update
		// brings its first item.
		StubServer.get(TwitterStub.class).tweet("bob", "A zebra at the zoo");
		search.update();
		Screen.settle(search);
		assertEquals(1, search.chirps.size());
		// The first item of a column that began empty must not raise a notification.
		assertTrue(Screen.notifications().isEmpty());
	}

	@Test public void older_favourites_start_just_below_the_oldest_held() throws Exception {
		Screen.sign_in();
		Set<Long> faved = StubServer.get(TwitterStub.class).users.get("alice").favorites;
		// 105 is absent from the set while the column first loads, then added back, so only the
		// fetch of older items can bring it in.
		faved.remove(105L);
		Column faves = ItemScreensTest.preview(NewColumnActivity.faves_of(new TwitterRestClient().statuses_show(106).user)).column;
		faved.addAll(List.of(105L, 106L));
		faves.fetch_older_chirps();
		Screen.settle(faves);
		// The older fetch continues below 106, the oldest item held, and appends 105.
		assertEquals("[107, 106, 105]", faves.chirps.stream().map(c -> c.id).toList().toString());
	}

	@Test public void the_default_sound_is_called_default() throws Exception {
		Screen.sign_in();
		Column me = ColumnManager.the.columns().get(1);
		EditColumnActivity edit = Robolectric.buildActivity(EditColumnActivity.class, EditColumnActivity.intent(RuntimeEnvironment.getApplication(), me)).setup().get();
		edit.sound_choice().performClick();
		// Returns the system default notification URI as if the ringtone picker had chosen it.
		Intent picked = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, picked);
		assertEquals("Default", edit.sound_name().getText().toString());
	}
}
