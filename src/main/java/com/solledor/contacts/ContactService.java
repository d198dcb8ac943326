/*
 * Runs contact syncs in the background. Each start command asks one ContactSyncManager to sync,
 * forcing it when the action is force_refresh. The listener callbacks record poll times, set a
 * retry alarm after a failure, start the avatar purge after a success, and then stop the service.
 * setAlarmEnabled schedules or cancels a daily start.
 */
package com.solledor.contacts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.solledor.app.App;
import com.solledor.util.Log;

public class ContactService extends Service implements ContactSyncManager.Listener {
	public static final String ACTION_FORCE_REFRESH = "force_refresh";
	/**
	 * Created once per service instance, with this service as its listener, so the sync callbacks
	 * reach it.
	 */
	ContactSyncManager csm = null;

	/**
	 * The action makes start_sync skip the poll-interval check, but a sync already in progress
	 * still blocks it.
	 */
	public static void force_refresh(Context ctx) {
		Intent intent = new Intent(ctx, ContactService.class);
		intent.setAction(ACTION_FORCE_REFRESH);
		ctx.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (csm==null) {
			csm = new ContactSyncManager();
			csm.listener = this;
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		onStartCommand(intent, 0, startId);
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		boolean force = i.getAction()!=null && i.getAction().equals(ACTION_FORCE_REFRESH);
		csm.start_sync(force);
		// Not sticky, so a killed service is not restarted with a null intent, which i.getAction()
		// would not accept.
		return START_NOT_STICKY;
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * If the last poll is within the interval, the first alarm fires when the interval runs out:
	 * with a one-day interval and a poll six hours ago, it fires eighteen hours from now.
	 * Otherwise the trigger is 0 and fires at once. This intent carries no action, so alarm syncs
	 * are not forced, and it differs from the retry intent, so the two alarms do not replace each
	 * other.
	 */
	public static void setAlarmEnabled(boolean enable) {
		Context ctxt = App.context();

		PendingIntent pi = PendingIntent.getService(ctxt, 0, new Intent(ctxt, ContactService.class), 0);
		AlarmManager am = (AlarmManager) ctxt.getSystemService(ALARM_SERVICE);

		if (enable) {
			long now = System.currentTimeMillis();
			long dt = now-ContactSyncManager.get_last_poll();
			if (dt>0 && dt<ContactSyncManager.POLL_INTERVAL)
				dt = (ContactSyncManager.POLL_INTERVAL-dt) + now;
			else
				dt = 0;
			am.setRepeating(AlarmManager.RTC, dt, ContactSyncManager.POLL_INTERVAL, pi);
		} else {
			am.cancel(pi);
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void sync_started() {
		ContactSyncManager.set_last_poll(System.currentTimeMillis());
	}

	@Override
	public void sync_done(boolean successful, long time) {
		if (successful) {
			ContactSyncManager.set_fail_count(0);
			csm.start_avatar_sync();
		} else {
			int fail_count = ContactSyncManager.get_fail_count();
			fail_count++;
			ContactSyncManager.set_fail_count(fail_count);
			if (fail_count<3) {
				Context ctxt = App.context();
				Intent intent = new Intent(ctxt, ContactService.class);
				intent.setAction(ACTION_FORCE_REFRESH);
				PendingIntent pi = PendingIntent.getService(ctxt, 0, intent, 0);
				AlarmManager am = (AlarmManager) ctxt.getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC, time+1000*60, pi);
			} else {
				Log.w("contact sync failed, retried 3 times");
			}
		}
		// The service stops after each finished sync; the avatar purge runs as its own AsyncTask.
		stopSelf();
	}

	@Override
	public void sync_forced() {
		Log.v("contact sync_forced");
	}

	@Override
	public void sync_not_started() {
		stopSelf();
	}
}
