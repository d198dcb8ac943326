/*
 * Sends a composed post as a background task. execute() starts PostalService with an intent built
 * from this task, and send() does the work in three steps: it uploads each pending picture and
 * splices the returned URL into the text, then posts to each selected account, then throws a
 * TaskFailure if any account is still left. Successful files and accounts are removed from the
 * composition as they finish. The error intent therefore carries a task that holds only the work
 * still undone. The long-post steps run only when LONGER_ENABLED is true.
 */
package com.solledor.compose;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.solledor.app.App;
import com.solledor.column.Chirp;
import com.solledor.column.ColumnManager;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.net.MultipartRestClient;
import com.solledor.net.TrackingRestClient;
import com.solledor.net.SolleDorRestClient;
import com.solledor.net.TwitpicRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.net.YfrogRestClient;
import com.solledor.task.Task;
import com.solledor.task.TaskFailure;
import com.solledor.task.TaskService;
import com.solledor.util.Log;

import java.io.File;
import java.util.ListIterator;

public class CompositionTask extends Task
{
	public static final String ACTION_COMPOSE    = "ACTION_COMPOSE";

	/**
	 * Compile-time switch. While it is false, longer() and longer_link() never run and
	 * longer_used_account stays null.
	 */
	public final static boolean LONGER_ENABLED = false;
	
	// task parameters
	public Composition       comp;
	/**
	 * Computed once in the constructor. It selects the base-class error handling and the 30-minute
	 * lifespan for check-ins.
	 */
	public final boolean     is_fsq_checkin;

	// task state
	  public String                   pic_message; // contains text content that we send with the picture
	  AccountManager.Account        longer_used_account;
	  /**
	   * Holds the last failure from a type-0 account in post(). error_description_msg() turns it
	   * into the user-facing message.
	   */
	  FailWhale                     service_post_fail_whale;
	  /**
	   * Id of the update posted with longer_used_account. While it is 0, longer_link() does
	   * nothing.
	   */
	  long longer_update_id = 0;
    	
	public CompositionTask(Composition c)
	{
		super(ACTION_COMPOSE, 0);
		comp = c;
		is_fsq_checkin = c instanceof Composition.FoursquareCheckin;
	}			
	
	// used by Task	
	public void send(final TaskService.Interface task_service) throws FailWhale, TaskFailure
	{		
		// Cleared so that a retry cannot report a failure left over from an earlier attempt.
		service_post_fail_whale = null;
		
		// handle pictures
		if (pic_message == null) pic_message = this.comp.text;
		// Each PIC_LINKS entry is removed from the caption; replaceAll treats each entry as a
		// regular expression.
		if (pic_message != null)
			for (String dummy : Composition.PIC_LINKS)
				pic_message = pic_message.replaceAll(dummy, "");
		upload_pictures(task_service);
		
		// handle longer
		if (LONGER_ENABLED)
			longer(task_service);
		
		// send out posts
		post(task_service);
		
		// link to longer if needed
		if (LONGER_ENABLED)
			longer_link();
		
		// error reporting
		if (this.comp.accounts.size() > 0 ) 
		{			
			// post() removes every account that succeeded, so any account still here failed, and
			// only the first is named. Example: if type_title() returns "abc", the message is "Abc
			// did not update."
			final AccountManager.Account ac = this.comp.accounts.get(0);
			String name = ac.type_title();
			String name_cpt = name;
			if (name.length()>1) name_cpt = name.substring(0,1).toUpperCase() + name.substring(1,name.length());
			throw new TaskFailure(this, name_cpt+" did not update.");
		}
	}

	/**
	 * Any FailWhale is logged and rethrown as a TaskFailure, so send() stops before post() runs.
	 */
	private void upload_pictures(final TaskService.Interface task_service) throws TaskFailure 
	{		
		try
		{
			String t = ComposeActivity.get_persistent_value("photo_service");
			// Falls back to "yfrog" when the stored setting is null or blank. picture_uploader()
			// reads the setting again and picks the twitpic client only for the exact value
			// "twitpic".
			final String photo_service = t != null && t.trim().length() != 0 ? ComposeActivity.get_persistent_value("photo_service") : "yfrog"; 

			final ListIterator<String> it = comp.pending_files.listIterator();
			final AccountManager.Account ac = figure_out_upload_account(this.comp);
						
			while (it.hasNext())
			{
				task_service.update_note_description("Uploading image to " + photo_service + "\u2026");

				// A new client is made for each file, each with its own progress listener.
				MultipartRestClient client = picture_uploader();
				client.service_name = photo_service;
				client.progress_listener = new MultipartRestClient.ProgressListener()
				{
					public void onProgressUpdate(float progress)
					{
						task_service.update_note_image_upload(progress,photo_service);
					}
					public void onUploadComplete()
					{
						task_service.update_note_description("Getting image link from " + photo_service + "\u2026");
					}
				};
				
				final String path = it.next();
				if (path == null || path.trim().length() == 0) throw new TaskFailure(this, "Invalid file path.");
				final File file = new File(path);
				if (file.getName() == null || file.getName().trim().length() == 0) throw new TaskFailure(this, "File has no name.");
				if (!file.exists()) throw new TaskFailure(this, "File " + file.getName() + " does not exist.");
				if (!file.canRead()) throw new TaskFailure(this, "Cannot read from file: " + file.getName());
				if (file.length() == 0) throw new TaskFailure(this, "File " + file.getName() + " is empty.");
				
				// upload the picture
				String url = client.upload_pic(file, ac, this.pic_message);

				// hide the external photo url
				task_service.clear_upload_content_view();

				if (url == null || url.length() == 0) throw new TaskFailure(this, "Invalid url.");

				// Takes the first placeholder, in PIC_LINKS order, that occurs in the text.
				String dummy_link = null;
				for (String li : Composition.PIC_LINKS)
					if (comp.text.contains(li)) {
						dummy_link = li;
						break;			
					}
				
				if (dummy_link == null)
					this.comp.text += " "+url; // pictures wasn't being used?!
				else {
					this.comp.text = this.comp.text.replaceFirst(dummy_link, url); // XXX assumes dummy is only occurrence
					// Adds the growth of the text to additional_chars. Example: a 25-character URL
					// replacing a 10-character placeholder adds 15.
					this.comp.additional_chars += url.length() - dummy_link.length();
				}
				
				// The file is removed only after its URL is in the text, so a failure earlier
				// leaves it pending for a retry.
				it.remove();
				
				if(photo_service.equals("twitpic"))
					new TrackingRestClient().track_image_upload(ac, "tp");
				else
					new TrackingRestClient().track_image_upload(ac, "yf");
			}
		} catch (FailWhale failwhale) {
			Log.w(failwhale);
			throw new TaskFailure(this, failwhale);
		}
		
		// Any placeholder still in the text means a picture link was never filled in.
		if (this.comp.text != null) 
			for (String li : Composition.PIC_LINKS)
				if (this.comp.text.contains(li)) throw new TaskFailure(this, "Missing picture.");
	}
	
	/**
	 * Uses AccountManager.twt when the composition includes it. Otherwise it uses the selected
	 * type-0 account with the smallest uid, and falls back to AccountManager.twt when none is
	 * selected. Example: selected type-0 accounts with uids 7 and 3 give the account with uid 3.
	 */
	private static AccountManager.Account figure_out_upload_account(Composition comp)
	{
		if (!comp.accounts.contains(AccountManager.twt))
		{
			AccountManager.Account lowest = null;
			for (AccountManager.Account ac: comp.accounts)
			{
				// twitter account with the lowest uid
				if (ac.type == 0 && (lowest == null || ac.uid() < lowest.uid()))
					lowest = ac;
			}
			if (lowest == null) lowest = AccountManager.twt; 
			return lowest;
		}
		return AccountManager.twt;
	}
	
	private MultipartRestClient picture_uploader() {
		return "twitpic".equals(ComposeActivity.get_persistent_value("photo_service")) ? new TwitpicRestClient() : new YfrogRestClient();
	}

	// used by Task
	private void longer(final TaskService.Interface task_service) throws TaskFailure
	{
		// Runs only while comp.longer is unset, so a retry does not create a second long post, and
		// only for text over 140 characters.
		if (this.comp.longer == null && this.comp.text != null && this.comp.text.length() > 140)
		{
			final AccountManager.Account ac = figure_out_upload_account(this.comp);
			// Returns early when the fallback account was chosen but is not among the selected
			// accounts.
			if (!this.comp.accounts.contains(ac)) return;
			try
			{
				task_service.update_note_description("Long post using deck.ly");
				SolleDorRestClient client = new SolleDorRestClient(ac);
				this.comp.longer = client.longer(ac.uid(),this.comp.text);
				longer_used_account = ac;
			} catch (FailWhale failwhale) {
				failwhale.printStackTrace();
				throw new TaskFailure(this, failwhale);
			}
		}
	}

	private void longer_link() 
	{
		if (this.comp.longer != null && longer_used_account != null) {
			// Linking needs the update id that post() recorded. A failure here is only logged and
			// does not fail the task.
			if (longer_update_id != 0)
				try {
					new SolleDorRestClient(null).link(this.comp.longer.id, longer_update_id, this.comp.longer.token);
				} catch (FailWhale failwhale) {
					Log.w(failwhale);
				}
		}
	}
	
	// used by Task
	private void post(final TaskService.Interface task_service)  throws TaskFailure 
	{
		// Posts to each account in turn. A success is removed from the list; a failure is logged
		// and kept, so the other accounts still get their posts and send() reports the failure.
		ListIterator<AccountManager.Account> it = this.comp.accounts.listIterator();
		
		while (it.hasNext())
		{
			final AccountManager.Account ac = it.next();
			try
			{
				task_service.update_note_description(description(ac));
				
				final Chirp chirp = this.comp.send(ac);
				
				new TrackingRestClient().track_post(ac);
				
				// column_type is read here, outside the Runnable, and ColumnManager is updated
				// through the service's handler rather than from this thread.
				final int column_type = this.comp.column_type();
				if (chirp != null)
					task_service.handler().post(new Runnable()
					{
						public void run() { ColumnManager.the.add(chirp, column_type, ac); }
					});
				// Records which update belongs to the long post, so that longer_link() can attach
				// the two.
				if (longer_used_account != null && longer_used_account.id == ac.id && chirp != null)
					longer_update_id = chirp.id;

				it.remove();
				
			} catch (FailWhale failwhale) {
				// Only type-0 failures are kept, and a later one overwrites an earlier one.
				if (ac.type == 0) service_post_fail_whale = failwhale;
				Log.w(failwhale);
				continue; // i guess.
			}
		}
	}

	private static String description(AccountManager.Account ac) {
		String s;
		switch (ac.type) {
		default: s = "Unknown action"; break;
		case 0: s = "Tweeting as " + ac.screen_name; break;
		case 1: s = "Posting to Facebook"; break;
		case 2: s = "Posting to Google Buzz"; break;
		case 3: s = "Shouting to Foursquare"; break;
		}
		return s;
	}

	@Override
	public void execute() {
		App.context().startService(PostalService.intent(this).setClass(App.context(), PostalService.class)); // start foreground service for network posting
	}			

	@Override
	public PendingIntent error_pi(Context context, Intent intent)
	{
		// Non-check-in tasks open the error intent directly as an activity, replacing any pending
		// intent with request code 0.
		if (!is_fsq_checkin)
			return PendingIntent.getActivity(context, 0 , intent, PendingIntent.FLAG_CANCEL_CURRENT );
		else
			return super.error_pi(context, intent);
	}
	
	@Override
	public Intent error_intent() {
		Intent i;
		if (!is_fsq_checkin) {
			i = new Intent(App.context(), ComposeActivity.class);
			i.putExtra("mode", ComposeIntent.mode(comp));
			// The task carries its composition, which by now holds only the failed accounts and
			// the files not yet uploaded.
			i.putExtra("task", this);
			i.putExtra("failed_post", true);
		} else {
			i = super.error_intent();
		}
		return i;
	}	

	@Override
	public String error_description_msg() {
		String s = null;
		// A message extracted from a stored type-0 failure takes precedence. Otherwise check-ins
		// use the base message and other posts use "Tap to edit."
		if (service_post_fail_whale != null) {
			s = TwitterRestClient.get_error_msg(service_post_fail_whale);	
			if (s != null) 
				return s;
		}
		if (is_fsq_checkin) {
			s = super.error_description_msg();
		} else {
			s = "Tap to edit.";
		}
		return s;
	}

	@Override
	public String error_msg() {
		return null;
	}

	@Override
	protected long lifespan() {
		// 30 × 60 × 1000 = 1,800,000 ms.
		return is_fsq_checkin ? 30l * 60l * 1000l : super.lifespan();  // fsq checkin task will last for 30 minutes
	}

		
}
