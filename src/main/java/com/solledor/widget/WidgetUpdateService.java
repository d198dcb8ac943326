/*
 * Base for widget services: each start stops the service unless columns are initialised, an
 * AppWidgetManager exists and a widget of the subclass's widget_type is placed. Otherwise handle
 * runs on a new minimum-priority thread under the lock of the subclass's Class, so calls never
 * overlap. Listed errors are dropped silently; other exceptions go to Log.track.
 */
package com.solledor.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;

import com.solledor.column.ColumnManager;
import com.solledor.util.Log;

import java.util.ConcurrentModificationException;

abstract public class WidgetUpdateService extends Service {
	
	protected AppWidgetManager manager = null;
	protected ComponentName widget = null;
	
	abstract Class<?> widget_type();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		init(intent);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		init(intent);
		// A sticky restart delivers a null intent, which handle must accept.
		return START_STICKY;
	}
	
	protected void init(final Intent intent) {
		if(!ColumnManager.initialised()) {
			Log.w("Columns not initalized");
			stopSelf();
			return;
		}
		manager = AppWidgetManager.getInstance(this);
		if(manager==null) {
			Log.w("Failed to get widget manager");
			stopSelf();
			return;
		}
		ComponentName widget = new ComponentName(this, widget_type());
		int[] widget_ids = manager.getAppWidgetIds(widget);
		if(widget_ids==null || widget_ids.length==0) {
			stopSelf();
			return;
		}
		
		// Handling is done on a low-priority background thread.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					synchronized (WidgetUpdateService.this.getClass()) { handle(intent); }
				} catch(OutOfMemoryError e) {
				} catch(ConcurrentModificationException e) {
				} catch (NoSuchMethodError e) {
				} catch (DeadObjectException e) {
				} catch(Exception e) {
					Log.track(e);
				}
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		
	}
	
	/**
	 * Runs under the lock of the widget's service class, so overlapping threads run the overrides
	 * one at a time (synchronized here would not pass to them).
	 */
	protected void handle(final Intent intent) throws DeadObjectException {}

}
