/*
 * Draws a column's chirps as a vertically scrolled list and turns touches into scrolling,
 * flinging, highlighting, clicks and long clicks. The scroll position lives in the shared column
 * as first (top chirp index), last (exclusive end of the visible run) and yoffset (top chirp's
 * offset, zero or negative); scroll_by updates these and onDraw reads them. Touch handling moves
 * between rest, scroll and fling modes, and FlingRunnable feeds scroller deltas into scroll_by
 * until it reports no more room. Avatars are taken from the memory cache, queued for a background
 * load from the file cache, or downloaded, with a redraw when one arrives.
 */
package com.solledor.column;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.util.ImageCache;

import java.util.ArrayList;
import java.util.Date;

public class TimelineView extends View {
	public static final String BROADCAST_CHIRPS_SEEN = "com.solledor.app.CHIRPS_SEEN";
	/**
	 * Colour of the unread part of the scroll bar.
	 */
	static final int YELLOW = 0xFFFDDB3D;

	final Column column;

	// Drawing state
	NinePatchDrawable bg_4sq, bg_fb, bg_bz, bg_tr;
	Drawable shadow;
	/**
	 * Static, so every instance shares one paint; onDraw sets colour, size and alignment before
	 * each use.
	 */
	static TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	// Touch state
	private int prevy = 0;
	private int initialy = 0;
	private final FlingRunnable flinger = new FlingRunnable();
	private final static int TOUCH_MODE_REST = 0;
    private final static int TOUCH_MODE_SCROLL = 1;
    private final static int TOUCH_MODE_FLING = 2;
    private int mTouchMode = TOUCH_MODE_REST;
    private final int min_velocity, max_velocity;
    private long touch_time;
    /**
     * Index into column.chirps of the highlighted chirp, or -1 when none is highlighted.
     */
    private int selected_index = -1;

    /**
     * Set on a down that does not interrupt a fling, and when a fling starts; touch_time is
     * measured from it.
     */
    long start_time;

    private VelocityTracker tracker;
    OnScrollListener scroll_listener;
	LongClickListener long_click_listener;

    /**
     * Posted on every down and taken back on release. It fires only if the finger has neither
     * scrolled nor flung and a chirp is highlighted by then.
     */
    private Runnable pending_check_for_long_press = new Runnable() {
		public void run() {
			if (long_click_listener != null
					&& mTouchMode == TOUCH_MODE_REST
					&& selected_index != -1) {
				Chirp selected_chirp = column.chirps.get(selected_index);
				if (selected_chirp != null)
					long_click_listener.long_clicked(selected_chirp);
			}
		}
    };

	TimelineView(Context ctxt, Column col, OnScrollListener osl) {
		super(ctxt);
		min_velocity = ViewConfiguration.get(ctxt).getScaledMinimumFlingVelocity();
		max_velocity = ViewConfiguration.get(ctxt).getScaledMaximumFlingVelocity();
		column = col;
		setHapticFeedbackEnabled(false);		
		// Each cast needs the resource to be a nine-patch, or it throws ClassCastException.
		bg_4sq = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_fsq);
		bg_fb = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_fb);
		bg_bz = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_red);
		bg_tr = (NinePatchDrawable) getResources().getDrawable(R.drawable.bubble_grey);
		shadow = getResources().getDrawable(R.drawable.shadow);
		shadow.setAlpha(0x78);
		scroll_listener = osl;
	}
	
	@Override protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
		super.onLayout(changed,left,top,right,bottom);
		// A size change alters how many chirps fit, so scroll_by(0) recomputes last without
		// moving, and avatars are then requested around the new visible range.
		if (changed && column.chirps.size() > 0) {
			scroll_by(0);
			load_avatars();
		}
	}
	
	/**
	 * Walks down from the top chirp, adding heights to yoffset until the total passes y. Example:
	 * yoffset -30, heights 100 and 80; y 50 gives 70 > 50, so first; y 100 gives 70, then 150, so
	 * first+1. Returns -1 when y is below the last chirp.
	 */
	static int find_selection(Column c, int y) {
		int h = c.yoffset;
		int N = c.chirps.size();
		for (int j = c.first; j < N; ++j) {
			h += c.chirps.get(j).getHeight();
			if (h > y)
				return j;
		}
		return -1;
	}

	@Override public boolean onTouchEvent(MotionEvent ev)
	{
	    switch (ev.getAction()) {
	    case MotionEvent.ACTION_DOWN:
			touch_time = 0L;
			postDelayed(pending_check_for_long_press, ViewConfiguration.getLongPressTimeout());
			tracker = VelocityTracker.obtain();
	        initialy = prevy = (int) ev.getY();
	        // A down during a fling halts it and counts the gesture as a scroll, so its release
	        // does not click.
	        if (mTouchMode == TOUCH_MODE_FLING) {
	        	flinger.stop();
				mTouchMode = TOUCH_MODE_SCROLL;
	        }
	        else
	        {
	        	start_time = SystemClock.elapsedRealtime();
	        }
	        break;

	    case MotionEvent.ACTION_MOVE:
			touch_time = SystemClock.elapsedRealtime() - start_time;
	        tracker.addMovement(ev);
	        int y = (int) ev.getY();
	        int dy = y - prevy;
	        prevy = y;
	        if (mTouchMode == TOUCH_MODE_REST)
	        {
	    		// A touch held longer than 1/10th second highlights the chirp under it
	    		if (selected_index == -1 && touch_time > 100L)
	    		{
	    			selected_index = find_selection(column, prevy);
	    			invalidate();
	    		}
	    		// Movement within 15 pixels of the down point does not start a scroll.
	    		if (Math.abs(y - initialy) < 15)
	    			break;
				mTouchMode = TOUCH_MODE_SCROLL;
				scroll_listener.onScrollStateChanged(column, true);
	        }
	        if (dy != 0)
	        {
	        	// Any real movement clears the highlight before scrolling.
	        	selected_index = -1;
				scroll_by(dy);
				invalidate();
	        }
	        break;

	    case MotionEvent.ACTION_UP:
	    	// A release ends the wait for a long press.
	    	removeCallbacks(pending_check_for_long_press);
	    	if (mTouchMode != TOUCH_MODE_FLING) {
	        // Velocity in pixels per second, capped at max_velocity; its sign matches dy, so
	        // scroll_by moves the same way.
	        tracker.computeCurrentVelocity(1000, max_velocity);
	        int initial_velocity = (int) tracker.getYVelocity();
	        if (Math.abs(initial_velocity) > min_velocity) {
	            flinger.start(initial_velocity);
	        	selected_index = -1;
	        } else {
	        	Chirp clicked_chirp = null;
	        	// Rest mode here means the finger never left the 15-pixel slop, so this is a tap:
	        	// the chirp flashes highlighted for 100 ms.
	        	if (mTouchMode == TOUCH_MODE_REST) {
	    			selected_index = find_selection(column, prevy);
	        		clicked_chirp = (selected_index == -1) ? null : column.chirps.get(selected_index);
	    			invalidate();
	    			postDelayed(new Runnable() { public void run() {
	    				selected_index = -1;
	    				invalidate();
	    			}} , 100);
	    		} else {
					scroll_listener.onScrollStateChanged(column, false);
	        		mTouchMode = TOUCH_MODE_REST;
	        		if (selected_index != -1) {
	        			clicked_chirp = column.chirps.get(selected_index);
	        			selected_index = -1;
	        		}
	    		}
    			// touch_time comes from the last move; a tap with no move leaves it at 0, so it
    			// always clicks.
    			if (clicked_chirp != null && touch_time < ViewConfiguration.getLongPressTimeout())
    				clicked_chirp.onClick(getContext(), column.account);
	        }
	    	}
	        tracker.recycle();
	        touch_time = 0L;
	        break;
	    case MotionEvent.ACTION_CANCEL:
	    	if (tracker != null)
	    		tracker.recycle();
	    	if (selected_index >= 0) {
	    		selected_index = -1;
    			invalidate();
	    	}
	    	if (mTouchMode == TOUCH_MODE_SCROLL)
	    	{
	    		mTouchMode = TOUCH_MODE_REST;
				scroll_listener.onScrollStateChanged(column, false);
	    	}
	    }
	    // Every event is consumed, so moves and the release keep coming to this view.
	    return true;
	}
	
	/**
	 * onScrollStateChanged gets true when a touch scroll starts and false when a scroll or fling
	 * ends; onScroll gets the date of the new top chirp.
	 */
	public static abstract class OnScrollListener {
		public abstract void onScrollStateChanged(Column column, boolean touch_scroll);
		public abstract void onScroll(Date old_chirp_date);
	}

	/**
	 * Posted one second after scrolling back to the very top while chirps were unread.
	 */
	Runnable chirps_seen_broadcast = new Runnable() {
		public void run() {
			Intent i = new Intent(BROADCAST_CHIRPS_SEEN);
			i.putExtra("column_id", column.id);
			getContext().sendBroadcast(i);
		}
	};
	
	// Scrolls the column by 'dy' pixels (can be negative) and fetches older
	// chirps near the end of the column.
	// Returns whether the column can still scroll towards the top.
	public boolean scroll_by(int dy) {
		// yoffset stays zero or negative on return: the top chirp's top edge is never below the
		// view's top.
		final Column c = column;
		final int W = getWidth(), H = getHeight(), N = c.size();
		if (N == 0 || c.chirps.isEmpty())
			return false;
		
		// Incorporate dy into the y offset
		c.yoffset += dy;
		
		// A positive offset leaves a gap above the top chirp, so earlier chirps are laid out and
		// pulled in until it closes. Example: first 5, yoffset -10, dy +50 gives 40; chirp 4
		// (height 30) leaves 10, chirp 3 (height 60) leaves -50, so first becomes 3.
		if (c.yoffset > 0) {
			// Scroll back into the PREV chirp
			if (c.first != 0) {
				int oldfirst = c.first;
				while (c.first > 0) {
					c.first -= 1;
					Chirp chirp = c.chirps.get(c.first);
					if (chirp.layout == Chirp.dummy_layout)
						chirp.layout = chirp.layout(paint,W);
					c.yoffset -= chirp.getHeight();
					if (c.yoffset <= 0)
						break;
				}
				// The first chirp starts at the top at most.
				if (c.yoffset > 0)
					c.yoffset = 0;
				if (c.first != oldfirst)
					scroll_listener.onScroll(c.chirps.get(c.first).date());
				// Chirps above index unread_count are unread; showing index first marks everything
				// above it seen.
				if (c.unread_count > c.first) {
					if (c.unread_count > 0 && c.first == 0)
						postDelayed(chirps_seen_broadcast, 1000L);
					c.unread_count = c.first;
				}
			}
			else {
				c.yoffset = 0;
			}
		} else {
			// Scroll forward into the NEXT chirp
			if (N > 0) {
				Chirp chirp = c.chirps.get(c.first);
				if (chirp.layout == Chirp.dummy_layout)
					chirp.layout = chirp.layout(paint,W);
				final int CH = chirp.getHeight();
				// Advances at most one chirp per call; a dy bigger than a chirp leaves yoffset
				// past -CH, and later calls go on from there.
				if (c.yoffset <= -CH && c.first < N - 1) {
					c.first += 1;
					c.yoffset += CH;
					scroll_listener.onScroll(c.chirps.get(c.first).date());
				}
			}
		}

		// Re-compute last
		int h = c.yoffset;
		c.last = c.first;
		// Ends one past the last chirp whose top is above the view's bottom, laying out any still
		// on the dummy layout.
		while (c.last < N && h < H) {
			Chirp chirp = c.chirps.get(c.last);
			if (chirp.layout == Chirp.dummy_layout)
				chirp.layout = chirp.layout(paint,W);
			h += chirp.getHeight();
			c.last += 1;
		}

		// Fetch older chirps when scrolling down near the end of the
		// column, unless a fetch is already in progress
		if (!c.fetching_older_chirps && c.last > N - 20 && dy < 0)
			c.fetch_older_chirps();
		
		// Reached end of scroll?
		if (c.first >= N - 1) {
			c.first = N - 1;
			c.last = N;
			c.yoffset = 0;
			return false;
		}

		// False also at the very top, which is what ends a fling there.
		return c.first != 0 || c.yoffset != 0;
	}

	public void scroll_to_top() {
		// n is first clamped to 8..55 minus 55, so -47..0; v = (3025 - n²) × 10. Example: first 8
		// gives n -47, m 2209, v 8160; first 55 or more gives 30250, capped at 30000. The positive
		// velocity scrolls towards the top.
		final int n = Math.max(Math.min(column.first, 55),8) - 55;
		final int m = (int) Math.pow(n, 2);
		final int v = (55*55 - m)*10;
		flinger.start(Math.min(v,30000));
	}

	private final NinePatchDrawable bg_for_id(int id) {
		switch (id) {
			// Any id without a match, including unset ones, gets bg_tr.
			case R.drawable.bubble_fb: return bg_fb;
			case R.drawable.bubble_fsq: return bg_4sq;
			case R.drawable.bubble_red: return bg_bz;
			default: return bg_tr;
		}
	}

	@Override protected void onDraw(Canvas canvas)
	{
		final int N = column.chirps.size();
		// An empty column shows only the logo, centred.
		if (N == 0) {
			final Rect r = new Rect();
			getDrawingRect(r);
			BitmapDrawable d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.black_logo);
			d.setBounds(r);
			d.setGravity(Gravity.CENTER);
			d.draw(canvas);
			return;
		}

		canvas.save();
		// Translating by yoffset, then by each chirp's height, lets every chirp draw from a local
		// origin of 0,0.
		canvas.translate(0, column.yoffset);
		final int W = getWidth(), H = getHeight();
		for (int j = column.first; j < column.last; ++j) {
			Chirp chirp = column.chirps.get(j);
			final int CH = chirp.getHeight();
			if (chirp.gap) {
				paint.setColor(0x50000000);
				canvas.drawLine(0, 0, W, 0, paint);
				paint.setTextSize(App.dp(38));
				paint.setColor(0x99FFFFFF);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText("\u2026", W/2, App.dp(24), paint);
				paint.setTextAlign(Paint.Align.LEFT);
			} else {
				NinePatchDrawable d = bg_for_id(chirp.bg);
				// Bounds end at CH-1, leaving a one-pixel line between bubbles.
				d.setBounds(0, 0, W, CH - 1);
				d.draw(canvas);
				chirp.draw(canvas);
				if (j == selected_index) {
					paint.setColor(0x50000000);
					canvas.drawRect(0,0,W,CH-1,paint);
				}
			}
			canvas.translate(0, CH);
		}
		// The footer is drawn just below the last chirp, and only when that chirp is on screen.
		if (column.last == column.size() && (column.fetching_older_chirps || column.no_more_older_chirps)) {
			String s;

			if (column.no_more_older_chirps) {
				paint.setTextSize(App.dp(23));
				s = "You have reached the end of all updates";
			} else {
				paint.setTextSize(App.dp(27));
				s = "Fetching more\u2026";
			}

			paint.setColor(0x99FFFFFF);
			final float x = (W - paint.measureText(s)) / 2.0f;
			canvas.drawText(s, x, App.dp(43), paint);
		}
		canvas.restore();

		if (column.first != 0 || column.yoffset != 0) {
			// Past the unread chirps the bar is grey with a yellow cap sized for the unread count;
			// inside them the whole bar is yellow.
			if (column.first >= column.unread_count) {
				paint.setColor(0xffaaaaaa);
				canvas.drawRect(W - 5, 0, W, scroll_bar_height(column.first), paint);
				if (column.unread_count > 0) {
					// Equals scroll_bar_height(unread_count) with no partial-chirp part.
					final int h = column.unread_count * 2 + 4; 
					paint.setColor(YELLOW);
					canvas.drawRect(W - 5, 0, W, h, paint);
				}
			} else {
				paint.setColor(YELLOW);
				canvas.drawRect(W - 5, 0, W, scroll_bar_height(column.unread_count), paint);
			}
		}
		shadow.setBounds(0, H - 10, W, H);
		shadow.draw(canvas);
		paint.setColor(0x50000000);
		canvas.drawRect(0,0,W,1,paint);
		paint.setColor(0x20FFFFFF);
		canvas.drawRect(0,1,W,3,paint);
	}

	/**
	 * Two pixels per chirp above y plus four, plus up to two more as the current chirp scrolls
	 * away. Example: y 3, yoffset -50, height 100 gives 1 + 10 = 11. At y 0 it grows from 0 to 6
	 * over the first chirp.
	 */
	float scroll_bar_height(int y) {
		final float offset = - column.yoffset;
		if (y == 0)
			return 6.0f * offset / (float) column.chirps.get(0).getHeight();
		return 2.0f * offset / column.chirps.get(y).getHeight() + (y * 2 + 4);
	}

	void recognise_new_chirps(ArrayList<Chirp> newchirps)
	{
		for (Chirp chirp: newchirps)
			fetch_avatar(chirp, false);
		// Width is zero before the first layout, where scroll_by would lay chirps out at zero
		// width.
		if (getWidth() > 0)
			scroll_by(0);
		invalidate();
	}

	void load_avatars()
	{
		final int N = column.chirps.size();
		// The range extends two chirps above and three below the visible ones, clamped to the
		// list.
		int first = Math.max(column.first - 2, 0);
		int last = Math.min(column.last + 3, N);
		// Chirps around the visible range are fetched immediately, the rest in the background
		for (int x = first; x >= 0; x -= 1)
			fetch_avatar(column.chirps.get(x), false);
		for (int x = first; x < last; x++)
			fetch_avatar(column.chirps.get(x), true);
		for (int x = last; x < N; x += 1)
			fetch_avatar(column.chirps.get(x), false);
	}
	
	/*
	 * Avatar retrieval:
	 * 
	 *   1) if we have it in the memory cache - done
	 *   2) otherwise load it from the file cache in the background,
	 *      or download it
	 */
	void fetch_avatar(final Chirp chirp,boolean immediately) {
		if (chirp.avatar != null)
			return; // Don't even bother
		final String url = chirp.avatar_url();
		final Integer hash = url.hashCode();

		// Just read the cache -- no download
		chirp.avatar = ColumnGallery.avatar_cache.get(hash);

		// If we don't have it in RAM, try to load it from flash
		if (chirp.avatar == null)
		{
			// Only background requests use the file-cache queue; immediate ones always go to
			// download_avatar.
			if (!immediately && ImageCache.cached_file_exists(url)) {
				// Load the cached file on the background thread to keep scrolling smooth
				ColumnGallery.thread.add(chirp, hash);
			} else {
				download_avatar(url,hash,chirp);
			}
		}
	}

	void download_avatar(final String url, final Integer hash, final Chirp chirp) {
		ImageCache.get_framed_thumbnail(url,
			new ImageCache.Listener() { protected void onDownloadComplete(Bitmap avatar) {
				try {
					chirp.avatar = avatar;
					ColumnGallery.avatar_cache.put(hash, avatar);
					// Redraw only if the chirp is still on screen
					if (column.chirps.subList(column.first,column.last+1).indexOf(chirp) != -1)
						invalidate();
				}
				catch (IndexOutOfBoundsException e) {
					invalidate();
				}
			}}
		);
	}

	public interface LongClickListener {
		public void long_clicked(Chirp chirp);	
	};

	private class FlingRunnable implements Runnable
	{
		private final Scroller mScroller;
		public FlingRunnable()
		{
			mScroller = new Scroller(getContext());
		}

		public void start(int initialVelocity)
		{
			// run() takes deltas as getCurrY() minus prevy, so prevy is zeroed for the new fling.
			prevy = 0;
			mScroller.fling(initialVelocity);
			mTouchMode = TOUCH_MODE_FLING;
			post(this);
			start_time = SystemClock.elapsedRealtime();
		}

		private void stop()
		{
			mTouchMode = TOUCH_MODE_REST;
			scroll_listener.onScrollStateChanged(column, false);
		}

		public void run()
		{
			// Checking the mode first lets a touch down, which leaves fling mode, end the loop.
			if (mTouchMode != TOUCH_MODE_FLING)
				return;
			if (!mScroller.computeScrollOffset()) {
				stop();
				return;
			}
			int y = mScroller.getCurrY();
			int dy = y - prevy;
			invalidate();
			boolean more = scroll_by(dy);
			if (more) {
				// Reposting queues the next frame on the view's thread; prevy is updated before it
				// runs.
				post(this);
				prevy = y;
			} else {
				stop();
			}
		}
	}
}
