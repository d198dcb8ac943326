/*
 * Drives a home-screen widget that browses the app's columns on two pages: a paged list of
 * columns, and a detail page with one column's newest chirps. Any broadcast with an action starts
 * UpdateService, and each tap in the widget is a pending intent back to that service whose action
 * names what was tapped. The service reads the selected column id and page offset from shared
 * preferences, applies the tap, clamps the state against the current column list, and writes it
 * back. It then rebuilds the whole RemoteViews tree and pushes it to every placed instance of the
 * widget. Only the id and the offset persist; the column index is derived again on each run.
 */
package com.solledor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.text.Html;
import android.text.TextPaint;
import android.view.View;
import android.widget.RemoteViews;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.MainActivity;
import com.solledor.column.Chirp;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.compatibility.RemoteViewsDetector;
import com.solledor.net.AccountManager;
import com.solledor.util.ImageCache;
import com.solledor.util.TimeDifference;

import java.util.ArrayList;
import java.util.ListIterator;

public class WidgetColumnBrowser extends AppWidgetProvider
{
	/**
	 * Each row's height comes from a 1-pixel-wide spacer bitmap placed in the row, sized to a
	 * share of this total.
	 */
	public static final int HEIGHT = App.dp(410);
	public static final int VISIBLE_TWEETS_COUNT = 2;
	/**
	 * Up to this many columns, each row shows the column's own icon; above it, rows show an unread
	 * marker and the list switches to dots mode.
	 */
	public static final int COLUMNS_WITH_ICONS = 5;

	/**
	 * Rows per page of the column list; scroll_offset counts pages of this size, and above this
	 * many columns the arrows appear.
	 */
	public static final int MAX_COLUMNS_WITH_DOTS = 8;

	/**
	 * Drill-down actions get the row index appended, which is why handle_clicks matches them with
	 * startsWith.
	 */
	private static final String ACTION_COLUMN_DRILL_DOWN = "drill_down";
	private static final String ACTION_COLUMN_DRILL_UP = "drill_up";
	private static final String ACTION_ARROW_UP = "arrow_up";
	private static final String ACTION_ARROW_DOWN = "arrow_down";

	// ==========================================================================

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any broadcast with an action, the system's widget updates included, just starts the
		// service; the provider holds no state itself.
		if (intent != null && intent.getAction() != null)
		{
			context.startService(new Intent(context, UpdateService.class));
		}
	}

	// ==========================================================================

	public static class UpdateService extends WidgetUpdateService
	{
		/**
		 * Taken fresh at the start of each handle run; the stored id and offset are checked
		 * against it.
		 */
		ArrayList<Column> columns;

		private SharedPreferences prefs;
		private SharedPreferences.Editor editor;
		/**
		 * Persisted between runs; -1 means no column is open and the list page is shown.
		 */
		int selected_column_id = -1;
		/**
		 * A page number of the column list, not a row number: row i of the list is on page i /
		 * MAX_COLUMNS_WITH_DOTS.
		 */
		int scroll_offset = 0;
		/**
		 * Position of selected_column_id in columns. sanity_check recomputes it on every run, so a
		 * moved column cannot leave a stale index; it is -1 when the id is not found.
		 */
		int selected_column_index = -1;

		// ----------------------------------------------------------------------

		@Override
		protected void handle(Intent intent)
		{
			columns = ColumnManager.the.columns();

			prefs = App.context().getSharedPreferences("widget_column_browser", Context.MODE_PRIVATE);
			editor = prefs.edit();
			// Order matters. The stored state must be loaded before the tap changes it.
			// sanity_check must run after the tap and before saving, so an out-of-range offset is
			// never written back or used to index columns.
			load_prefs();
			handle_clicks(intent);
			sanity_check();
			save_prefs();

			RemoteViews remote_view;

			// Below API level 7 (Eclair MR1), a fixed fallback layout is shown instead of either
			// page.
			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1)
			{
				// A selected id that matched a current column opens the detail page; otherwise the
				// list is shown.
				if (selected_column_index >= 0)
				{
					remote_view = build_page_2(columns.get(selected_column_index));
				}
				else
				{
					remote_view = build_page_1();
				}
			}
			else
			{
				remote_view = new RemoteViews(getPackageName(), R.layout.widget_column_browser_sorry);
			}

			try
			{
				// Updating by component name replaces the views of every placed instance of this
				// widget at once; an NPE here is ignored so the service still stops.
				ComponentName widget = new ComponentName(this, WidgetColumnBrowser.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(widget, remote_view);
			}
			catch (NullPointerException ignore)
			{
			}
			// Each run is one-shot: the service stops after pushing a single update.
			stopSelf();
		}

		// ----------------------------------------------------------------------

		private void load_prefs()
		{
			selected_column_id = prefs.getInt("selected_column_id", -1);
			scroll_offset = prefs.getInt("scroll_offset", 0);
		}

		// ----------------------------------------------------------------------

		private void handle_clicks(Intent intent)
		{
			if (intent != null && intent.getAction() != null)
			{
				String action = intent.getAction();
				if (action.startsWith(ACTION_COLUMN_DRILL_DOWN))
				{
					// The column id travels in the extra, so the choice still holds if columns are
					// reordered; the index suffix in the action is never read.
					selected_column_id = intent.getIntExtra("column_id", -1);
				}
				else if (action.equals(ACTION_COLUMN_DRILL_UP))
				{
					selected_column_id = -1;
					selected_column_index = -1;
				}
				else if (action.equals(ACTION_ARROW_DOWN))
				{
					// The arrows move the page by one with no bounds check; sanity_check clamps
					// the result.
					scroll_offset++;
				}
				else if (action.equals(ACTION_ARROW_UP))
				{
					scroll_offset--;
				}
			}
		}

		// ----------------------------------------------------------------------

		private void sanity_check()
		{
			// Linear search by id. A deleted column leaves the index at -1, so the list is shown
			// while the old id stays stored.
			selected_column_index = -1;
			for (int i = 0; i < columns.size(); i++)
			{
				if (columns.get(i).id == selected_column_id)
				{
					selected_column_index = i;
					break;
				}
			}
			// Clamps the page to the last page that has a column. With 20 columns, offset 3 gives
			// 24 >= 20, so it becomes 19 / 8 = 2. With no columns, 0 >= 0 also holds, and (0 - 1)
			// / 8 truncates to 0.
			if (scroll_offset * MAX_COLUMNS_WITH_DOTS >= columns.size())
			{
				scroll_offset = (columns.size() - 1) / MAX_COLUMNS_WITH_DOTS;
			}
			else if (scroll_offset < 0)
			{
				scroll_offset = 0;
			}
		}

		// ----------------------------------------------------------------------

		private void save_prefs()
		{
			editor.putInt("selected_column_id", selected_column_id);
			editor.putInt("scroll_offset", scroll_offset);
			// commit writes synchronously, so the stored state matches what this run goes on to
			// draw.
			editor.commit();
		}

		// ======================================================================
		// = Page 1
		// ======================================================================

		private RemoteViews build_page_1()
		{
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_column_browser_1);

			int n = columns.size();
			int current_max = n;
			boolean dots_mode = (columns.size() > COLUMNS_WITH_ICONS) ? true : false;

			Bitmap spacing_bg;
			// choose a method for splitting free space
			if (dots_mode)
			{
				// More columns than one page holds: rows are paged eight at a time and dp(40) is
				// kept out of the height. This is the same condition under which setup_arrows
				// shows the arrows.
				if (n > MAX_COLUMNS_WITH_DOTS)
				{
					current_max = MAX_COLUMNS_WITH_DOTS;
					spacing_bg = create_spacing_bg((HEIGHT - App.dp(5 * 8)) / current_max);
				}
				else
				{
					// Six to eight columns all fit on one page; with 7 columns, each spacer is
					// HEIGHT / 7.
					spacing_bg = create_spacing_bg(HEIGHT / current_max);
				}
			}
			else
			{
				// With no columns yet the page shows no rows; the spacer is then the whole height.
				spacing_bg = create_spacing_bg(HEIGHT / Math.max(n, 1));
			}
			// The row's click overlay is a blank bitmap 333dp wide, given the spacer's height so
			// it matches the row.
			Bitmap feedback_bg = Bitmap.createBitmap(App.dp(333), spacing_bg.getHeight(), Bitmap.Config.ALPHA_8);

			RemoteViewsDetector.newInstance().removeAllViews(rv, R.id.widget_container);
			// Walks only the current page: with 20 columns and offset 2, i runs from 16 to 19 and
			// stops at n before reaching the eight-row limit.
			for (int i = scroll_offset * MAX_COLUMNS_WITH_DOTS; i < n && i - scroll_offset * MAX_COLUMNS_WITH_DOTS < current_max; i++)
			{
				Column c = columns.get(i);
				boolean has_unread = (c.unread_count > 0) ? true : false;

				RemoteViews row = new RemoteViews(getPackageName(), R.layout.widget_column_row);
				row.setImageViewResource(R.id.widget_column_indicator, indicator_res(c));
				row.setTextViewText(R.id.widget_column_name, c.title);
				row.setTextColor(R.id.widget_column_name, text_color(has_unread));
				row.setImageViewBitmap(R.id.widget_column_height, spacing_bg);

				RemoteViewsDetector.newInstance().addView(rv, R.id.widget_container, row);

				// column drill down
				Intent column_drill = new Intent(this, UpdateService.class);
				// Every row shares request code 0, so the index suffix keeps the intents apart.
				// With equal actions, FLAG_UPDATE_CURRENT would rewrite a single pending intent,
				// and every row would carry the last row's column id.
				column_drill.setAction(ACTION_COLUMN_DRILL_DOWN + i);
				column_drill.putExtra("column_id", c.id);
				PendingIntent column_drill_pi = PendingIntent.getService(this, 0, column_drill, PendingIntent.FLAG_UPDATE_CURRENT);
				row.setOnClickPendingIntent(R.id.widget_row_container_overlay, column_drill_pi);
				row.setImageViewBitmap(R.id.widget_row_container_overlay, feedback_bg);

				// Adds a divider after each row except the one in the page's last slot; with five
				// columns, rows 0 to 3 get dividers and row 4 does not.
				if (i + 1 < scroll_offset * MAX_COLUMNS_WITH_DOTS + current_max)
				{
					RemoteViews divider = new RemoteViews(getPackageName(), R.layout.widget_column_divder);
					RemoteViewsDetector.newInstance().addView(rv, R.id.widget_container, divider);
				}
			}

			// arrows
			setup_arrows(rv);
			return rv;
		}

		// ----------------------------------------------------------------------

		private void setup_arrows(RemoteViews page1)
		{
			// arrows
			if (columns.size() > MAX_COLUMNS_WITH_DOTS)
			{
				page1.setViewVisibility(R.id.widget_arrow_up, View.VISIBLE);
				page1.setViewVisibility(R.id.widget_arrow_up_container, View.VISIBLE);
				page1.setViewVisibility(R.id.widget_arrow_down, View.VISIBLE);
				page1.setViewVisibility(R.id.widget_arrow_down_container, View.VISIBLE);
				// Down is live only if the next page starts before the end of the list. With 16
				// columns on page 1, 2 * 8 = 16 is not below 16, so the arrow turns grey and gets
				// no click intent.
				if ((scroll_offset + 1) * MAX_COLUMNS_WITH_DOTS < columns.size())
				{
					page1.setImageViewResource(R.id.widget_arrow_down, R.drawable.wdg_arrowdown_white);
					Intent i = new Intent(this, UpdateService.class);
					i.setAction(ACTION_ARROW_DOWN);
					PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					page1.setOnClickPendingIntent(R.id.widget_arrow_down_overlay, pi);
				}
				else
				{
					page1.setImageViewResource(R.id.widget_arrow_down, R.drawable.wdg_arrowdown_grey);
				}
				if (scroll_offset > 0)
				{
					page1.setImageViewResource(R.id.widget_arrow_up, R.drawable.wdg_arrowup_white);
					Intent i = new Intent(this, UpdateService.class);
					i.setAction(ACTION_ARROW_UP);
					PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
					page1.setOnClickPendingIntent(R.id.widget_arrow_up_overlay, pi);
				}
				else
				{
					page1.setImageViewResource(R.id.widget_arrow_up, R.drawable.wdg_arrowup_grey);
				}
			}
			else
			{
				page1.setViewVisibility(R.id.widget_arrow_up, View.GONE);
				page1.setViewVisibility(R.id.widget_arrow_up_container, View.GONE);
				page1.setViewVisibility(R.id.widget_arrow_down, View.GONE);
				page1.setViewVisibility(R.id.widget_arrow_down_container, View.GONE);
			}
		}

		// ======================================================================
		// = Page 2
		// ======================================================================

		private RemoteViews build_page_2(Column c)
		{
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_column_browser_2);
			boolean unread = (c.unread_count > 0) ? true : false;

			rv.setImageViewResource(R.id.widget_column_title_indicator, R.drawable.wdg_iconlist_grey);
			rv.setTextViewText(R.id.widget_column_title_name, c.title);
			rv.setTextColor(R.id.widget_column_title_name, text_color(unread));

			// column drill up
			Intent column_drill_up = new Intent(this, UpdateService.class);
			column_drill_up.setAction(ACTION_COLUMN_DRILL_UP);
			PendingIntent column_drill_pi = PendingIntent.getService(this, 0, column_drill_up, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_column_title_container_overlay, column_drill_pi);

			int count = 0;

			// The two tweet rows share the height left after dp(140) is taken out, so each spacer
			// is (HEIGHT - dp(140)) / 2.
			Bitmap spacing_bg = create_spacing_bg((HEIGHT - App.dp(5 * 28)) / VISIBLE_TWEETS_COUNT);
			Bitmap feedback_fg = Bitmap.createBitmap(App.dp(333), spacing_bg.getHeight() + App.dp(13), Bitmap.Config.ALPHA_8);

			RemoteViewsDetector.newInstance().removeAllViews(rv, R.id.widget_column_tweets_container);
			// A divider goes before each chirp and one more after the loop. Two chirps give
			// divider, chirp, divider, chirp, divider; a column with no chirps shows a single
			// divider.
			for (ListIterator<Chirp> iterator = c.chirps.listIterator(); iterator.hasNext();)
			{
				Chirp chirp = iterator.next();

				RemoteViews divider = new RemoteViews(getPackageName(), R.layout.widget_column_divder);
				RemoteViewsDetector.newInstance().addView(rv, R.id.widget_column_tweets_container, divider);
				count++;

				RemoteViews tweet_row = new RemoteViews(getPackageName(), R.layout.widget_column_tweet);
				create_tweet_item(tweet_row, chirp, spacing_bg, feedback_fg, c.account);
				RemoteViewsDetector.newInstance().addView(rv, R.id.widget_column_tweets_container, tweet_row);

				// Stops after VISIBLE_TWEETS_COUNT chirps, taken in list order.
				if (count == VISIBLE_TWEETS_COUNT)
				{
					break;
				}
			}

			// add divider at the end
			RemoteViews divider = new RemoteViews(getPackageName(), R.layout.widget_column_divder);
			RemoteViewsDetector.newInstance().addView(rv, R.id.widget_column_tweets_container, divider);

			// -------------------
			// Open button
			// -------------------
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("Column ID", c.id);
			// Using the column id as the action keeps each column's open intent distinct under the
			// shared request code, so FLAG_UPDATE_CURRENT cannot hand one column's extra to
			// another.
			intent.setAction("" + c.id);
			PendingIntent pending_intent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_column_open_button, pending_intent);

			return rv;
		}

		// ======================================================================
		// = Tweet Item
		// ======================================================================

		Bitmap create_spacing_bg(int height)
		{
			return Bitmap.createBitmap(1, height, Bitmap.Config.ALPHA_8);
		}

		// ----------------------------------------------------------------------

		void create_tweet_item(RemoteViews tweet_row, Chirp chirp, Bitmap spacing_bg, Bitmap feedback_bg, AccountManager.Account account)
		{
			// avatar
			Bitmap avatar = ImageCache.frame(ImageCache.download_synchronously(chirp.avatar_url(), true));
			// RemoteViews carries the bitmap itself rather than a URL, so the avatar has to be
			// fetched and framed before it is set.
			tweet_row.setImageViewBitmap(R.id.widget_tweet_avatar, avatar);

			// text
			String text = chirp.text;
			// Chirps whose data class has a canonical name containing "buzz" go through
			// Html.fromHtml, which turns their text into plain text; all other chirps are shown as
			// stored.
			if (chirp.data.getClass().getCanonicalName().contains("buzz"))
			{
				text = Html.fromHtml(text).toString();
			}
			tweet_row.setTextViewText(R.id.widget_tweet_text, text);
			tweet_row.setTextViewText(R.id.widget_tweet_user, chirp.user);

			// date
			TimeDifference td = new TimeDifference();
			td.then.setTime(chirp.date());
			tweet_row.setTextViewText(R.id.widget_tweet_time, td.compact());

			// click intent
			Intent i = chirp.intent(this, account);
			// A per-chirp action keeps each tweet's click intent apart from the others, which all
			// share request code 0. A given action (a link's VIEW) stays; no intent, no click.
			if (i != null && i.getAction() == null) i.setAction(chirp.toString());
			if (i != null) tweet_row.setOnClickPendingIntent(R.id.widget_tweet_container_overlay, PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
			tweet_row.setImageViewBitmap(R.id.widget_tweet_container_overlay, feedback_bg);
		}

		// ======================================================================
		// = Other
		// ======================================================================

		private int indicator_res(Column c)
		{
			// Above COLUMNS_WITH_ICONS columns, each row gets a marker: yellow if the column has
			// unread chirps, grey otherwise. At or below that count, WidgetStarter supplies the
			// column's own icon.
			return (columns.size() > COLUMNS_WITH_ICONS) ? ((c.unread_count > 0) ? R.drawable.marker_yellow : R.drawable.marker_grey) : WidgetStarter.icon_resource(c);
		}

		// ----------------------------------------------------------------------

		private int text_color(boolean unread)
		{
			// ARGB values: unread titles use an opaque colour, and read ones use white at alpha
			// 0xAA so they appear dimmer.
			return unread ? 0xFFE6C53A : 0xAAFFFFFF;
		}

		// ----------------------------------------------------------------------

		@Override
		Class<?> widget_type()
		{
			return WidgetColumnBrowser.class;
		}

		// ======================================================================
		// = Text size
		// ======================================================================

		// utility for font sizing
		static TextPaint text_paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		static
		{
			text_paint.setColor(0xFFFFFFFF);
			text_paint.setTextSize(App.dp(14));
		}
	}
}
