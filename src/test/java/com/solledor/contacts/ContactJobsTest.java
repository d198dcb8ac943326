/*
 * Runs the contact service, the contacts list, the contacts pad and the composer's contact picking
 * against the stub servers, then checks the contacts table, the requests made and the screens
 * shown. The service is started from the intent the app itself hands out, through an alarm or a
 * started service, and run until it stops itself. Helpers read the database sorted by name, lay
 * out list rows so they exist, flatten the pad's table into its cells, and hand a finished
 * screen's result back to the screen that opened it. Screen.sign_in in @Before gives every test
 * the same signed-in Twitter account.
 */
package com.solledor.contacts;

import static com.solledor.column.Screen.app;
import static com.solledor.column.Screen.opened;
import static com.solledor.column.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorrozo.android.app.R;
import com.solledor.app.BuzzUserActivity;
import com.solledor.app.ContactsListActivity;
import com.solledor.app.ContactsPadActivity;
import com.solledor.app.FacebookUserActivity;
import com.solledor.app.FoursquareUserActivity;
import com.solledor.app.TwitterUserActivity;
import com.solledor.column.Screen;
import com.solledor.compose.ComposeActivity;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FoursquareRestClient;
import com.solledor.stub.Request;
import com.solledor.stub.StubServer;
import com.solledor.stub.TwitterStub;
import com.solledor.util.Database;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** Contacts: the sync of every service's friends, the contacts list and pad, picking a contact. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ContactJobsTest {
	@Before public void sign_in() throws Exception {
		Screen.sign_in();
	}

	@Test public void the_daily_sync_fetches_every_services_friends_and_reports_once() throws Exception {
		FacebookRestClient.sign_in("alice");
		BuzzRestClient.sign_in("alice");
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		TwitterStub tw = StubServer.get(TwitterStub.class);
		// Marking alice protected in the stub lets the test check that the sync copies the flag to
		// the account.
		tw.users.get("alice").protected_ = true;
		// A hundred extra followees, ids 1100 to 1199, make the friend list long enough to need a
		// second page.
		for (int i = 0; i < 100; i++) {
			TwitterStub.User u = new TwitterStub.User();
			u.id = 1100 + i;
			u.screen_name = u.name = "fan" + i;
			u.description = u.location = "";
			tw.users.put(u.screen_name, u);
			tw.users.get("alice").following.add(u);
		}

		ContactService.setAlarmEnabled(true);
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// The service is built from the intent saved in the scheduled alarm, as the alarm would
		// deliver it.
		ServiceController<ContactService> c = Robolectric.buildService(ContactService.class, shadowOf(am.getNextScheduledAlarm().operation).getSavedIntent()).create();
		ContactService s = c.get();
		List<String> heard = new ArrayList<String>();
		// The proxy records each listener callback's name and forwards it to the service, which
		// must therefore implement the listener; it is set before startCommand so no callback is
		// missed.
		s.csm.listener = (ContactSyncManager.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { ContactSyncManager.Listener.class }, (p, m, a) -> { heard.add(m.getName()); return m.invoke(s, a); });
		c.startCommand(0, 1);
		// All three conditions must hold: the service has stopped, five fetch entries exist and
		// the manager is idle.
		until(() -> shadowOf(s).isStoppedBySelf() && s.csm.fetch_array.size() == 5 && s.csm.idle());
		// The short sleep and the main looper idle let callbacks posted to the main thread run
		// before the checks.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();

		// One start and one finish for all four services together, not one pair per service.
		assertEquals("[sync_started, sync_done]", heard.toString());
		List<String> cursors = new ArrayList<String>();
		for (Request r : StubServer.requests) if (r.path.endsWith("statuses/friends.json")) cursors.add(r.param("cursor"));
		// Two friend pages were asked for: the first with cursor -1 and the second with the cursor
		// the stub returned.
		assertEquals("[-1, 101]", cursors.toString());
		List<String> twitter = names(Contact.TYPE_TWITTER);
		// 103 is alice, bob and carol plus the 100 fans.
		assertEquals(103, twitter.size());
		assertTrue(twitter.containsAll(List.of("alice", "bob", "carol", "fan0", "fan99")));
		assertEquals("[Alice Archer, Bob Baker, Carol Cruz]", names(Contact.TYPE_FACEBOOK).toString());
		assertEquals("[Alice Archer, Bob Baker, Carol Cruz]", names(Contact.TYPE_BUZZ).toString());
		assertEquals("[Alice Archer, Bob Baker, Carol Cruz]", names(Contact.TYPE_FOURSQUARE).toString());
		assertTrue(AccountManager.twt.protected_);
		assertEquals(StubServer.image("fb-2001"), AccountManager.fb.avatar);
		// A successful sync leaves the fail count at zero.
		assertEquals(0, ContactSyncManager.get_fail_count());
	}

	@Test public void the_list_shows_the_contacts_and_refreshes() throws Exception {
		ActivityController<ContactsListActivity> c = Robolectric.buildActivity(ContactsListActivity.class).setup();
		ListView list = list(c.get());
		// The list is empty until the service that opening it started has run.
		assertEquals(0, list.getCount());
		run(shadowOf(app()).getNextStartedService());
		assertEquals("[alice, bob, carol]", shown(list).toString());

		// Adding dave to alice's followees in the stub shows that a refresh fetches again rather
		// than reusing the table.
		StubServer.get(TwitterStub.class).users.get("alice").following.add(StubServer.get(TwitterStub.class).users.get("dave"));
		shadowOf(c.get()).clickMenuItem(R.id.MENU_ID_REFRESH);
		run(shadowOf(app()).getNextStartedService());
		assertEquals("[alice, bob, carol, dave]", shown(list).toString());
	}

	@Test public void the_pad_keeps_contacts_and_opens_their_profiles() throws Exception {
		FacebookRestClient.sign_in("alice");
		BuzzRestClient.sign_in("alice");
		FoursquareRestClient.sign_in("alice@example.com", "secret");
		sync();
		ActivityController<ContactsPadActivity> c = Robolectric.buildActivity(ContactsPadActivity.class).setup();
		ContactsPadActivity pad = c.get();
		List<ContactView> cells = cells(pad);
		// The first four cells hold the signed-in user of Twitter, Facebook, Buzz and Foursquare
		// in that order; Twitter profiles are opened by screen_name, the others by uid.
		Class<?>[] screens = { TwitterUserActivity.class, FacebookUserActivity.class, BuzzUserActivity.class, FoursquareUserActivity.class };
		String[] ids = { "alice", "2001", "3001", "4001" };
		for (int i = 0; i < 4; i++) {
			cells.get(i).performClick();
			Intent profile = shadowOf(pad).getNextStartedActivity();
			assertEquals(screens[i].getName(), profile.getComponent().getClassName());
			assertEquals(ids[i], profile.getStringExtra(i == 0 ? "screen_name" : "uid"));
		}

		// Cell 5 is empty, so a tap opens the picker instead of a profile.
		cells.get(5).performClick();
		ContactsListActivity picker = opened(pad, ContactsListActivity.class);
		pick(list(picker), "carol");
		back(picker, pad);
		assertEquals("carol", cells.get(5).tv.getText().toString());

		cells.get(0).performLongClick();
		android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the long-press menu is Clear; clicking it empties cell 0.
		assertEquals("Clear", shadowOf(menu).getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		assertNull(cells.get(0).contact);

		// Destroying and rebuilding the pad shows which cells were stored: cell 0 stays cleared,
		// cell 5 keeps carol, and the pad has twelve cells in all.
		c.pause().stop().destroy();
		cells = cells(Robolectric.buildActivity(ContactsPadActivity.class).setup().get());
		assertEquals("[, Alice Archer, Alice Archer, Alice Archer, , carol, , , , , , ]", text(cells).toString());
	}

	@Test public void a_contact_picked_for_the_composer() throws Exception {
		FacebookRestClient.sign_in("alice");
		sync();
		ComposeActivity compose = Robolectric.buildActivity(ComposeActivity.class).setup().get();
		compose.add_contact().performClick();
		ContactsPadActivity pad = opened(compose, ContactsPadActivity.class);
		// When opened from the composer the pad marks its second cell faded.
		assertTrue(cells(pad).get(1).fade_out);
		pad.all_friends().performClick();
		ContactsListActivity picker = opened(pad, ContactsListActivity.class);
		assertEquals("[alice, bob, carol]", shown(list(picker)).toString());
		pick(list(picker), "bob");
		back(picker, pad);
		back(pad, compose);
		// Picking bob puts "@bob " into the composer's text.
		assertEquals("@bob ", compose.tweet().getText().toString());
	}

	@Test public void a_failed_sync_is_retried_a_minute_later_three_times_at_most() throws Exception {
		// Without tokens every Twitter call fails, so every sync run counts as a failure.
		StubServer.get(TwitterStub.class).tokens.clear();
		ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// the alarms that the sign-in armed go first: only the retries are looked at
		while (am.getNextScheduledAlarm() != null);
		ContactService.force_refresh(app());
		Intent start = shadowOf(app()).getNextStartedService();
		int runs = 0;
		// Each run is followed by at most one retry alarm whose saved intent becomes the next
		// start; the loop ends when no alarm was set.
		while (start != null) {
			long before = System.currentTimeMillis();
			run(start);
			runs++;
			assertEquals(runs, ContactSyncManager.get_fail_count());
			ShadowAlarmManager.ScheduledAlarm retry = am.getNextScheduledAlarm();
			start = retry == null ? null : shadowOf(retry.operation).getSavedIntent();
			if (retry != null) {
				// The retry falls 60 seconds after the run: at least 60000 ms after the time taken
				// before it and under 60000 ms after the time after it.
				assertTrue(retry.triggerAtTime >= before + 60000 && retry.triggerAtTime < System.currentTimeMillis() + 60000);
				assertEquals(ContactService.ACTION_FORCE_REFRESH, start.getAction());
			}
		}
		// Three runs in all: the first and two retries, after which no further alarm is set.
		assertEquals(3, runs);
	}

	/** Runs the contact service for this start until it stops itself. */
	static void run(Intent start) throws Exception {
		// Fails at once if the intent is for any service other than the contact service.
		assertEquals(ContactService.class.getName(), start.getComponent().getClassName());
		ContactService s = Robolectric.buildService(ContactService.class, start).create().startCommand(0, 1).get();
		until(() -> shadowOf(s).isStoppedBySelf());
	}

	static void sync() throws Exception {
		// force_refresh starts the service; run takes that start from the started-service queue.
		ContactService.force_refresh(app());
		run(shadowOf(app()).getNextStartedService());
	}

	/** The names in the contacts table of that type, in order. */
	static List<String> names(int type) {
		SQLiteDatabase db = Database.readable_db();
		// Rows are ordered by display_name, so the expected lists are alphabetical.
		Cursor c = db.query("contacts", new String[] { "display_name" }, "type = ?", new String[] { String.valueOf(type) }, null, null, "display_name");
		List<String> names = new ArrayList<String>();
		while (c.moveToNext()) names.add(c.getString(0));
		c.close();
		db.close();
		return names;
	}

	static ListView list(Activity a) {
		// Both list screens show their ListView as the first child of the content view.
		return (ListView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The names on the rows of the list. */
	static List<String> shown(ListView list) {
		// A ListView only creates row views when laid out, so it is measured and placed at 1080 by
		// 1920 first; rows that do not fit that height are not counted.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		List<ContactView> rows = new ArrayList<ContactView>();
		for (int i = 0; i < list.getChildCount(); i++) rows.add((ContactView) list.getChildAt(i));
		return text(rows);
	}

	/** Taps the row of that name. */
	static void pick(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++)
			if (((Cursor) list.getItemAtPosition(i)).getString(1).equals(name)) list.performItemClick(null, i, list.getItemIdAtPosition(i));
	}

	static List<ContactView> cells(ContactsPadActivity pad) {
		List<ContactView> cells = new ArrayList<ContactView>();
		ViewGroup table = pad.table_layout();
		// Row by row, left to right, so cell i is the ith cell as read across the pad.
		for (int r = 0; r < table.getChildCount(); r++)
			for (int i = 0; i < ((ViewGroup) table.getChildAt(r)).getChildCount(); i++) cells.add((ContactView) ((ViewGroup) table.getChildAt(r)).getChildAt(i));
		return cells;
	}

	static List<String> text(List<ContactView> views) {
		List<String> names = new ArrayList<String>();
		for (ContactView v : views) names.add(v.tv.getText().toString());
		return names;
	}

	/** Hands the result of the finished screen done back to from. */
	static void back(Activity done, Activity from) {
		assertTrue(done.isFinishing());
		// The request intent, result code and result data of the finished screen are delivered to
		// from's onActivityResult.
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}
}
