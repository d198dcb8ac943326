/*
 * Wraps a failed task with either a cause or a message, flags likely network trouble, and turns
 * itself into an error notification. TaskService fills in the task's notification_id before
 * add_to_failures uses it as the key in the shared failure map.
 */
package com.solledor.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dorrozo.android.app.R;
import com.solledor.app.App;

public class TaskFailure extends Throwable {
	public long time = System.currentTimeMillis();
	String msg;
	Throwable error;
	public Task task;
	public boolean possibly_network_problem = false;
	public boolean definitely_network_problem = false;

	
	public TaskFailure(Task task, Throwable error) {
		this.task = task;
		this.error = error;
		// A cause whose message contains "Connection timed out" marks the failure as possibly
		// network-related.
		if (error != null && error.getMessage() != null && error.getMessage().contains("Connection timed out"))
			possibly_network_problem = true;
	}
	
	public TaskFailure(Task task, String msg) {
		this.task = task;
		this.msg = msg;
	}
		
	public String getMessage() {
		String s;
		if (error != null) {
			s = error.getMessage();
			// Keeps the text after the first colon, so "X: bad" gives " bad". If that colon is the
			// last character, the message is kept whole.
			int i = s == null ? -1 : s.indexOf(":");
			if (i > -1 && i + 1 < s.length())
				s = s.substring(i + 1);
		} else
			s = msg;
		return s;
	}
	
	public void add_to_failures() {
		TaskService.failures.put(task.notification_id, this);
	}
	
	public void notify_error(String error_msg, String retry_msg) {
		if (error_msg == null)
			error_msg = task.error_msg();
		// Falls back to the failure's own message only when the task supplies no error text.
		if (error_msg == null && getMessage() != null) error_msg = getMessage();
		if (retry_msg == null)
			retry_msg = task.error_description_msg();
		
		Intent intent = task.error_intent();
		if (intent == null)
		intent = TaskService.intent(task);
		// A per-id action keeps PendingIntents for different tasks from being treated as equal,
		// which would happen to intents that differ only in extras.
		intent.setAction(String.valueOf(task.notification_id));
		
		Notification note = new Notification(R.drawable.blackbird_down, error_msg, System.currentTimeMillis());
		note.setLatestEventInfo(App.context(), error_msg, retry_msg, note.contentIntent);
		note.contentIntent = task.error_pi(App.context(), intent);
		if (note.contentIntent == null)
		note.contentIntent = PendingIntent.getService(App.context(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		
		manager().notify(task.notification_id, note);
	}
	
	private NotificationManager manager() {
		return (NotificationManager)App.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
