/*
 * Drives a quick-post home-screen widget. Any broadcast with an action starts UpdateService, which
 * builds one RemoteViews with the default account's avatar and three tap targets, pushes it to
 * every instance of the widget, then stops. The avatar opens an empty tweet compose screen, while
 * the text field and the camera button open QuickPostActivity with the actions "compose" and
 * "camera". Nothing is stored between runs.
 */
package com.solledor.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.compose.ComposeIntent;
import com.solledor.compose.QuickPostActivity;
import com.solledor.net.AccountManager;
import com.solledor.util.ImageCache;

import java.util.ArrayList;

public class WidgetQuickPost extends AppWidgetProvider
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null && intent.getAction() != null)
		{
			context.startService(new Intent(context, UpdateService.class));
		}
	}

	// ==========================================================================

	public static class UpdateService extends WidgetUpdateService
	{
		// ----------------------------------------------------------------------

		@Override
		protected void handle(Intent intent)
		{
			RemoteViews remote_view = build_update();
			try
			{
				ComponentName widget = new ComponentName(this, WidgetQuickPost.class);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(widget, remote_view);
			}
			catch (NullPointerException ignore)
			{
			}
			stopSelf();
		}

		// ----------------------------------------------------------------------

		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}

		// ----------------------------------------------------------------------

		public RemoteViews build_update()
		{
			RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_quick_post);

			// AccountManager.twt is preferred; failing that, the first composable account is used.
			// With no account at all, the bare layout is returned with no avatar and no tap
			// targets.
			AccountManager.Account def_account = AccountManager.twt;

			if (def_account == null)
			{
				ArrayList<AccountManager.Account> accounts = AccountManager.all_composable_accounts();
				if (accounts.size() > 0)
				{
					def_account = accounts.get(0);
				}
				else
				{
					return rv;
				}
			}

			// A missing or blank avatar URL leaves the layout's own image in place.
			if (def_account != null && def_account.avatar != null && def_account.avatar.trim().length() > 0)
			{
				Bitmap avatar = ImageCache.download_synchronously(def_account.avatar, false);
				Bitmap avatar_framed = ImageCache.frame(avatar);
				rv.setImageViewBitmap(R.id.widget_avatar, avatar_framed);
			}

			// ----------------------
			// Avatar
			// ----------------------

			for (int i = 0; i < 2; i++)
			{
				Intent avatar_intent = ComposeIntent.tweet(this, "");
				// FLAG_UPDATE_CURRENT keeps a single pending intent for the compose screen across
				// runs and only refreshes its extras.
				PendingIntent avatar_pending_intent = PendingIntent.getActivity(this, 0, avatar_intent, PendingIntent.FLAG_UPDATE_CURRENT);
				rv.setOnClickPendingIntent(R.id.widget_avatar_overlay, avatar_pending_intent);

				// -----------------------
				// Text View
				// -----------------------

				Intent qp_intent = new Intent(App.context(), QuickPostActivity.class);
				qp_intent.setAction("compose");
				// The activity opens in a task of its own, which may run alongside other tasks and
				// is kept out of the recent-apps list.
				qp_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				// FLAG_CANCEL_CURRENT drops any earlier pending intent with the same action before
				// creating a new one. The two quick-post intents differ only in action, so
				// "compose" and "camera" never replace each other.
				PendingIntent qp_pending_intent = PendingIntent.getActivity(App.context(), 0, qp_intent, PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.widget_text_view, qp_pending_intent);

				// -----------------------
				// Camera View
				// -----------------------

				Intent qp_camera_intent = new Intent(App.context(), QuickPostActivity.class);
				qp_camera_intent.setAction("camera");
				qp_camera_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				PendingIntent qp_camera_pending_intent = PendingIntent.getActivity(App.context(), 0, qp_camera_intent, PendingIntent.FLAG_CANCEL_CURRENT);
				rv.setOnClickPendingIntent(R.id.widget_camera, qp_camera_pending_intent);
			}
			return rv;
		}

		// ----------------------------------------------------------------------

		@Override
		Class<?> widget_type()
		{
			return WidgetQuickPost.class;
		}
	}
}
