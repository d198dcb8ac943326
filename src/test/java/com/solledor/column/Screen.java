package com.solledor.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solledor.app.MainActivity;
import com.solledor.net.TwitterRestClient;
import com.solledor.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the tests share: the stand-in with alice signed in, waiting for polls, reading the screen. */
public final class Screen {
	public static void sign_in() throws Exception {
		StubServer.start();
		TwitterRestClient.sign_in("alice", "secret");
	}

	static ActivityController<MainActivity> main() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return c;
	}

	static ColumnGallery gallery() {
		return ColumnManager.the.gallery.get();
	}

	/** Runs the main looper until the columns (ColumnManager's and these) have stopped fetching. */
	public static void settle(Column... more) {
		ArrayList<Column> cols = new ArrayList<Column>(ColumnManager.the.columns());
		cols.addAll(Arrays.asList(more));
		// Gives up after 20 s (20_000_000_000 ns) and returns quietly, unlike until, which
		// asserts.
		long until = System.nanoTime() + 20_000_000_000L;
		boolean busy = true;
		while (busy && System.nanoTime() < until) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			// One column still polling or fetching older items keeps the loop running.
			for (Column c : cols) busy |= c.polling || c.fetching_older_chirps;
			// The sleep gives background fetch threads time to post their results to the main
			// looper.
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// A final idle runs whatever was posted after the last flag cleared.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The header's column names, the shown one in [brackets]. */
	static String tabs(ColumnGallery g) {
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < g.tabs.getChildCount(); i++) {
			ViewGroup tab = (ViewGroup) g.tabs.getChildAt(i);
			// Child 1 of each tab is the TextView that holds the column's name.
			String name = ((TextView) tab.getChildAt(1)).getText().toString();
			names.add(tab.isSelected() ? "[" + name + "]" : name);
		}
		return names.toString();
	}

	static TimelineView view(ColumnGallery g, Column c) {
		// Null when no view in the gallery shows this column.
		for (TimelineView v : g.views) if (v.column == c) return v;
		return null;
	}

	/** The text drawn for the items on screen in this column. */
	static ArrayList<String> shown(TimelineView v) {
		ArrayList<String> texts = new ArrayList<String>();
		// first is inclusive and last exclusive.
		for (int i = v.column.first; i < v.column.last; i++) texts.add(v.column.chirps.get(i).layout.getText().toString());
		return texts;
	}

	/** A slow drag (no fling) from (x0,y0) to (x1,y1), or a tap when they are the same point. */
	static void drag(View v, int x0, int y0, int x1, int y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// One MOVE per 10 px. For a 600 px drag that gives 60 moves, 500 ms apart, which is slow
		// enough that no fling starts. A tap gives 0 steps, so the loop never divides by zero.
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10;
		for (int i = 1; i <= steps; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps, 0));
		// UP comes 500 ms after the last MOVE, or 500 ms after DOWN for a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 500 + 500, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** The first view of that class under root. */
	public static <T extends View> T find(View root, Class<T> cls) {
		// Depth first. The root is checked before its children, and the first match in child order
		// wins.
		if (cls.isInstance(root)) return cls.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done holds (at most 20 s). */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
		// Fails the test if done still does not hold after 20 s.
		assertTrue(done.getAsBoolean());
	}

	public static <T> T last(List<T> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}

	/** The screen that from started, built. */
	public static <T extends Activity> T opened(Activity from, Class<T> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// Fails unless the started screen is of the expected class before the test builds it.
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
