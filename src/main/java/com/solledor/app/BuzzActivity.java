/*
 * Shows one buzz item in the chirp detail layout. The item comes as a serialized "buzzitem" extra
 * or is fetched by "activity_id" in the background, and setupUI then fills text, attachments and
 * like count and starts loading the like list and comments. Like and comment actions go out as
 * BuzzTask commands. Their results come back as "ACTION_BUZZ" broadcasts to task_receiver, which
 * is registered only between onResume and onPause; it reconciles the like button and the comment
 * list. Fetched data is cached in BuzzSavedStuff through the inner BuzzRestClient, and
 * comments_lock guards edits to the cached comment list.
 */
package com.solledor.app;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorrozo.android.app.R;
import com.solledor.buzz.Actor;
import com.solledor.buzz.Attachment;
import com.solledor.buzz.Item;
import com.solledor.column.Chirp;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.task.BuzzTask;
import com.solledor.task.Task;
import com.solledor.task.TaskReceiver;
import com.solledor.util.Log;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BuzzActivity extends ChirpActivity {
	Chirp chirp;
	Item item;
	/**
	 * Counts parsed from item.links in handleIntent; both fall back to 0 on any JSON error.
	 */
	int liked;
	int replies;
	boolean user_likes;
	ArrayList<Actor> like_actors;

	/**
	 * Changes only the flag and the icon; nothing is sent.
	 */
	public void set_user_likes(boolean b)
	{
		user_likes = b;
		if(b) like().setImageResource(R.drawable.iconlarge_like_on);
		else like().setImageResource(R.drawable.iconlarge_like);
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		task_receiver.create_handler();
		restoreStuff(icicle);

		tweet_layout().setBackgroundResource(R.drawable.bubble_red);
		vague_date().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable( R.drawable.service_tinyicon_buzz), null, null, null);
		comment().setImageResource(R.drawable.iconlarge_comment);
		like().setImageResource(R.drawable.iconlarge_like);
		// Stays disabled until LikeListTask finishes or a LIKE/UNLIKE result arrives.
		like().setEnabled(false);
		share().setImageResource(R.drawable.iconlarge_share);
		share().setVisibility(View.GONE);
		// handleIntent returns true when there is nothing to show.
		if(handleIntent()) finish();
	}

	TaskReceiver task_receiver = new TaskReceiver() {
		@Override public void onReceive(Task received) throws Exception
		{
			BuzzTask task = (BuzzTask)received;
			int found;
			// Results for other items are ignored.
			if(task.item_id.equals(item.id))
			switch(received.command)
			{
			// like or unlike finished
			case BuzzTask.LIKE:
			// Like and unlike re-enable the like button and adopt the server's like list when it
			// returns one.
			case BuzzTask.UNLIKE:
				like().setEnabled(true);
				if(task.likes != null)
				{
					buzz_saved_stuff().likelist = task.likes;
					refresh_likes_list(buzz_saved_stuff().likelist);
				}
				set_user_likes(task.user_likes);
				break;

			// comment finished
			case BuzzTask.COMMENT:
				// Re-enabled whether or not the comment succeeded.
				send_button().setEnabled(true);
				found = -1;
				synchronized(comments_lock)
				{
					// Before the comments have loaded the sent comment is only a row on screen,
					// which a failure takes away.
					if(buzz_saved_stuff().comments == null)
					{
						if(!task.success) background_comments().removeAllViews();
						break;
					}
					for(int i = 0; i < buzz_saved_stuff().comments.size(); i++)
					{
						// The first row that is the "temp" placeholder or has the returned
						// comment's id is the match.
						boolean matches = buzz_saved_stuff().comments.get(i).id.equals("temp");
						if(task.comment != null) matches = matches || buzz_saved_stuff().comments.get(i).id.equals(task.comment.id);
						if(matches)
						{
							found = i;
							break;
						}
					}
					// Failed and found: the row is removed and every row redrawn. Succeeded and
					// found: the server's comment replaces it. Succeeded and not found: it is
					// appended and drawn. Failed and not found changes nothing. Example: for [a,
					// temp], a success replaces index 1.
					if(found >= 0 && !task.success)
					{
						//comment failed
						buzz_saved_stuff().comments.remove(found);
						background_comments().removeAllViews();
						for(Item comment : buzz_saved_stuff().comments)
						{
							// Redraw skips comments without an actor and flags the user's own as
							// "You".
							if(comment.actor != null) add_comment(comment, AccountManager.buzz.uid.equals(comment.actor.id));
						}
					}
					else if(found >= 0 && task.success) buzz_saved_stuff().comments.set(found, task.comment);
					else if(found < 0 && task.success)
					{
						buzz_saved_stuff().comments.add(task.comment);
						add_comment(task.comment, true);
					}
				}
				break;
			}
		}
	};


	@Override
	protected void onResume() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_BUZZ");
		registerReceiver(task_receiver, filter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Pairs with onResume; results that arrive while paused are not applied.
		unregisterReceiver(task_receiver);
		super.onPause();
	}


	static class BuzzSavedStuff extends SavedStuff
	{
		private static final long serialVersionUID = 1L;
		Item read_activity;
		ArrayList<Actor> likelist;
		ArrayList<Item> comments;
	}
	/**
	 * Lazily creates the shared holder; it is synchronized because REST calls on background
	 * threads also reach it.
	 */
	synchronized BuzzSavedStuff buzz_saved_stuff()
	{
		if(saved_stuff == null) saved_stuff = new BuzzSavedStuff();
		return (BuzzSavedStuff)saved_stuff;
	}

	protected boolean handleIntent()
	{
		Intent intent = getIntent();
		// True makes onCreate finish the activity.
		if(intent == null) return true;

		if(intent.hasExtra("activity_id"))
		{
			// Returns false so the activity stays open; ItemTask later runs setupUI or finishes.
			new ItemTask().execute(intent.getStringExtra("activity_id"));
			return false;
		}

		else try
		{
			item = (Item)intent.getSerializableExtra("buzzitem");
			if (item != null) chirp = Chirp.from_object(item);
		}
		catch(ClassCastException e)
		{
			// An extra of another Serializable type ends the activity.
			return true;
		}

		if(item == null) return true;

		try
		{
			// Expects links of the form {"liked":[{"count":n}],"replies":[{"count":m}]}. If
			// "replies" is missing, liked is reset to 0 as well.
			JSONObject links = new JSONObject(item.links);
			liked = links.getJSONArray("liked").getJSONObject(0).getInt("count");
			replies = links.getJSONArray("replies").getJSONObject(0).getInt("count");
		}
		catch (JSONException e)
		{
			liked = 0;
			replies = 0;
		}
		return setupUI();
	}

	/**
	 * Caches each result in the saved stuff, so later calls reuse it; a null result is fetched
	 * again next time.
	 */
	class BuzzRestClient extends com.solledor.net.BuzzRestClient
	{
		@Override public Item read_activity(String user_id, String activity_id) throws FailWhale
		{
			if(buzz_saved_stuff().read_activity == null) buzz_saved_stuff().read_activity = super.read_activity(user_id, activity_id);
			return buzz_saved_stuff().read_activity;
		}

		@Override public ArrayList<Actor> likelist(String activity_id) throws FailWhale
		{
			if(buzz_saved_stuff().likelist == null) buzz_saved_stuff().likelist = super.likelist(activity_id);
			return buzz_saved_stuff().likelist;
		}

		@Override public ArrayList<Item> comments(String user_id, String activity_id) throws FailWhale
		{
			if(buzz_saved_stuff().comments == null) buzz_saved_stuff().comments = super.comments(user_id, activity_id);
			return buzz_saved_stuff().comments;
		}
	}


	class ItemTask extends AsyncTask<String, Void, Item> {

		@Override
		protected Item doInBackground(String... args) {
			try {
				return new BuzzRestClient().read_activity("@me", args[0]);
			} catch (FailWhale e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Item result) {
			if (result != null) {
				chirp = new Chirp(result);
				item = result;
				setupUI();
			} else {
				// A failed fetch closes the screen.
				finish();
			}
		}
	}


	protected boolean setupUI()
	{
		set_chirp(chirp);
		tweet().setText(Html.fromHtml(chirp.text));
		tweet().setMovementMethod(LinkMovementMethod.getInstance());
		avatar().load(item.actor.thumbnailUrl);
		// Each attachment is parsed on its own, so one bad attachment is logged and skipped. A
		// photo uses its preview and enclosure hrefs; an article uses its trimmed content as link
		// text and its alternate href.
		for(Attachment attachment : item.object.attachments)
		{
			try
			{
				JSONObject links = new JSONObject(attachment.links);
				if(attachment.type.equals("photo"))
				{
					JSONObject pic = links.getJSONArray("enclosure").getJSONObject(0);
					setup_image_attachment(links.getJSONArray("preview").getJSONObject(0).getString("href"), pic.getString("href"));
				}

				if(attachment.type.equals("article"))
					set_link(attachment.content.trim(), links.getJSONArray("alternate").getJSONObject(0).getString("href"));
			}
			catch(Exception e)
			{
				Log.w(e);
			}
		}

		StringBuilder str = new StringBuilder();

		new LikeListTask().execute();
		// Example: liked 1 gives "<b>1 person</b> liked this" and liked 3 gives "3 people"; 0
		// hides the line.
		if(liked == 0)
		{
			comment_info().setVisibility(View.GONE);
		}
		else
		{
			str.append("<b>");
			str.append(liked);
			str.append(liked == 1 ? " person" : " people");
			str.append("</b> liked this");
			comment_info().setText(Html.fromHtml(str.toString()));
		}

		new CommentsTask().execute();


		like().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				(new BuzzTask(item.id, buzz_saved_stuff().likelist, user_likes)).execute();
				set_user_likes(!user_likes);
				like().setEnabled(false);

			}
		});

		comment().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean on = comment_box_layout().getVisibility() == View.GONE;
				comment_box_layout().setVisibility(on ? View.VISIBLE : View.GONE);
				if(on)
				{
					comment_box().requestFocus();
					InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMgr.showSoftInput(comment_box(), InputMethodManager.SHOW_IMPLICIT);
				}
				else
				{
					InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		send_button().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send_bar().setVisibility(View.GONE);
				send_button().setEnabled(false);
				comment_box_layout().setVisibility(View.GONE);
				InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				inputMgr.hideSoftInputFromWindow(comment_box().getWindowToken(), 0);
				Item comment = new Item();
				// The "temp" id is what task_receiver matches. If comments have not loaded yet,
				// the placeholder exists only as a row on screen.
				comment.id = "temp";
				comment.content = comment_box().getText().toString();
				comment.published = Calendar.getInstance().getTime();
				comment.actor = BuzzRestClient.me();
				comment_box().setText("");
				add_comment(comment, true);
				if(buzz_saved_stuff().comments != null)
				{
					synchronized(comments_lock)
					{
						buzz_saved_stuff().comments.add(comment);
					}
				}
				new BuzzTask(item.id, item.actor.id, comment.content).execute();
			}
		});

		profile_layout().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(BuzzUserActivity.intent(item.actor));
			}
		});

		more().setVisibility(View.VISIBLE);
		more().setOnClickListener(actual_more_button_pressed);


		fetch_inline_images(tweet().getText().toString(), null);
		return false;
	}

	public class LikeListTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... args) {
			// True when the user is absent from the list, and also when the fetch fails.
			boolean can_like;
			try {
				like_actors = new BuzzRestClient().likelist(item.id);
				can_like = true;
				String me = AccountManager.buzz.uid;
				for(Actor actor : like_actors) if(actor.id.equals(me)) can_like = false;
			} catch (FailWhale e) {
				can_like = true;
			}
			return can_like;
		}

		@Override
		protected void onPostExecute(Boolean can_like) {
			set_user_likes(!can_like);
			like().setEnabled(true);
			if(like_actors != null)
			refresh_likes_list(like_actors);
			super.onPostExecute(can_like);
		}
	}

	private void refresh_likes_list(ArrayList<Actor> list)
	{
		ArrayList<String> like_list = new ArrayList<String>();
		String me = AccountManager.buzz.uid;
		likes_list().removeAllViews();
		// Actors with a null id are skipped, but add_like still gets the full list size, skipped
		// ones included.
		if(list != null) for(Actor actor : list)
		{
			if(actor.id == null) continue;
			String name = actor.id.equals(me) ? "You" : actor.displayName;
			like_list.add(name);
			add_like(name, BuzzUserActivity.intent(actor), list.size());
		}
		setup_like_text(like_list, like_list.size());
	}


	public class CommentsTask extends AsyncTask<Void, Void, ArrayList<Item>> {

		@Override
		protected ArrayList<Item> doInBackground(Void... args) {
			ArrayList<Item> comments;
			try {
				comments = new BuzzRestClient().comments(item.actor.id, item.id);
			} catch (FailWhale e) {
				comments = null;
			}
			return comments;
		}

		@Override
		protected void onPostExecute(ArrayList<Item> result) {
			// On a failed fetch no comment rows are added.
			if(result == null) return;
			for(Item comment : result)
			{
				add_comment(comment, false);
			}
		}

	}


	private Object comments_lock = new Object();
	private void add_comment(Item buzzcomment, boolean me)
	{
		// The HTML content is reduced to plain text for display.
		String comment = Html.fromHtml(buzzcomment.content).toString();
		Intent intent = BuzzUserActivity.intent(buzzcomment.actor);
		add_comment(comment, me ? "You" : buzzcomment.actor.name, buzzcomment.published, buzzcomment.actor.thumbnailUrl, null, null, intent);
	}
}
