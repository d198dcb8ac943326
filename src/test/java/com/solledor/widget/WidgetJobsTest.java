/*
 * Places the app's three home screen widgets through Robolectric and checks what they draw and
 * what their taps start. Two shadows stand in for platform behaviour Robolectric lacks: forwarding
 * a provider update to each placed widget and handing the camera a file URI. A test creates a
 * widget, triggers an update by polling, broadcasting or tapping, then runs the update service it
 * started and reads the widget's views through getViewFor. Colours are compared through the centre
 * pixel of a bitmap, texts by walking the view tree, and the opened screen by the next started
 * activity; @After settles polls that are still running.
 */
package com.solledor.widget;

import static com.solledor.column.Screen.app;
import static com.solledor.column.Screen.last;
import static com.solledor.column.Screen.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.MainActivity;
import com.solledor.app.TweetActivity;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.column.Screen;
import com.solledor.compose.ComposeActivity;
import com.solledor.compose.PostalService;
import com.solledor.compose.QuickPostActivity;
import com.solledor.net.AccountManager;
import com.solledor.net.FacebookRestClient;
import com.solledor.stub.FacebookStub;
import com.solledor.stub.StubServer;
import com.solledor.stub.TwitterStub;
import com.solledor.stub.YfrogStub;
import com.solledor.util.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaStore;

/**
 * The two shadows below are installed for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi", shadows = {WidgetJobsTest.Manager.class, WidgetJobsTest.Media.class})
public class WidgetJobsTest {
	/** Android hands a provider's update to each of its placed widgets; Robolectric's manager drops it. */
	@Implements(AppWidgetManager.class)
	public static class Manager extends ShadowAppWidgetManager {
		@Implementation protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every widget id placed for the provider.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** A device's media store scans the camera's file and hands out its content URI; here the camera gets the file's own. */
	@Implements(MediaStore.class)
	public static class Media extends ShadowMediaStore {
		@Implementation protected static Uri scanFile(ContentResolver resolver, File file) {
			// The camera then writes straight to a file path the test can open.
			return Uri.fromFile(file);
		}
	}

	@Before public void sign_in() throws Exception {
		Screen.sign_in();
		// Each update builds new views from its RemoteViews, so widget(id) shows that update
		// alone.
		shadowOf(manager()).setAlwaysRecreateViewsDuringUpdate(true);
	}

	/** Polls that a test started (a main screen polls its empty columns) end in it, not in the next test's poll(). */
	@After public void settle() {
		Screen.settle();
	}

	@Test public void the_column_launcher_marks_unread_columns_pages_and_opens_them() throws Exception {
		int id = shadowOf(manager()).createWidget(WidgetStarter.class, R.layout.widget_starter);
		poll();
		StubServer.get(TwitterStub.class).tweet("bob", "@alice the oven is fixed");
		poll();
		// Four more columns make six, one launcher button each.
		for (int i = 0; i < 4; i++) ColumnManager.the.add(new Column(0));
		run(WidgetStarter.UpdateService.class);
		// Y marks a yellow button and G a grey one, read in the launcher's order.
		assertEquals("YYGGGG", colours(widget(id)));
		widget(id).findViewById(R.id.widget_arrow_right_overlay).performClick();
		run(WidgetStarter.UpdateService.class);
		assertEquals("YGGGGG", colours(widget(id)));
		((ViewGroup) widget(id).findViewById(R.id.widget)).getChildAt(0).findViewById(R.id.button_overlay).performClick();
		// The first button now opens the main screen on the Me tab, its name followed by the
		// unread count.
		assertEquals("Me  1", selected_tab(opened(MainActivity.class).getWindow().getDecorView()));
	}

	@Test public void the_column_browser_drills_into_a_column_and_opens_items() throws Exception {
		int id = shadowOf(manager()).createWidget(WidgetColumnBrowser.class, R.layout.widget_column_browser_1);
		poll();
		run(WidgetColumnBrowser.UpdateService.class);
		assertEquals("Home|Me|Direct Messages|", texts(widget(id)));
		widget(id).findViewById(R.id.widget_row_container_overlay).performClick();
		run(WidgetColumnBrowser.UpdateService.class);
		// Drilling into Home lists each tweet as text, author and age, then the open-column
		// button.
		assertEquals("Home|Oven is finally fixed|bob|2h|Race number pinned, ready|carol|3h|Open column|", texts(widget(id)));
		String bob = ColumnManager.the.columns().get(0).chirps.get(0).avatar_url();
		assertTrue(same_colour(ImageCache.download_synchronously(bob, false), widget(id).findViewById(R.id.widget_tweet_avatar)));
		widget(id).findViewById(R.id.widget_tweet_container_overlay).performClick();
		assertEquals("Oven is finally fixed", opened(TweetActivity.class).tweet().getText().toString());
		widget(id).findViewById(R.id.widget_column_open_button).performClick();
		assertEquals("Home", selected_tab(opened(MainActivity.class).getWindow().getDecorView()));

		// Six more columns make nine, more than one page of the browser holds.
		for (int i = 1; i <= 6; i++) {
			Column c = new Column(0);
			c.title = "Extra " + i;
			ColumnManager.the.add(c);
		}
		widget(id).findViewById(R.id.widget_column_title_container_overlay).performClick();
		run(WidgetColumnBrowser.UpdateService.class);
		// A page shows eight column titles, so the ninth, Extra 6, is reached with the down arrow.
		assertEquals("Home|Me|Direct Messages|Extra 1|Extra 2|Extra 3|Extra 4|Extra 5|", texts(widget(id)));
		widget(id).findViewById(R.id.widget_arrow_down_overlay).performClick();
		run(WidgetColumnBrowser.UpdateService.class);
		assertEquals("Extra 6|", texts(widget(id)));
		widget(id).findViewById(R.id.widget_arrow_up_overlay).performClick();
		run(WidgetColumnBrowser.UpdateService.class);
		assertEquals("Home|Me|Direct Messages|Extra 1|Extra 2|Extra 3|Extra 4|Extra 5|", texts(widget(id)));

		// every column removed: an empty list
		for (Column c : new ArrayList<Column>(ColumnManager.the.columns())) ColumnManager.the.remove(c);
		// Lets polls the removed columns started finish before the next update runs.
		Screen.settle();
		run(WidgetColumnBrowser.UpdateService.class);
		assertEquals("", texts(widget(id)));
	}

	@Test public void quick_post_from_the_widget() throws Exception {
		FacebookRestClient.sign_in("alice");
		int id = shadowOf(manager()).createWidget(WidgetQuickPost.class, R.layout.widget_quick_post);
		app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		run(WidgetQuickPost.UpdateService.class);
		assertTrue(same_colour(ImageCache.download_synchronously(AccountManager.twt.avatar, false), widget(id).findViewById(R.id.widget_avatar)));

		widget(id).findViewById(R.id.widget_text_view).performClick();
		QuickPostActivity q = opened(QuickPostActivity.class);
		// The first item found in the cash register is tapped, which makes the post go to Facebook
		// as well, as the two assertions after sending show.
		q.cashregister().find(1).iterator().next().performClick();
		q.tweet().setText("From the home screen");
		q.send_btn().performClick();
		run(PostalService.class);
		assertEquals("From the home screen", last(StubServer.get(TwitterStub.class).tweets).text);
		assertEquals("From the home screen", last(StubServer.get(FacebookStub.class).posts).message);

		widget(id).findViewById(R.id.widget_camera).performClick();
		q = opened(QuickPostActivity.class);
		Intent capture = shadowOf(q).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Writes a PNG to the path the capture intent asked for, standing in for the camera.
		try (FileOutputStream out = new FileOutputStream(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(q).receiveResult(capture, Activity.RESULT_OK, null);
		// The picture has already added its placeholder link; typing goes in front of it.
		q.tweet().getText().insert(0, "Sunset ");
		q.send_btn().performClick();
		run(PostalService.class);
		String pic = last(new ArrayList<String>(StubServer.get(YfrogStub.class).pics.keySet()));
		// The posted tweet carries the real id of the picture the yfrog stub last stored.
		assertEquals("Sunset http://yfrog.com/" + pic, last(StubServer.get(TwitterStub.class).tweets).text.trim());

		widget(id).findViewById(R.id.widget_avatar_overlay).performClick();
		assertEquals("", opened(ComposeActivity.class).tweet().getText().toString());
	}

	static AppWidgetManager manager() {
		return AppWidgetManager.getInstance(app());
	}

	static View widget(int id) {
		return shadowOf(manager()).getViewFor(id);
	}

	/** Polls every column, as the refresh menu does, until each has answered. */
	static void poll() throws Exception {
		// Column ids are collected in a set, so a column that answers twice is counted once.
		final HashSet<Integer> done = new HashSet<Integer>();
		app().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { done.add(i.getIntExtra("column_id", -1)); }
		}, new IntentFilter(Column.BROADCAST_NOTIFY_POLL_SERVICE));
		ColumnManager.the.force_refresh();
		// Done when the number of distinct column ids equals the number of columns.
		until(() -> done.size() == ColumnManager.the.columns().size());
	}

	/** Runs the service of this type that a broadcast or tap started last, as Android would, until it stops itself. */
	static void run(Class<? extends Service> type) throws Exception {
		Intent start = null;
		// Drains the whole started-service queue and keeps the last start of the given type;
		// earlier starts of any type are dropped.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(type.getName())) start = i;
		assertNotNull(start);
		ServiceController<? extends android.app.Service> s = Robolectric.buildService(type, start).create().startCommand(0, 1);
		until(() -> shadowOf(s.get()).isStoppedBySelf());
	}

	/** The screen that the last tap started. */
	static <T extends Activity> T opened(Class<T> type) {
		Intent i = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// The screen is built from the started intent, so it sees the extras the tap supplied.
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** The launcher's buttons: Y yellow, G grey. */
	static String colours(View v) {
		// The centre pixel of the yellow icon is the reference; any button whose centre differs
		// counts as grey.
		int yellow = centre(BitmapFactory.decodeResource(app().getResources(), R.drawable.wdg_icon_timeline_yellow));
		ViewGroup g = v.findViewById(R.id.widget);
		String s = "";
		for (int i = 0; i < g.getChildCount(); i++) s += centre(g.getChildAt(i).findViewById(R.id.button)) == yellow ? "Y" : "G";
		return s;
	}

	static int centre(View v) {
		return centre(((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap());
	}

	/** The picture shown in v has b's colour, give or take the shade a widget's parcel may cost. */
	static boolean same_colour(Bitmap b, View v) {
		// Compares the four bytes of the two pixels, at shifts 0, 8, 16 and 24, allowing a
		// difference of up to 2 in each; a gap of 3 in any byte fails.
		for (int s = 0; s < 32; s += 8) if (Math.abs((centre(b) >> s & 255) - (centre(v) >> s & 255)) > 2) return false;
		return true;
	}

	static int centre(Bitmap b) {
		// Integer halves: a 64 by 48 bitmap gives pixel (32, 24).
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** The widget's texts in order, each ended by |. */
	static String texts(View v) {
		// A TextView, or any subclass of it, ends the walk on that branch; views that are neither
		// a TextView nor a ViewGroup add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		String s = "";
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** The name on the main screen's selected column tab. */
	static String selected_tab(View v) {
		// The first selected ViewGroup found in depth-first order is taken as the tab, with its
		// name in its second child; null comes back when nothing is selected.
		if (v.isSelected() && v instanceof ViewGroup) return ((TextView) ((ViewGroup) v).getChildAt(1)).getText().toString();
		String s = null;
		if (v instanceof ViewGroup) for (int i = 0; s == null && i < ((ViewGroup) v).getChildCount(); i++) s = selected_tab(((ViewGroup) v).getChildAt(i));
		return s;
	}
}
