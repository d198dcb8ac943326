/*
 * Carries a like, unlike or comment on a Buzz item through TaskService. The first constructor
 * picks LIKE or UNLIKE from the current like state, and the second sets up COMMENT. send then
 * makes the matching BuzzRestClient call and leaves the outcome in the public fields for the
 * result broadcast.
 */
package com.solledor.task;

import com.solledor.buzz.Actor;
import com.solledor.buzz.Item;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FailWhale;

import java.util.ArrayList;
import java.util.ListIterator;

public class BuzzTask extends Task {
	public static final String ACTION_BUZZ = "ACTION_BUZZ";
	public static final int LIKE = 1, UNLIKE = 2, COMMENT = 3;
	
	public String item_id;
	public String actor_id;
	public boolean user_likes;
	public ArrayList<Actor> likes;
	public Item comment;
	public String text;
	
	/**
	 * This constructor toggles: user_likes true queues UNLIKE and false queues LIKE. likelist is
	 * kept by reference, so send edits the caller's list.
	 */
	public BuzzTask(String item_id, ArrayList<Actor> likelist, boolean user_likes) {
		super(ACTION_BUZZ, user_likes ? UNLIKE : LIKE);
		this.item_id = item_id;
		this.user_likes = user_likes;
		likes = likelist;
	}
	
	public BuzzTask(String item_id, String actor_id, String text) {
		super(ACTION_BUZZ, COMMENT);
		this.item_id = item_id;
		this.actor_id = actor_id;
		this.text = text;	
	}

	@Override
	public void send(TaskService.Interface task_service) throws FailWhale, TaskFailure {
		switch(command) {
		case LIKE: {
			String result = new BuzzRestClient().like(item_id);
			// user_likes flips even when the call returns null; only the list update waits for a
			// non-null result.
			user_likes = true;
			if (result != null && likes != null) 
				likes.add(BuzzRestClient.me());
			break;
		}
		case UNLIKE: {
			String result = new BuzzRestClient().unlike(item_id);
			user_likes = false;
			if (result != null && likes != null) {
				// Removing through the iterator drops every entry whose id equals the current Buzz
				// uid without a ConcurrentModificationException.
				for (ListIterator<Actor> it = likes.listIterator(); it.hasNext();)
				if (it.next().id.equals(AccountManager.buzz.uid))
					it.remove();
			}
			break;
		}
		case COMMENT:
			comment = new BuzzRestClient().add_comment(actor_id, item_id, text);
			break;
		}
	}

	@Override
	public String error_msg() {
		switch(command) {
		case LIKE:
			return "Failed liking the post.";
		case UNLIKE:
			return "Failed unliking the post.";
		case COMMENT:
			return "Failed sending comment.";
		}
		return "Action failed";
	}
}
