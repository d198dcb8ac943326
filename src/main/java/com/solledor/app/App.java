/*
 * Sets a static singleton and a screen-density scale as soon as the context is attached, then in
 * onCreate initializes prefs, accounts and columns, arms three alarms when
 * AccountManager.can_tweet(), and registers a connectivity receiver. Each connectivity broadcast
 * is logged, a drop's time is stored, and a failure check is posted to the main handler. Under
 * check_lock that check walks TaskService.failures: it drops expired tasks, and it marks failures
 * close in time to a connection drop as network problems. Once connected it re-runs those tasks
 * and cancels their notifications.
 */
package com.solledor.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.solledor.column.ColumnManager;
import com.solledor.column.PollService;
import com.solledor.column.WakeupAlarm;
import com.solledor.contacts.ContactService;
import com.solledor.net.AccountManager;
import com.solledor.net.TrackingRestClient;
import com.solledor.task.Task;
import com.solledor.task.TaskFailure;
import com.solledor.task.TaskService;
import com.solledor.util.Log;


/**
 * Application singleton, set when its context is attached, before anything reads it; the static
 * helpers below dereference it, so they must not run before that.
 */
public final class App extends Application {
	/**
	 * Scale against the high-density bucket, densityDpi/240: at 320 dpi it is 1.333, at 160 dpi it
	 * is 0.667.
	 */
	private float dip;
	private static App the;
	public Handler handler;
	/**
	 * Serializes passes over TaskService.failures, so two posted checks never walk or change the
	 * map at once.
	 */
	public static Object check_lock = new Object();
	/**
	 * Wall-clock ms of the latest connection drop, 0 until one is seen; failure times are compared
	 * against it.
	 */
	public static long last_connection_drop = 0;

	public static boolean hdpi;
	/**
	 * Avatar size passed through dp(): 73 on high density or denser, 50 below.
	 */
	public static int avatar_metric;

	/**
	 * The host may create the manifest's receivers, whose static fields call dp(), before onCreate:
	 * the singleton and the screen metrics are set as soon as the context is attached.
	 */
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);
		the = this;
		init();
	}

	@Override
	public void onCreate()
	{
		Prefs.init();
		AccountManager.init();
		ColumnManager.init();
		// The poll, contact and wakeup alarms are enabled only for an account that can tweet;
		// otherwise they are left as they were.
		if(AccountManager.can_tweet()) PollService.setAlarmEnabled(true);
		if(AccountManager.can_tweet()) ContactService.setAlarmEnabled(true);
		if(AccountManager.can_tweet()) WakeupAlarm.setAlarmEnabled(true);
		new TrackingRestClient().track_app_open();

		// Created in onCreate, so it posts to the main thread; until it exists,
		// check_for_failures(long, ...) schedules nothing.
		handler = new Handler();
		// Registered after the handler exists, so the first broadcast's posted check is not
		// dropped.
		network_state_listener.register(this);
		super.onCreate();
	}

	@Override
	public void onTerminate()
	{
		network_state_listener.unregister();
		super.onTerminate();
	}

	private void init()
	{
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		dip = (float)metrics.densityDpi/DisplayMetrics.DENSITY_HIGH;

		App.hdpi = metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
		App.avatar_metric = App.hdpi ? 73 : 50;
	}

	public static Context context() { return the.getApplicationContext(); }

	/**
	 * The product is truncated toward zero: at 160 dpi, dp(10) is (int)6.67, which is 6.
	 */
	public static int dp(int px) { return (int)(the.dip*px); }
	public static boolean in_wifi_mode()
	{
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) return false;
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if(ni == null) return false;
	    // A missing manager or no active network counts as not on Wi-Fi.
	    return ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected();
	}

	public static boolean network_connected()
	{
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm == null) return false;
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    if(ni == null) return false;
	    return ni.isConnected();
	}


	private NetworkStateListener network_state_listener = new NetworkStateListener();
	public static class NetworkStateListener extends BroadcastReceiver
	{
		/**
		 * Kept so unregister uses the same context; unregister before any register does nothing.
		 */
		Context ctx;
		public void register(Context context)
		{
			ctx = context;
			IntentFilter filter = new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			ctx.registerReceiver(this, filter);
		}

		public void unregister()
		{
			if(ctx != null) ctx.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null && intent.getAction() != null &&
			          intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

			      // The extra describes the network whose state changed, which need not be the
			      // active one.
			      NetworkInfo network_info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			      if (network_info != null)
			      {

			    	  if(network_info.isConnected())
			    	  {
			    		  Log.v(network_info.getTypeName().toUpperCase() + " CONNECTION UP");
			    		  TaskService.dismiss_network_unavailable_notification();
			    	  }
			    	  else
			    	  {
			    		  Log.w(network_info.getTypeName().toUpperCase() + " CONNECTION DROPPED");
			    		  last_connection_drop = System.currentTimeMillis();
			    	  }

			    	  // Hands this broadcast's network info to the check, so it does not query the
			    	  // active network, and runs it on the next main-loop turn.
			    	  check_for_failures(0, network_info);
			      }
			 }
		}


		/**
		 * Runs under check_lock. An empty failure map just clears the network notice. When no info
		 * is given, the active network decides whether the device counts as connected.
		 */
		private static void check_for_failures(NetworkInfo network_info, Context context)
		{
			synchronized(check_lock)
			{
				if(TaskService.failures.size() == 0)
				{
					TaskService.dismiss_network_unavailable_notification();
					return;
				}

				boolean connected;
				if(network_info == null)
				{
					ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
					network_info = cm.getActiveNetworkInfo();
				}
				connected = network_info != null && network_info.isConnected();

				Log.w("CHECK_FOR_FAILURES connected = " + connected);
				NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Iterates a snapshot of the keys, so entries removed inside the loop don't
				// disturb iteration.
				for(int id : new java.util.ArrayList<Integer>(TaskService.failures.keySet()))
				{
					TaskFailure tf = TaskService.failures.get(id);
					Task task = tf != null ? tf.task : null;
					// While connected, null entries and known network failures leave the map; the
					// local tf still drives the retry below.
					if(connected && (tf == null || tf.definitely_network_problem))
					{
						TaskService.failures.remove(id);
					}

					if(tf != null && task != null)
					{
						if(task.is_expired())
						{
							Log.w("Task to old to retry");
							task.remove_from_failures();
							continue;
						}

						if(tf.possibly_network_problem)
						{
							// Failure at 10,000 ms, drop at 11,500, limbo 3,000: the gap of 1,500
							// is under the limbo, so the failure becomes a definite network
							// problem. With no drop nearby and more than the limbo since the
							// failure, it is given up and reported. Inside the limbo it waits for
							// a later check.
							if(Math.abs(last_connection_drop-tf.time) < TaskService.NETWORK_SWITCH_LIMBO)
							{
								tf.definitely_network_problem = true;
							}
							else if(System.currentTimeMillis()-tf.time > TaskService.NETWORK_SWITCH_LIMBO)
							{
								tf.task.remove_from_failures();
								tf.notify_error(null, null);
							}
						}

						if(connected && tf.definitely_network_problem)
						{
							tf.task.execute();
							// The failure map's key doubles as the notification id.
							nm.cancel(id);
						}
					}
				}
			}
		}

		public static void check_for_failures(long delay, final NetworkInfo network_info)
		{
			// Returns quietly before onCreate has set the handler.
			if(App.the == null || App.the.handler == null) return;
			App.the.handler.postDelayed(new Runnable() {
					public void run() {
						check_for_failures(network_info, context());
					}
			}, delay);
		}
	};

	@Override
	public void onLowMemory() {
		Log.w("App.onLowMemory()");
		super.onLowMemory();
		ColumnManager.the.use_less_memory_bitch();
	}

}
