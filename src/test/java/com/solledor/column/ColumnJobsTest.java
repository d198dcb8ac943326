/*
 * Robolectric tests of column workflows through the app's screens: adding a search column through
 * the add and preview screens, previewing a tag link, editing and removing columns from the
 * notifications screen, and background polling that notifies, opens the column and pings tracking.
 * Each test starts with Screen.sign_in, and the stub server supplies the tweets. Screens are
 * chained by taking the intent each activity started from its shadow and building the next
 * activity from it.
 */
package com.solledor.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.AddColumnActivity;
import com.solledor.app.MainActivity;
import com.solledor.stub.StubServer;
import com.solledor.stub.TrackingStub;
import com.solledor.stub.TwitterStub;
import com.solledor.widget.ToolBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The fixed 360×640 dp hdpi screen keeps layout sizes and scroll positions the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ColumnJobsTest {
	@Test public void adding_a_search_column() throws Exception {
		Screen.sign_in();
		ActivityController<MainActivity> c = Screen.main();
		// The toolbar's first child is expected to start AddColumnActivity, read on the next line.
		Screen.find(c.get().getWindow().getDecorView(), ToolBar.class).getChildAt(0).performClick();
		AddColumnActivity add = Robolectric.buildActivity(AddColumnActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();

		EditText box = Screen.find(add.getWindow().getDecorView(), EditText.class);
		box.setText("robolectric");
		// Pressing Enter in the box is what starts the preview activity.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		NewColumnActivity preview = Robolectric.buildActivity(NewColumnActivity.class, shadowOf(add).getNextStartedActivity()).setup().get();
		Screen.settle(preview.column);
		assertEquals("[[robolectric]]", Screen.tabs(preview.gallery));
		// Reads the text the preview's column view shows, not just the column's data.
		assertTrue(Screen.shown(Screen.view(preview.gallery, preview.column)).get(0).contains("Robolectric runs on the JVM"));

		Screen.find(preview.getWindow().getDecorView(), Button.class).performClick();
		// newIntent hands the preview's intent to the existing MainActivity rather than building a
		// new one, so the new column joins the three default tabs.
		c.newIntent(shadowOf(preview).getNextStartedActivity());
		assertEquals("[Home, Me, Direct Messages, [robolectric]]", Screen.tabs(Screen.gallery()));
	}

	@Test public void a_tag_link_previews_a_search_for_the_tag() throws Exception {
		Screen.sign_in();
		StubServer.get(TwitterStub.class).tweet("carol", "Fast tests with #robolectric");
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("solledor://tag/robolectric"));
		Application app = RuntimeEnvironment.getApplication();
		// Checks that the manifest routes the tag link to NewColumnActivity before building it.
		assertEquals(NewColumnActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		NewColumnActivity preview = Robolectric.buildActivity(NewColumnActivity.class, link).setup().get();
		Screen.settle(preview.column);
		assertEquals("[[#robolectric]]", Screen.tabs(preview.gallery));
		// The tweet posted just before is the first chirp of the tag search.
		assertEquals("Fast tests with #robolectric", preview.column.chirps.get(0).text);
	}

	@Test public void editing_and_removing_columns_from_the_notifications_screen() throws Exception {
		Screen.sign_in();
		ActivityController<MainActivity> c = Screen.main();
		shadowOf(c.get()).clickMenuItem(R.id.MENU_ID_NOTIFICATIONS);
		ActivityController<NotificationsActivity> n = Robolectric.buildActivity(NotificationsActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup();
		LinearLayout rows = n.get().columns();
		assertEquals("Every 15 minutes \u00b7 Silent", settings(rows, 0));
		assertEquals("Every 15 minutes \u00b7 Notify \u00b7 Light", settings(rows, 1));

		// Me: every hour, and vibrate
		rows.getChildAt(1).performClick();
		EditColumnActivity edit = Robolectric.buildActivity(EditColumnActivity.class, shadowOf(n.get()).getNextStartedActivity()).setup().get();
		// The test expects progress 6 to read as 60 minutes.
		edit.seekbar().setProgress(6);
		edit.vibrate().performClick();
		assertEquals("Update every 60 minutes", edit.update_text().getText().toString());
		// The row summaries are checked again only after a pause and resume of the notifications
		// screen.
		n.pause().resume();
		assertEquals("Every 60 minutes \u00b7 Notify \u00b7 Light \u00b7 Vibrate", settings(rows, 1));

		// Direct Messages: removed
		Column dms = ColumnManager.the.columns().get(2);
		rows.getChildAt(2).performClick();
		edit = Robolectric.buildActivity(EditColumnActivity.class, shadowOf(n.get()).getNextStartedActivity()).setup().get();
		edit.remove().performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screen.settle();
		assertEquals("[[Home], Me]", Screen.tabs(Screen.gallery()));
		// findFirst().get() throws if no column-removed broadcast was sent.
		Intent removed = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
			.filter(i -> ColumnManager.BROADCAST_COLUMN_REMOVED.equals(i.getAction())).findFirst().get();
		assertEquals(dms.id, removed.getIntExtra("column_id", -1));
		n.pause().resume();
		assertEquals(2, rows.getChildCount());
	}

	@Test public void background_polling_notifies_and_opens_the_column() throws Exception {
		Screen.sign_in();
		PollService.setAlarmEnabled(true);
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();
		ServiceController<PollService> poll = Robolectric.buildService(PollService.class, alarm).create();

		// the first poll fills the columns, the next one finds bob's mention
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		poll.startCommand(0, 1);
		Screen.settle();
		StubServer.get(TwitterStub.class).tweet("bob", "@alice the oven works");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		poll.startCommand(0, 2);
		Screen.settle();

		Column me = ColumnManager.the.columns().get(1);
		assertEquals("@alice the oven works", me.chirps.get(0).text);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The test expects the notification under id 1066 plus the column's id.
		Notification note = shadowOf(nm).getNotification(1066 + me.id);
		assertNotNull(note);
		assertEquals("New Updates About Me", shadowOf(note).getContentTitle());
		assertEquals("1 unread update", shadowOf(note).getContentText());
		// The lights flag matches the Light setting shown for this column.
		assertTrue((note.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

		Robolectric.buildActivity(MainActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup();
		Screen.settle();
		assertEquals("[Home  1, [Me  1], Direct Messages]", Screen.tabs(Screen.gallery()));
		// Opening from the notification scrolls the gallery so the Me column's left edge is at the
		// scroll position.
		assertEquals(Screen.view(Screen.gallery(), me).getLeft(), Screen.gallery().getScrollX());

		// the wakeup alarm pings tracking
		Robolectric.buildService(WakeupAlarm.class).create().startCommand(0, 1);
		TrackingStub tracking = StubServer.get(TrackingStub.class);
		// Polls up to 500 × 10 ms, 5 s, since the ping arrives off the test thread.
		for (int i = 0; i < 500 && !pinged(tracking); i++) Thread.sleep(10);
		assertTrue(pinged(tracking));
	}

	private static boolean pinged(TrackingStub tracking) {
		// Reads the calls list under its own lock, while requests may still be recorded.
		synchronized (tracking.calls) {
			return tracking.calls.stream().anyMatch(c -> c.event.equals("ping"));
		}
	}

	private static String settings(LinearLayout rows, int i) {
		// Assumes each row is a LinearLayout whose second child is the TextView with the summary.
		return ((TextView) ((LinearLayout) rows.getChildAt(i)).getChildAt(1)).getText().toString();
	}
}
