/*
 * Fills the UserActivity profile template for a buzz actor: theme, display name, avatar, follow
 * state and a feed of the actor's items, all through BuzzRestClient calls. The actor comes from
 * the "actor" extra. When that extra is absent, fetch_content looks the actor up by uid() before
 * loading the feed. Tapping a feed entry opens BuzzActivity with that entry's data as "buzzitem".
 */
package com.solledor.app;

import android.content.Intent;
import android.view.View;

import com.dorrozo.android.app.R;
import com.solledor.buzz.Actor;
import com.solledor.buzz.Item;
import com.solledor.column.Chirp;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FailWhale;

import java.util.ArrayList;

public class BuzzUserActivity extends UserActivity {
	Actor actor;
	ArrayList<Item> feed;

	public static Intent intent(Actor actor)
	{
		Intent i = new Intent(App.context(), BuzzUserActivity.class);
		i.putExtra("actor", actor);
		return i;
	}

	@Override
	protected void setup_theme()
	{
		background = R.drawable.bubble_red;
		service_icon = R.drawable.service_tinyicon_buzz;
		reply().setVisibility(View.GONE);
		dm().setVisibility(View.GONE);
		super.setup_theme();
	}

	@Override
	protected void handle_intent()
	{
		actor = (Actor) getIntent().getSerializableExtra("actor");
	}

	@Override
	protected String full_name() {
		// Blank strings count as absent: name first, then displayName, else an empty string.
		if(actor.name != null && actor.name.trim().length() > 0) return actor.name;
		if(actor.displayName != null && actor.displayName.trim().length() > 0) return actor.displayName;
		return "";
	}

	@Override
	protected String logo_text() { return "Google Buzz"; }

	@Override
	protected String relationship_status() {
		// A null following means the state is still unknown, shown as an empty string.
		return following != null ?
				following ? "You follow" : "You don't follow" :
				"";
	}

	@Override
	protected String avatar_url() { return actor.thumbnailUrl; }

	@Override
	protected boolean myself()
	{ return actor.id.equals(AccountManager.buzz.uid); }

	@Override
	protected boolean has_content() { return feed != null; }

	@Override
	protected Object fetch_content() {
		ArrayList<Item> feed;
		try
		{
			// A failure yields a null feed, so has_content() stays false.
			if(actor == null) actor = new BuzzRestClient().user(uid());
			feed = new BuzzRestClient().personal_feed(actor.id);
		}
		catch (FailWhale e)
		{
			e.printStackTrace();
			feed = null;
		}
		return feed;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void set_content(Object content) { feed = (ArrayList<Item>)content; }

	@Override
	protected void setup_content()
	{
		// An empty feed leaves the chirp list hidden.
		if(feed.size() > 0)
		{
			for(Item i : feed)
			{
				Chirp c = new Chirp(i);
				add_chirp(c);
			}
			chirps().setVisibility(View.VISIBLE);
		}
		super.setup_content();
	}

	@Override
	protected void establish_relationship_status()
	{
		following = new BuzzRestClient().is_following(actor.id);
	}

	@Override
	protected boolean has_partial_content() { return actor != null && uid() == null; }

	@Override
	protected void chirp_click(Chirp chirp)
	{
		Intent i = new Intent(this, BuzzActivity.class);
		i.putExtra("buzzitem", chirp.data);
		startActivity(i);
	}

	@Override
	protected boolean start_following() throws FailWhale
	{
		new BuzzRestClient().start_following(actor.id);
		// Always true when it returns; failure surfaces only as FailWhale.
		return true;
	}

	@Override
	protected boolean stop_following() throws FailWhale
	{
		new BuzzRestClient().stop_following(actor.id);
		return true;
	}

}
