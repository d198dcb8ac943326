/*
 * Schedules and runs background polling. setAlarmEnabled arms a repeating wake-up alarm that
 * starts this service, or cancels it, and picks the period from the smallest poll interval among
 * all columns. Each start records "last_poll", calls update() on every column whose persistence
 * reports it is due, and remembers those ids. A NOTIFY_POLL_SERVICE broadcast carrying a
 * "column_id" removes that id, and the service stops itself once the set is empty.
 */
package com.solledor.column;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.solledor.app.App;

import java.util.HashSet;

public final class PollService extends Service {

	// Helper

	public static void setAlarmEnabled(boolean b) {
		final Context ctxt = App.context();
		// The same request code and intent each time let cancel match the alarm armed earlier.
		PendingIntent pi = PendingIntent.getService(ctxt, 0, new Intent(ctxt, PollService.class), 0);
		AlarmManager am = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
		if (b) {
			Integer min_interval = null;
			ColumnPreferences cp = new ColumnPreferences();
			for (Column c : ColumnManager.the.columns) {
				int interval = cp.poll_interval(c.id);
				if (min_interval == null || interval < min_interval) min_interval = interval;
			}
			// With no columns, min_interval stays null and the exact 3-minute alarm is used.
			boolean inexact = min_interval != null && min_interval >= 15;
			// 60*60*1000/4 is 900000 ms (15 minutes) and /20 is 180000 ms (3 minutes).
			final long POLL_INTERVAL = inexact? 60 * 60 * 1000 / 4 : 60 * 60 * 1000 / 20;
			long now = System.currentTimeMillis();
			long start_time = 0;// a time in the past fires immediately
			long dt = now - prefs(ctxt).getLong("last_poll", 0);
			// Example: with a 180000 ms period and the last poll 60000 ms ago, the first alarm
			// fires in 120000 ms; a never-stored "last_poll" of 0 makes dt exceed the period, so
			// it fires immediately.
			if (dt > 0 && dt < POLL_INTERVAL) start_time = now + POLL_INTERVAL - dt;
			if (inexact) {
				am.setInexactRepeating(AlarmManager.RTC_WAKEUP, start_time, POLL_INTERVAL, pi);
			} else {
				am.setRepeating(AlarmManager.RTC_WAKEUP, start_time, POLL_INTERVAL, pi);
			}
		} else {
			am.cancel(pi);
		}
	}

	private static SharedPreferences prefs(Context ctxt) {
		return ctxt.getSharedPreferences("PollService", Context.MODE_PRIVATE);
	}

	// Service

	private final HashSet<Integer> ids = new HashSet<Integer>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int id = intent.getIntExtra("column_id", -1);
			// An unknown or missing id (-1) removes nothing.
			ids.remove(id);
			if (ids.isEmpty()) stopSelf();
		}
	};

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
	@Override public void onCreate() {
		super.onCreate();
		registerReceiver(receiver, new IntentFilter("com.solledor.app.NOTIFY_POLL_SERVICE"));
	}
	@Override public void onStart(Intent intent, int startId) {
		// Routes the legacy onStart callback into onStartCommand so both do the same work.
		onStartCommand(intent, 0, startId);
	}
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor e = prefs(this).edit();
		e.putLong("last_poll", System.currentTimeMillis());
		// Commits the poll time first so setAlarmEnabled can delay its next start from it.
		e.commit();

		for (Column c : ColumnManager.the.columns) {
			if (c.persistence.poll_tiem_yet()) {
				ids.add(c.id);
				c.update();
			}
		}
		// Stops at once when no column is due; otherwise it waits for the broadcasts.
		if (ids.isEmpty()) stopSelf();

		// A killed service is not restarted; the next alarm starts it again.
		return START_NOT_STICKY;
	}
	@Override public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}
}
