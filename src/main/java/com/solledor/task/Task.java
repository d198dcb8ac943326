/*
 * Base for serializable background actions. execute hands the task to TaskService, which calls
 * send and then broadcasts the task on ACTION_BROADCAST. Subclasses supply send and the error
 * text, and may override the error intent, the PendingIntent and the lifespan.
 */
package com.solledor.task;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solledor.app.App;
import com.solledor.net.FailWhale;
import com.solledor.util.Log;

import java.io.Serializable;

public abstract class Task implements Serializable {
	
	public final int command;
	/**
	 * Stamped by TaskService on the first attempt only, so retries keep the original start time.
	 */
	public Long time;
	public boolean success = false;
	final String ACTION_BROADCAST;
	Integer notification_id;
	
	public Task(String ACTION_BROADCAST, int command) {
		this.ACTION_BROADCAST = ACTION_BROADCAST;
		this.command = command;
	}
	
	public void execute() {
		App.context().startService(TaskService.intent(this));
	}
	
	
	public abstract void send(TaskService.Interface task_service) throws FailWhale, TaskFailure;
	public abstract String error_msg();
	
	public String error_description_msg() {
		return "Tap to retry.";
	}
	public Intent error_intent() {
		return null;
	}
	public PendingIntent error_pi(Context context, Intent intent) {
		return null;
	}
	
	public void remove_from_failures() {
		// Once the shared failure map is empty, the network-problem notification is dismissed too.
		if (notification_id != null)
		TaskService.failures.remove(notification_id);
		if (TaskService.failures.size() == 0)
		TaskService.dismiss_network_unavailable_notification();
	}
	public void dismiss_notification() {
		// While notification_id is still null, unboxing it throws, and the catch only logs a
		// warning.
		try {
			((NotificationManager)App.context().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notification_id);
		} catch (Exception e) {
			Log.w("Failed dismissing notification");
		}
	}	
	
	protected long lifespan() {
		return 0;
	};
	
	public boolean is_expired() {
		// A lifespan of zero never expires. With lifespan 60000 and time 1000, the task counts as
		// expired once the clock passes 61000.
		return (lifespan() != 0 && time != null && time + lifespan() < System.currentTimeMillis());
	}
}
