/*
 * Drives a home-screen widget showing up to six column icons, each opening MainActivity on its
 * column, with arrows to scroll when there are more. Any intent with an action starts
 * UpdateService, whose handle runs on a background thread started by the base service. handle
 * finds and stores the first visible column, builds the views through build_update (which uses
 * icon_resource and build_bitmap for each icon) and pushes them to every placed widget. Arrow taps
 * start the same service with an arrow action, so scrolling takes the same path.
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
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.MainActivity;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.compatibility.RemoteViewsDetector;

import java.util.ArrayList;

public class WidgetStarter extends AppWidgetProvider {
	
	public static final int MAX_VISIBLE_COLUMNS = 6;
	public static final String ARROW_LEFT_PRESSED = "ARROW_LEFT_PRESSED";
	public static final String ARROW_RIGHT_PRESSED = "ARROW_RIGHT_PRESSED";
	
	/**
	 * Does not call the superclass, so the provider's own update callbacks are skipped; any intent
	 * with an action starts UpdateService, and one without an action does nothing.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// This catches non broadcasted update requests
		if(intent!=null && intent.getAction()!=null)
		context.startService(new Intent(context , UpdateService.class));
	}
	
	/**
	 * Yellow icons mark columns with unread items and grey ones mark read columns. MENTIONS always
	 * gets the same icon, whatever the unread count, and FOLLOWERS and FOLLOWING share the list icons.
	 */
	public static int icon_resource(Column col) {
		boolean bold = col.unread_count > 0;
		switch(col.type) {
		case Column.ME:
			return bold ? R.drawable.wdg_icon_me_yellow : R.drawable.wdg_icon_me_grey;
		case Column.DIRECT_MESSAGES:
			return bold ? R.drawable.wdg_icon_dm_yellow : R.drawable.wdg_icon_dm_grey;
		case Column.SEARCH:
			return bold ? R.drawable.wdg_icon_search_yellow : R.drawable.wdg_icon_search_grey;
		case Column.FOLLOWERS:
		case Column.FOLLOWING:
			return bold ? R.drawable.wdg_icon_list_yellow : R.drawable.wdg_icon_list_grey;
		case Column.MENTIONS:
			return R.drawable.iconlist_mentions;
		default:
			return bold ? R.drawable.wdg_icon_timeline_yellow : R.drawable.wdg_icon_timeline_grey;
		}
	}
	
	/**
	 * Returns a w×h transparent bitmap with the icon scaled by scale and centred; e.g. w=75, h=105
	 * and a 48×48 icon at scale 1 give offsets (13, 28). A scaled icon larger than the box gets
	 * negative offsets and is cropped evenly on both sides.
	 */
	public static Bitmap build_bitmap(int w, int h, float scale, Context context, int res_id) {
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res_id);
		int scaled_w = (int) (bitmap.getWidth() * scale);
		int scaled_h = (int) (bitmap.getHeight() * scale);
		final Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap, scaled_w, scaled_h, true);
		canvas.setBitmap(output);
		int offset_x = (w - scaled_w) / 2;
		int offset_y = (h - scaled_h) / 2;
		
		canvas.drawBitmap(scaled_bitmap, offset_x, offset_y, null);
		return output;
	}
	
	public static class UpdateService extends WidgetUpdateService  {
						
		/**
		 * Index into columns of the first visible column; as a field it keeps its value between
		 * handle calls on the same instance.
		 */
		int start_column = 0;
		int start_column_id;
		private SharedPreferences prefs;
		private SharedPreferences.Editor editor;
		ArrayList<Column> columns;

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		@Override
		protected void handle(Intent intent) {
			columns = ColumnManager.the.columns();
			prefs = App.context().getSharedPreferences("widget_starter" , Context.MODE_PRIVATE);
			editor = prefs.edit();
			if(columns.size()>MAX_VISIBLE_COLUMNS) {
				start_column_id = prefs.getInt("start_column_id", -1);
				// The first visible column is stored by id, not index, so the window stays on that
				// column after columns are added or moved; if the id is gone, start_column keeps
				// its previous value.
				if(start_column_id!=-1) for(Column column : columns) {
					if(column.id == start_column_id) {
						start_column = columns.indexOf(column);
						break;
					}
				}
				// Clamps so six columns fit after the start; e.g. with 8 columns and the stored
				// column at index 5, 5+6 > 8, so the start becomes 2.
				if(start_column+MAX_VISIBLE_COLUMNS>columns.size()) start_column = columns.size()-MAX_VISIBLE_COLUMNS;
				if(start_column<0) start_column = 0;
				if(intent!=null && intent.getAction()!=null) {
					int delta_column = 0;
					if(intent.getAction().equals(ARROW_LEFT_PRESSED)) delta_column--;
					else if(intent.getAction().equals(ARROW_RIGHT_PRESSED))  delta_column++;
					if(delta_column!=0) {
						int new_pos = start_column + delta_column;
						// A move is kept only if the new window still fits; e.g. with 8 columns
						// starting at 2, a right tap gives 3+6 > 8 and is ignored. The new start
						// is saved by the id of the column now first.
						if(new_pos >= 0 && new_pos+MAX_VISIBLE_COLUMNS<=columns.size()) {
							start_column = new_pos;
							editor.putInt("start_column_id", columns.get(start_column).id);
							editor.commit();
						}
					}
				}
			} else {
				start_column = 0;
				editor.clear();
				editor.commit();
			}
			RemoteViews remote_view;
			// Build.VERSION.SDK is a string; below API 7 a fixed layout replaces the icon strip.
			if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1) {
				remote_view = build_update(this);
			} else {
				remote_view = new RemoteViews(getPackageName(), R.layout.widget_starter_sorry);
			}
			try {
				// A ComponentName for the provider class updates every placed instance at once; a
				// NullPointerException here is dropped and the service still stops.
				ComponentName widget = new ComponentName(this, WidgetStarter.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				// This pushes the updates to the homescreens.
				manager.updateAppWidget(widget, remote_view);
			} catch(NullPointerException e) {}
		
			stopSelf();
		}
		
		/**
		 * A fixed 450dp width is split evenly among the visible icons, with 50dp set aside for
		 * arrows first: 8 columns give (450-50)/6 dp per icon, 4 columns give 450/4 dp. Reads
		 * columns and start_column, so handle must set them before calling.
		 */
		public RemoteViews build_update(Context context) {
			int w = App.dp(450);
			int h = App.dp(105);
			RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_starter);
			RemoteViewsDetector.newInstance().removeAllViews(rv, R.id.widget);
			float scale = 1;
			
			final int n = columns.size();
			
			int w_div = n;
			if(n>MAX_VISIBLE_COLUMNS) {
				w -= App.dp(50);
				enable_arrows(rv, context, start_column, start_column+MAX_VISIBLE_COLUMNS, n);
				w_div = MAX_VISIBLE_COLUMNS;
			} else {
				disable_arrows(rv);
			}
			// One alpha-only bitmap, one icon in size, is shared as the press-feedback overlay of
			// every button.
			final Bitmap feedback_fg = Bitmap.createBitmap(w/w_div, h, Bitmap.Config.ALPHA_8);
			
			for(int i=start_column ; i<n && i-start_column < MAX_VISIBLE_COLUMNS ; i++) {
				final Column c = columns.get(i);
				final Intent intent = new Intent(context, MainActivity.class);
				intent.putExtra("Column ID", c.id);
				// PendingIntents are matched by action, not extras, so a per-column action keeps
				// them distinct; with one shared action and request code 0, FLAG_UPDATE_CURRENT
				// would make every button open the last column.
				intent.setAction(""+c.id);
				final RemoteViews rv_child = new RemoteViews(context.getPackageName(), R.layout.widget_image_button);
				final PendingIntent pending_intent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv_child.setOnClickPendingIntent(R.id.button_overlay, pending_intent);
				RemoteViewsDetector.newInstance().addView(rv, R.id.widget, rv_child);
				final Bitmap bitmap = WidgetStarter.build_bitmap(w/w_div, h, scale, context, WidgetStarter.icon_resource(c));
				rv_child.setImageViewBitmap(R.id.button, bitmap);
				rv_child.setImageViewBitmap(R.id.button_overlay, feedback_fg);
			}
			return rv;
		}
		
		/**
		 * Arrows stay clickable once shown; left is drawn white only when columns lie before
		 * visible_start, right only when some lie at or after visible_end, grey otherwise. Their
		 * intents differ by action so one PendingIntent does not replace the other.
		 */
		private void enable_arrows(RemoteViews rv, Context context, int visible_start, int visible_end, int total) {
			rv.setViewVisibility(R.id.widget_arrow_left_container, View.VISIBLE);
			rv.setViewVisibility(R.id.widget_arrow_right_container, View.VISIBLE);
			Intent left_i = new Intent(context, UpdateService.class);
			left_i.setAction(ARROW_LEFT_PRESSED);
			PendingIntent left_pi = PendingIntent.getService(context, 0, left_i, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_arrow_left_overlay, left_pi);
			if(visible_start>0)
				rv.setImageViewResource(R.id.widget_arrow_left, R.drawable.wdg_arrowleft_white);
			else rv.setImageViewResource(R.id.widget_arrow_left, R.drawable.wdg_arrowleft_grey);
			Intent right_i = new Intent(context, UpdateService.class);
			right_i.setAction(ARROW_RIGHT_PRESSED);
			PendingIntent right_pi = PendingIntent.getService(context, 0, right_i, PendingIntent.FLAG_UPDATE_CURRENT);
			rv.setOnClickPendingIntent(R.id.widget_arrow_right_overlay, right_pi);
			if(visible_end<total)
				rv.setImageViewResource(R.id.widget_arrow_right, R.drawable.wdg_arrowright_white);
			else rv.setImageViewResource(R.id.widget_arrow_right, R.drawable.wdg_arrowright_grey);
		}
		
		private void disable_arrows(RemoteViews rv) {
			rv.setViewVisibility(R.id.widget_arrow_left_container, View.GONE);
			rv.setViewVisibility(R.id.widget_arrow_right_container, View.GONE);
		}

		@Override
		Class<?> widget_type() {
			return WidgetStarter.class;
		}

	}
	
}
