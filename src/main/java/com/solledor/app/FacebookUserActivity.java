/*
 * Shows a Facebook profile screen by filling in UserActivity's hooks. The Profile arrives as a
 * serializable intent extra, or fetch_content looks it up from a stored contact or over the
 * network, and it is kept in the profile field that the other hooks read. setup_content loads the
 * person's feed on a background task and turns each Update into a Chirp once the task returns.
 * Friendship is read from the contacts table first, and the server is asked only when no contact
 * matches. The context menu is handed to a MoreUtils built from the profile's id and name.
 */
package com.solledor.app;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.contacts.Contact;
import com.solledor.facebook.Profile;
import com.solledor.graph.Update;
import com.solledor.graph.User;
import com.solledor.net.AccountManager;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;
import com.solledor.util.Database;
import com.solledor.util.ImageCache;
import com.solledor.util.MoreUtils;

import java.util.ArrayList;

public class FacebookUserActivity extends UserActivity {

  Profile profile;
  Boolean are_friends;
  MoreUtils more_utils;
  ArrayList<Update> feed;

  protected void setup_theme() {
    // These fixed drawables give the Facebook look and are assigned before super.setup_theme runs.
    background = R.drawable.bubble_fb;
    service_icon = R.drawable.service_tinyicon_facebook;
    unfollow_icon = R.drawable.iconlarge_unmute;
    follow_icon = R.drawable.iconlarge_mute;
    reply_icon = R.drawable.iconlarge_comment;
    // hide dm & follow buttons
    dm().setVisibility(View.GONE);
    follow().setVisibility(View.GONE);
    super.setup_theme();
  }
  protected void setup_top_bar() {
    // If pic_square is cached but pic_big is not, the square picture is loaded into the avatar
    // before super.setup_top_bar runs. If pic_big is already cached, or profile is null, nothing
    // is loaded here.
    if (profile != null && ImageCache.cached_file_exists(profile.pic_square)
        && !ImageCache.cached_file_exists(profile.pic_big)) {
      avatar().load(profile.pic_square);
    }
    super.setup_top_bar();
  }
  protected void setup_content() {
    // The feed is fetched off the UI thread, and super.setup_content is called right after execute
    // without waiting for the task to finish.
    new AsyncTask<Void, Void, Void>() {
      protected void onPreExecute() {
        progress_bar().setVisibility(View.VISIBLE);
        progress_bar_text().setText("Loading feed…");
        super.onPreExecute();
      }
      @Override protected Void doInBackground(Void ... params) {
        try {
          // profile.id + "" turns the numeric id into the string that feed takes. A FailWhale
          // leaves feed null, so onPostExecute then only hides the progress bar.
          if (profile != null) feed = new FacebookRestClient.Graph().feed(profile.id + "");
        } catch (FailWhale e) {
          // do nothing
        }
        return null;
      }
      @Override protected void onPostExecute(Void result) {
        progress_bar().setVisibility(View.GONE);
        // The chirp list and the more button stay hidden when the feed is empty or failed. For
        // example, three updates add three Chirps and then show both.
        if (feed != null && feed.size() > 0) {
          for (Update u : feed) {
            add_chirp(new Chirp(u));
          }
          chirps().setVisibility(View.VISIBLE);
          more().setVisibility(View.VISIBLE);
          more().setOnClickListener(actual_more_button_pressed);
        }
        super.onPostExecute(result);
      }
    }.execute();
    super.setup_content();
  }
  //------------------------------------------------------------------------
  public static Intent intent(Profile p) {
    // This extra key must match the one that handle_intent reads.
    Intent i = new Intent(App.context(), FacebookUserActivity.class);
    i.putExtra("profile", p);
    return i;
  }
  protected void handle_intent() {
    profile = (Profile) getIntent().getSerializableExtra("profile");
  }
  protected String full_name() {
    return profile.name;
  }
  @Override
  protected String logo_text() {
    return "Facebook";
  }
  protected String relationship_status() {
    // A null are_friends means the status is not known yet, and it gives an empty string rather
    // than a friend or non-friend text.
    return are_friends != null ?
      are_friends ? "You are friends" : "You are not friends" : "";
  }
  protected String avatar_url() {
    return profile.pic_big;
  }

  protected void follow_clicked(View v) {
  }
  protected boolean myself() {
    // True when the shown profile's id equals the uid of the signed-in Facebook account.
    return profile.id == AccountManager.fb.uid();
  }
  protected boolean has_content() {
    return profile != null;
  }
  protected void set_content(Object content) {
    profile = (Profile) content;
  }
  protected Object fetch_content() {
    // Only fetches when the intent gave no profile. Otherwise this returns the loaded profile.
    if (profile == null) try {
      // A stored contact for this uid may hold a Profile. An object of any other type is dropped
      // by the cast catch, and the network is tried instead.
      Object o = profile_from_contact(Database.ContactsTable.contact_uid(Contact.TYPE_FACEBOOK, uid()));
      if (o != null) try {
        profile = (Profile) o;
      } catch (ClassCastException e) {
        // it's fine
      }
      // A non-numeric uid makes Long.parseLong throw NumberFormatException, and the catch below
      // then returns the still-null profile.
      if (profile == null) profile = new FacebookRestClient().get_profile(Long.parseLong(uid()));
      return profile;
    } catch (NumberFormatException fail) {
      // couldn't parse id, do nothing and return
    } catch (FailWhale fail) {
      // no network, do nothing and return
    }
    return profile;
  }
  protected void establish_relationship_status() {
    // A Facebook contact stored under uid(), or under the profile id when uid() is null, counts as
    // a friend without a network call. Otherwise the server is asked about the signed-in uid and
    // profile.id.
    if ((uid() != null || profile != null)
        && Database.ContactsTable.contact_uid(Contact.TYPE_FACEBOOK, uid() != null ? uid() : profile.id + "") != null) {
      // already a friend
      are_friends = true;
    } else {
      // might not be a friend
      are_friends = new FacebookRestClient().are_friends(AccountManager.fb.uid(),
          profile.id);
    }
  }
  protected void chirp_click(Chirp c) {
    Intent intent = new Intent(this, FacebookActivity.class);
    // The clicked chirp's data goes to FacebookActivity under the facebookstream key.
    intent.putExtra("facebookstream", c.data);
    startActivity(intent);
  }
  protected String bigger_avatar_url() {
    return profile.pic_big;
  }
  @Override
  protected boolean send_comment(String comment) {
    boolean comment_sent = false;
    // comment_sent becomes true only if stream_publish returns without throwing FailWhale.
    try {
      new FacebookRestClient().stream_publish(comment, profile.id);
      comment_sent = true;
    } catch (FailWhale e) {
      // didn't work
    }
    return comment_sent;
  }
  @Override public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
    // make a user out of Profile
    User user = new User();
    // MoreUtils works on a User, so the profile's id and name are copied into a new one. The
    // MoreUtils is built once and reused for later menus.
    user.id = profile.id;
    user.name = profile.name;
    // initialise more utils
    if (more_utils == null) more_utils = new MoreUtils(this, user, bio());
    // build the context menu
    more_utils.build_context_menu(menu, v, menuInfo);
    super.onCreateContextMenu(menu, v, menuInfo);
  }
  @Override public boolean onContextItemSelected(MenuItem item) {
    // This needs onCreateContextMenu to have created more_utils first.
    return more_utils.onContextItemSelected(item);
  }
}
