/*
 * Pages the columns as side-by-side TimelineViews inside one scrolled ViewGroup and keeps a row of
 * header tabs in step with them. The page index is the key throughout: views entry i, tabs child i
 * and scroll offset i times the width all name the same column, and current is the page shown or
 * being snapped to. A drag that onInterceptTouchEvent takes from the column ends in scroll_to,
 * which animates to a page with a Scroller that computeScroll steps each frame. One static
 * AvatarThread and cache serve every gallery.
 */
package com.solledor.column;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solledor.app.App;
import com.solledor.util.ImageCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The columns side by side, one TimelineView a page as wide as the gallery; a sideways drag moves
 * to the next or previous column. The header names every column, marks the one shown and the
 * unread count, and spins while a column refreshes; tapping a name goes to that column, tapping the
 * shown one scrolls it to the top.
 */
public class ColumnGallery extends ViewGroup {
	/**
	 * Keyed by the hash passed to AvatarThread.add; synchronized because the map is shared with
	 * the avatar thread.
	 */
	public static final Map<Integer,Bitmap> avatar_cache = Collections.synchronizedMap(new HashMap<Integer,Bitmap>());
	/**
	 * The static block starts this single thread once, when the class is first loaded.
	 */
	public static final AvatarThread thread = new AvatarThread();
	static { thread.start(); }

	/**
	 * Weak keys let a gallery be collected once its screen drops it; the set is used only to
	 * redraw the galleries still alive.
	 */
	private static final Map<ColumnGallery,Boolean> galleries = Collections.synchronizedMap(new WeakHashMap<ColumnGallery,Boolean>());

	final ArrayList<TimelineView> views = new ArrayList<TimelineView>();
	LinearLayout tabs;
	private int current, downx, downy;
	private boolean dragging;
	private final int slop;
	private final android.widget.Scroller snap;

	private final TimelineView.OnScrollListener listener = new TimelineView.OnScrollListener() {
		public void onScrollStateChanged(Column column, boolean touch_scroll) {
			// A position is saved only when the change did not come from a touch scroll and the
			// persistence asks for it; the tab is refreshed either way.
			if (!touch_scroll && column.persistence != null && column.persistence.should_save_position())
				column.persistence.save_position();
			update_tab(column);
		}
		public void onScroll(Date old_chirp_date) {}
	};

	public ColumnGallery(Context ctx) {
		super(ctx);
		slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
		snap = new android.widget.Scroller(ctx);
		galleries.put(this, true);
	}

	public View getHeader(Context ctx) {
		// Makes tabs for the columns already added; addColumn adds the rest once tabs exists.
		tabs = new LinearLayout(ctx);
		for (TimelineView v : views) add_tab(v.column);
		HorizontalScrollView header = new HorizontalScrollView(ctx);
		header.setHorizontalScrollBarEnabled(false);
		header.setBackgroundColor(0xFF202020);
		header.addView(tabs);
		return header;
	}

	public void addColumn(Column column) {
		column.gallery = new WeakReference<ColumnGallery>(this);
		views.add(new TimelineView(getContext(), column, listener));
		addView(views.get(views.size() - 1));
		if (tabs != null) add_tab(column);
		if (column.chirps.isEmpty()) column.update();
	}

	void remove_column(Column column) {
		int i = index(column.id);
		if (i < 0) return;
		removeView(views.remove(i));
		if (tabs != null) tabs.removeViewAt(i);
		// Keeps the same column shown. With current 3, removing index 1 gives page 2; with current
		// 2 of three, removing 2 gives min(2, 1) = 1. With no views left the result is -1, and
		// scroll_to does nothing.
		scroll_to(Math.min(i < current ? current - 1 : current, views.size() - 1));
	}

	void scroll_by_zero(int column_id) {
		TimelineView v = view(column_id);
		if (v != null && v.getWidth() > 0) {
			v.scroll_by(0);
			v.invalidate();
		}
	}

	void new_unread_chirps(ArrayList<Chirp> chirps, int column_id) {
		TimelineView v = view(column_id);
		if (v == null) return;
		v.recognise_new_chirps(chirps);
		update_tab(v.column);
	}

	void set_refreshing(int column_id, boolean refreshing) {
		int i = index(column_id);
		if (i >= 0 && tabs != null)
			((ViewGroup) tabs.getChildAt(i)).getChildAt(0).setVisibility(refreshing ? VISIBLE : GONE);
	}

	void invalidate(int column_id) {
		TimelineView v = view(column_id);
		if (v != null) v.invalidate();
	}

	/** Moves to the column with this id (the first column when none has it). */
	public void scroll_to_column(int column_id) {
		scroll_to(Math.max(index(column_id), 0));
	}

	/** Lays every chirp out again, as after a change of Prefs.textsize. */
	public void relayout() {
		for (TimelineView v : views) {
			// Each chirp is set back to Chirp.dummy_layout, dropping its old layout;
			// scroll_by_zero then redraws the view.
			for (Chirp chirp : v.column.chirps) chirp.layout = Chirp.dummy_layout;
			scroll_by_zero(v.column.id);
		}
	}

	private int index(int column_id) {
		for (int i = 0; i < views.size(); i++)
			if (views.get(i).column.id == column_id) return i;
		return -1;
	}

	private TimelineView view(int column_id) {
		int i = index(column_id);
		return i < 0 ? null : views.get(i);
	}

	private void scroll_to(int i) {
		if (i < 0 || i >= views.size()) return;
		current = i;
		final int x = i * getWidth();
		snap.startScroll(getScrollX(), 0, x - getScrollX(), 0);
		// not laid out yet: no slide, onLayout shows the page
		if (getWidth() == 0) snap.forceFinished(true);
		invalidate();
		// Every tab is refreshed, since the selected one has changed.
		for (TimelineView v : views) update_tab(v.column);
		ColumnNotificationManager.clear(views.get(i).column);
	}

	private void add_tab(final Column column) {
		LinearLayout tab = new LinearLayout(getContext());
		tab.setGravity(Gravity.CENTER_VERTICAL);
		tab.setPadding(App.dp(20), App.dp(12), App.dp(20), App.dp(12));
		ProgressBar spinner = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		spinner.setVisibility(column.polling ? VISIBLE : GONE);
		// The spinner must stay child 0 and the name child 1, because set_refreshing and
		// update_tab find them by position.
		tab.addView(spinner, App.dp(30), App.dp(30));
		TextView name = new TextView(getContext());
		name.setTextSize(17);
		name.setPadding(App.dp(8), 0, 0, 0);
		tab.addView(name);
		tab.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The index is looked up at tap time, since removing a column shifts the ones
				// after it.
				int i = index(column.id);
				if (i == current) views.get(i).scroll_to_top();
				else scroll_to(i);
			}
		});
		tabs.addView(tab, index(column.id));
		update_tab(column);
	}

	private void update_tab(Column column) {
		int i = index(column.id);
		if (i < 0 || tabs == null) return;
		ViewGroup tab = (ViewGroup) tabs.getChildAt(i);
		TextView name = (TextView) tab.getChildAt(1);
		// For example, title "Home" with 5 unread shows "Home  5".
		name.setText(column.unread_count > 0 ? column.title + "  " + column.unread_count : column.title);
		tab.setSelected(i == current);
		name.setTextColor(i == current ? 0xFFFFFFFF : 0x88FFFFFF);
		if (i == current) tab.requestRectangleOnScreen(new android.graphics.Rect(0, 0, tab.getWidth(), tab.getHeight()));
	}

	@Override protected void onMeasure(int wspec, int hspec) {
		super.onMeasure(wspec, hspec);
		final int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		final int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (View v : views) v.measure(w, h);
	}

	@Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int W = r - l;
		for (int i = 0; i < views.size(); i++)
			views.get(i).layout(i * W, 0, (i + 1) * W, b - t);
		// Jumps only when no slide is running, so a relayout keeps the current page aligned
		// without cutting an animation short.
		if (snap.isFinished()) scrollTo(current * W, 0);
	}

	@Override public void computeScroll() {
		if (snap.computeScrollOffset()) {
			scrollTo(snap.getCurrX(), 0);
			postInvalidate();
		}
	}

	/** Takes the touch from the column as soon as the finger moves more sideways than down. */
	@Override public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downx = x;
			downy = y;
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// With a slop of 16, a move of 20 across and 10 down starts a drag; 20 across and 30
			// down leaves the touch to the column.
			if (Math.abs(x - downx) > slop && Math.abs(x - downx) > Math.abs(y - downy))
				dragging = true;
		}
		return dragging;
	}

	@Override public boolean onTouchEvent(MotionEvent ev) {
		final int dx = (int) ev.getX() - downx, W = getWidth();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Follows the finger, kept between the first and the last page. With three pages of W
			// 480, current 1 and dx -100, the offset is 580.
			scrollTo(Math.max(0, Math.min(current * W - dx, (views.size() - 1) * W)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A move past a fifth of the width turns the page. With W 480 the limit is 96, so dx
			// -120 goes to the next page and dx 50 stays on the current one.
			int i = dx < -W / 5 ? current + 1 : dx > W / 5 ? current - 1 : current;
			scroll_to(Math.max(0, Math.min(i, views.size() - 1)));
		}
		return true;
	}

	/**
	 * Loads avatars from the file cache off the UI thread, for the chirps TimelineView hands it,
	 * and redraws the galleries once a chirp has its avatar.
	 */
	public static final class AvatarThread extends Thread {
		private final LinkedBlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		AvatarThread() {
			// As a daemon it does not keep the process alive, and minimum priority keeps it behind
			// the UI.
			setDaemon(true);
			setPriority(MIN_PRIORITY);
		}

		public void add(Chirp chirp, Integer hash) {
			queue.add(new Object[] { chirp, hash });
		}

		@Override public void run() {
			while (true) {
				try {
					Object[] job = queue.take();
					Chirp chirp = (Chirp) job[0];
					Integer hash = (Integer) job[1];
					// The memory cache is tried first, then ImageCache.load for the file cache.
					Bitmap avatar = avatar_cache.get(hash);
					if (avatar == null) avatar = ImageCache.load(hash);
					// With no bitmap the job is dropped, and the chirp keeps no avatar.
					if (avatar == null) continue;
					avatar_cache.put(hash, avatar);
					chirp.avatar = avatar;
					// Redraws only once the queue has drained, so a burst of avatars costs one
					// pass. The redraw is posted to the main looper because invalidate must run on
					// the UI thread.
					if (queue.isEmpty()) new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							// Iterating a synchronized map needs a lock on the map itself, as
							// Collections.synchronizedMap requires.
							synchronized (galleries) {
								for (ColumnGallery g : galleries.keySet())
									for (View v : g.views) v.invalidate();
							}
						}
					});
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
