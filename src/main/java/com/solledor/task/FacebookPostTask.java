/*
 * Queues a like, unlike or comment on a Facebook post for TaskService. send calls the Graph client
 * and then mirrors the result locally, either by editing the shared likes list or by building a
 * Comment. The result broadcast therefore carries something the UI can show without refetching.
 */
package com.solledor.task;

import com.solledor.graph.Comment;
import com.solledor.graph.User;
import com.solledor.net.AccountManager;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;

import java.util.ArrayList;
import java.util.Date;
import java.util.ListIterator;

public class FacebookPostTask extends Task {
	public static final String ACTION_FB_POST = "ACTION_FB_POST";
	public static final int LIKE = 1, UNLIKE = 2, COMMENT = 3;
	public final String post_id;
	public ArrayList<User> likes;
	public boolean user_likes;
	public Comment comment;
	public String text;
	
	/**
	 * like is the current state, so true yields UNLIKE and false yields LIKE; the likes list is
	 * kept by reference.
	 */
	public FacebookPostTask(ArrayList<User> likes, String post_id, boolean like) {
		super(ACTION_FB_POST, like ? UNLIKE : LIKE);
		this.likes = likes;
		this.post_id = post_id;
		this.user_likes = like;
	}
	
	public FacebookPostTask(String id, String text) {
		super(ACTION_FB_POST, COMMENT);
		this.post_id = id;
		this.text = text;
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

	@Override
	public void send(TaskService.Interface task_service) throws FailWhale {
		switch(command) {
		case LIKE: {
			String result = new FacebookRestClient.Graph().like(post_id);
			user_likes = true;
			// The added entry is assembled from the signed-in account's uid and screen name,
			// because the like call returns only a string.
			if (result != null && likes != null) {
				User profile = new User();
				profile.id =  AccountManager.fb.uid();
				profile.name = AccountManager.fb.screen_name;
				likes.add(profile);
			}
			break;
		}
		
		case UNLIKE: {
			String result = new FacebookRestClient.Graph().unlike(post_id);
			user_likes = false;
			if (result != null && likes != null) {
				// Walks the list with a ListIterator so entries can be removed mid-loop.
				for (ListIterator<User> it = likes.listIterator(); it.hasNext();)
				if (it.next().id == AccountManager.fb.uid())
					it.remove();
			}
			break;
		}
		
		case COMMENT: {
			String result = new FacebookRestClient.Graph().add_comment(post_id, text);
			// A null result leaves comment null. Otherwise the returned string becomes the comment
			// id, stamped with the current time and with the account's profile as author.
			if (result != null) {
				comment = new Comment();
				comment.message = text;
				comment.id = result;
				comment.created_time = new Date(System.currentTimeMillis());
				
				User profile = new User();
				profile.id = AccountManager.fb.uid();
				profile.name = AccountManager.fb.screen_name;
				comment.from = profile;
			}
			break;
		}
		}
	}

}
