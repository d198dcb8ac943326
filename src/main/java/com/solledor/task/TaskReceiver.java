/*
 * Unpacks the task from the "task" extra of a result broadcast and hands it to the subclass. Any
 * exception is logged instead of escaping onReceive.
 */
package com.solledor.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.solledor.util.Log;

public abstract class TaskReceiver extends BroadcastReceiver {
	Handler handler;
	
	public void create_handler() {
		handler =  new Handler();
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Runnable r = new Runnable() {
			
			public void run() {
				try {
					Task task = (Task)intent.getSerializableExtra("task");
					TaskReceiver.this.onReceive(task);
				} catch (Exception e) {
					Log.w(e);
				}
			}
		};
		// After create_handler, delivery is posted to that Handler's thread; otherwise it runs
		// inline on the broadcast thread.
		if (handler != null)
			handler.post(r);
		else
			r.run();
	}
	
	public abstract void onReceive(Task task) throws Exception;
}
