/*
 * Service woken by a repeating alarm every 15 minutes; each start stores the time in private
 * preferences, sends a tracking ping and stops itself. setAlarmEnabled uses that stored time so
 * the next wakeup falls 15 minutes after the previous one.
 */
package com.solledor.column;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.solledor.app.App;
import com.solledor.net.TrackingRestClient;

public class WakeupAlarm extends Service {
	final static long MINUTES = 60000;
	
	@Override public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setAlarmEnabled(boolean enabled) {
		Context ctxt = App.context();
		// The same request code and intent give a matching PendingIntent, so cancel removes the
		// alarm set earlier.
		PendingIntent pi = PendingIntent.getService(ctxt, 0, new Intent(ctxt, WakeupAlarm.class), 0);
		AlarmManager am = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		if (enabled) {
			long now = System.currentTimeMillis();
			long last = prefs(ctxt).getLong("last_wakeup", 0L);
			long dt = now - last;
			// Example: last wakeup 5 minutes ago gives a first trigger 10 minutes from now.
			// Otherwise the trigger time is 0, already past, so it fires at once.
			if (dt > 0 && dt < 15 * MINUTES)
				dt = 15 * MINUTES - dt + now;
			else
				dt = 0;
			am.setRepeating(AlarmManager.RTC_WAKEUP,dt,15 * MINUTES,pi);
		} else {
			am.cancel(pi);
		}
	}
	
	private static SharedPreferences prefs(Context ctxt) {
		return ctxt.getSharedPreferences("WakeupAlarm",Context.MODE_PRIVATE);
	}
	
	@Override public void onCreate() {
		super.onCreate();
	}
	
	@Override public void onStart(Intent intent, int startId) {
		onStartCommand(intent,0,startId);
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		SharedPreferences.Editor edit = prefs(this).edit();
		edit.putLong("last_wakeup",System.currentTimeMillis());
		edit.commit();
		new TrackingRestClient().track_ping();
		// START_NOT_STICKY means the system does not restart the service if it is killed; the next
		// alarm starts it again.
		stopSelf();
		return START_NOT_STICKY;
	}
}
