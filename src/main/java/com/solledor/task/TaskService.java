/*
 * Runs queued tasks one at a time on the IntentService worker thread. Each task is read from the
 * "comp" extra, has its stale notifications and failure entry cleared, and is sent with a callback
 * that drives an ongoing progress notification. It is then broadcast back on its ACTION_BROADCAST
 * whether it succeeded or failed. Failures judged to be network trouble go into the static
 * failures map for auto retry and share one connection-problem notification. Other failures get a
 * per-task error notification that resends the task when tapped.
 */
package com.solledor.task;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.MainActivity;
import com.solledor.net.FailWhale;

import java.util.HashMap;

public class TaskService extends IntentService {
	/**
	 * Keyed by each failed task's notification id, and shared statically with Task and
	 * TaskFailure.
	 */
	public static final HashMap<Integer, TaskFailure> failures = new HashMap<Integer, TaskFailure>();
	/**
	 * Window, in milliseconds, around the last connection drop within which a failure is blamed on
	 * the network.
	 */
	public static final long NETWORK_SWITCH_LIMBO = 15000l;
	public static int NOTIFICATION_NETWORK_ISSUE = 634;
	
	Interface callback;
	private RemoteViews upload_content_view;
	protected final Notification note = new Notification(R.drawable.blackbird, "Updating Status", System.currentTimeMillis());
	protected final Handler handler = new Handler();
	protected int POSTING_NOTIFICATION() { return 887234683; }
	
	private static int counter = 0;
	
	public static interface Interface {
		public void update_note_image_upload(float progress, String serv);
		public void update_note_description(String desc);
		public Handler handler();
		public void clear_upload_content_view();
	}
	
	public TaskService() {
		super("TaskService");
	}
	
	protected TaskService(String name) {
		super(name);
	}
	
	private RemoteViews upload_content_view() {
		if (upload_content_view == null)
			upload_content_view = new RemoteViews(getPackageName(), R.layout.notification_image_upload);
		return upload_content_view;
	}
	
	public static Intent intent(Task task) {
		Intent intent = new Intent(App.context(), TaskService.class);
		intent.putExtra("comp", task);
		return intent;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// Asks the system to redeliver the intent if the process dies before handling completes,
		// so a queued task is not lost.
		return START_REDELIVER_INTENT;
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		callback = new Interface() {
					
					@Override
					public void update_note_image_upload(float progress, String serv) {
						RemoteViews content_view = upload_content_view();
						// Progress is scaled by 100 and truncated: 0.427 shows "42%" and sets the
						// bar to 42 of 100.
						content_view.setTextViewText(R.id.notification_percentage, (int)(progress * 100) + "%");
						content_view.setProgressBar(R.id.notification_progress_bar, 100, (int)(progress * 100), false);
						content_view.setTextViewText(R.id.notification_text, "Uploading image to " + serv + "…");
						note.contentView = content_view;
						manager().notify(POSTING_NOTIFICATION(), note);
					}
					
					@Override
					public void update_note_description(String desc) {
						note.setLatestEventInfo(TaskService.this, "Updating Status", desc, note.contentIntent);
						manager().notify(POSTING_NOTIFICATION(), note);
					}
					
					@Override
					public Handler handler() {
						return handler;
					}
					
					@Override
					public void clear_upload_content_view() {
						upload_content_view = null;
					}
				};

		
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(String.valueOf(POSTING_NOTIFICATION()));
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		// Tapping the ongoing posting notification opens MainActivity, with the notification id as
		// the intent's action.
		note.contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
    
    protected void onHandleIntent(Intent intent) {
        Task task = (Task)intent.getSerializableExtra("comp");
        try {
        	// Clearing old notifications and the failure entry first means a retry starts fresh
        	// and re-registers only if it fails again.
        	dismiss_network_unavailable_notification();
        	task.dismiss_notification();
        	task.remove_from_failures();
        	if (task.time == null)
        	    task.time = System.currentTimeMillis();
            task.send(callback);
            // success is set only after send returns, so a failure broadcast carries false.
            task.success = true;
            send_broadcast(task);
        } catch (FailWhale e) {
        	failed(new TaskFailure(task, e));
        } catch (TaskFailure e) {
        	failed(e);
        }
        manager().cancel(POSTING_NOTIFICATION());
    }
    
    private void failed(TaskFailure e) {        	        	
        	// An id is assigned once and reused on later failures. It must exist before
        	// add_to_failures uses it as the map key.
        	e.task.notification_id = e.task.notification_id == null ? uid() : e.task.notification_id;
        	String error_msg = e.task.error_msg();
        	String retry_msg = e.task.error_description_msg();
        	
        	// The network is blamed when the device is offline, when the failure falls within 15 s
        	// of the last drop, or when the message shows a timeout. For example, a drop at 100000
        	// and a failure at 110000 differ by 10000, which is under the limit.
        	if (!App.network_connected() || Math.abs(e.time - App.last_connection_drop) < NETWORK_SWITCH_LIMBO || (e.possibly_network_problem)) {
        		retry_msg = "Will auto retry. Tap to edit.";
        		// A timeout gives possibly true and definitely false, while the other network
        		// cases give definitely true. Either way, the check below picks the shared
        		// notification.
        		e.definitely_network_problem = !e.possibly_network_problem;
        		e.add_to_failures();
        		App.NetworkStateListener.check_for_failures(5000, null);
        	} else
        		if (error_msg == null && e.getMessage() != null)			
        			error_msg = e.getMessage();


        if (e.definitely_network_problem || e.possibly_network_problem)
        	network_unavailable_notification();
        else
        	e.notify_error(error_msg, retry_msg);

        // Failures are broadcast too, so receivers learn the outcome either way.
        send_broadcast(e.task);
	}
    
    protected static NotificationManager manager() {
    	return (NotificationManager)App.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    private void send_broadcast(Task task) {
        Intent intent = new Intent(task.ACTION_BROADCAST);
        intent.putExtra("task", task);
        sendBroadcast(intent);
    }
        
    private int uid() {
    	// Seconds since the epoch plus a rising counter, so two failures in the same second still
    	// get distinct ids.
    	return (int)(System.currentTimeMillis() / 1000) + counter++;
    }
    

    
    /**
     * One notification stands for all network failures, however many there are; notify errors are
     * swallowed.
     */
    public static void network_unavailable_notification() {
    	String error_msg = "Connection problems.";
    	String retry_msg = "Auto retry when network returns.";
    	Notification note = new Notification(R.drawable.blackbird_down, error_msg, System.currentTimeMillis());
		note.setLatestEventInfo(App.context(), error_msg, retry_msg, note.contentIntent);
        		
		Intent intent = new Intent(App.context(), MainActivity.class);
		intent.setAction(String.valueOf(NOTIFICATION_NETWORK_ISSUE));
		note.contentIntent = PendingIntent.getActivity(App.context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		note.flags |= Notification.FLAG_AUTO_CANCEL;

		try {
			manager().notify(NOTIFICATION_NETWORK_ISSUE, note);
		} catch (Exception e) {}
    }
    
    public static void dismiss_network_unavailable_notification() {
    	try {
    		manager().cancel(NOTIFICATION_NETWORK_ISSUE);
    	} catch (Exception e) {}
    }
}
