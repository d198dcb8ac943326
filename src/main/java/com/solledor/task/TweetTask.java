/*
 * Performs a favorite, unfavorite, delete, block or spam report on Twitter for TaskService. The
 * Chirp constructor records the tweet id, its payload and the author, whether the payload is a
 * status, a direct message or a search result. The User constructor serves block and spam reports.
 * send calls TwitterRestClient, and for favorites also tracking and contact resync. It then writes
 * the final favorited flag into the cached status held by ColumnManager.
 */
package com.solledor.task;

import com.solledor.column.Chirp;
import com.solledor.column.ColumnManager;
import com.solledor.contacts.ContactSyncManager;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.net.TrackingRestClient;
import com.solledor.net.SolleDorRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.Search;
import com.solledor.twitter.Status;
import com.solledor.twitter.User;
import com.solledor.util.Log;
import com.solledor.util.LongerUtils;

import java.io.Serializable;

public class TweetTask extends Task {
	public static final String ACTION_TWEET = "ACTION_TWEET";
	public static final int FAVE = 1, UNFAVE = 2, DELETE = 3, BLOCK = 4, REPORT_SPAM = 5;
	
	public long id;
	public User user;
	public boolean favorited;
	Serializable data;
	AccountManager.Account account;
	boolean is_status = false;
	boolean is_dm = false;
	boolean is_search = false;
	
	public TweetTask(Chirp chirp, AccountManager.Account account, int command) {
		super(ACTION_TWEET, command);
		this.account = account;
		id = chirp.id;
		data = chirp.data;
		
		if (data instanceof Status) {
			is_status = true;
			user = ((Status)chirp.data).user;
		}
		else if (data instanceof DirectMessage) {
			is_dm = true;
			user = ((DirectMessage)data).sender;
		}
		else if (data instanceof Search) {
			// A search result yields only a name and a user id, so a minimal User is built, with
			// the chirp's user string as both name and screen name.
			is_search = true;
			Search search = (Search)data;
			user = new User();
			user.name = user.screen_name = chirp.user;
			user.id = search.from_user_id;
		}
	}
	
	public TweetTask(User u, int command) {
		super(ACTION_TWEET, command);
		this.user = u;
	}
	
	@Override
	public void send(TaskService.Interface task_service) throws FailWhale {
		String response;
		
		switch (command) {
		case FAVE:
		case UNFAVE: {
			Status status;
			try {
				// Starts at the pre-action state. If the fallback lookup below also throws, send
				// exits with this value still set, so the failure broadcast shows the state
				// unchanged.
				favorited = command != FAVE;
				if (command == FAVE)
					response = new TwitterRestClient(account).favorites_create(id);
				else
					response = new TwitterRestClient(account).favorites_destroy(id);
				status = Status.one(response);
				// The server's reply, not the requested action, decides the final flag.
				favorited = status.favorited;
				if(favorited)
					new TrackingRestClient().track_favourite(account,user.id, id);
				else 
					new TrackingRestClient().track_unfavourite(account,user.id, id);
				ContactSyncManager.resync_twitter_pair(null,account);
			} catch (FailWhale whale) {
				// When the favorite call fails, the current flag is read back from the server
				// instead.
				favorited = new TwitterRestClient().statuses_show(id).favorited;
			}
				
			break;
		}
		
		case DELETE: {
			
			if (is_dm) {
				new TwitterRestClient(account).direct_messages_destroy(id);
			} else {
				new TwitterRestClient(account).statuses_destroy(id);
			}
			// Only tasks built from a Chirp that has text and an account reach the
			// LongerUtils.cont lookup. A failed longer_delete is only logged, so the Twitter
			// delete still counts as success.
			if (text() != null && account != null) {
				LongerUtils.Cont cont = LongerUtils.cont(data);
				if (cont != null)
					try	{ new SolleDorRestClient(account).longer_delete(cont.id); } catch (FailWhale whale) { Log.w(whale); }
			}
			break;
		}
		
		case BLOCK:
		case REPORT_SPAM: {
			boolean block = command == BLOCK;
			for (AccountManager.Account ac : AccountManager.all_composable_accounts()) {
				// The action is applied from each composable account of type 0. A failure on one
				// account is logged and the loop moves on, so these commands never fail from these
				// calls.
				if (ac.type == 0) {
					try {
						if (block)
							new TwitterRestClient(ac).blocks_create(user.id);
						else
							new TwitterRestClient(ac).report_spam(user.id);
					} catch (FailWhale whale) {
						Log.w(whale);
					}
				}
			}
			break;
		}
				
		}
		
		// Runs after the switch, pushing the final flag into the cached column status when one is
		// found.
		if (command == FAVE || command == UNFAVE) {
			Status status = ColumnManager.the.find_twitter_status(id);
			if (status != null) {
				status.favorited = favorited;
			}
		}
	}

	@Override
	public String error_msg() {
		switch(command) {
		case FAVE:
			return "Failed faving the tweet.";
		case UNFAVE:
			return "Failed unfaving the tweet.";
		case DELETE:
			return "Failed deleting tweet.";
		case BLOCK:
			return "Failed blocking " + user.screen_name + ".";
		case REPORT_SPAM:
			return "Failed reporting " + user.screen_name + " as spam.";
		}
		return "Action failed.";
	}
	
	private String text() {
		if (data instanceof Status)
			return ((Status)data).text;
		if (data instanceof DirectMessage)
			return ((DirectMessage)data).text;
		if (data instanceof Search)
			return ((Search)data).text;
		return null;
	}
}
