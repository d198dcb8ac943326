/*
 * Shows a Foursquare user screen built from two models: a short User that is passed in the intent
 * or loaded from a stored contact, and the fuller UserExp fetched by id. Name, avatar and myself()
 * prefer user_initial and fall back to user_exp, while relationship_status lets user_exp override
 * it. setup_content needs user_exp and fills the list with mayorship rows and, after a second
 * request, a grid of badge icons. Reply and DM go to the user's Twitter handle. Following sends a
 * friend request, and the follow button is dimmed for friends and pending requests.
 */
package com.solledor.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrozo.android.app.R;
import com.solledor.compose.ComposeIntent;
import com.solledor.contacts.Contact;
import com.solledor.foursquare2.Badge;
import com.solledor.foursquare2.User;
import com.solledor.foursquare2.UserExp;
import com.solledor.foursquare2.Venue;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.util.Database;
import com.solledor.util.ImageCache;
import com.solledor.util.Log;
import com.solledor.widget.DarkLinearLayout;

import java.util.ArrayList;

import org.json.JSONObject;

public class FoursquareUserActivity extends UserActivity {

  User user_initial;
  UserExp user_exp;
  Toast toast;

  protected void setup_theme() {
    background = R.drawable.bubble_fsq;
    service_icon = R.drawable.service_tinyicon_foursquare;
    // Reply and DM become visible only once a Twitter contact is known.
    reply().setVisibility(View.INVISIBLE);
    dm().setVisibility(View.INVISIBLE);
    follow().setVisibility(View.VISIBLE);
    follow().setEnabled(false);
    super.setup_theme();
  }
  //------------------------------------------------------------------------
  public static Intent intent(User u) {
    Intent i = new Intent(App.context(), FoursquareUserActivity.class);
    i.putExtra("user", u);
    return i;
  }
  protected void handle_intent() {
    user_initial = (User) getIntent().getSerializableExtra("user");
  }
  protected String full_name() {
    if (user_initial != null) {
      // Joins the first and last name with one space. With neither model loaded the name is empty.
      return user_initial.firstName + " " + user_initial.lastName;
    } else if (user_exp != null) {
      return user_exp.firstName + " " + user_exp.lastName;
    } else {
      return "";
    }
  }
  protected String logo_text() {
    return "Foursquare";
  }
  protected String relationship_status() {
    Boolean are_friends = null;
    if (user_initial != null) {
      // user_exp is checked after user_initial, so its relationship wins when both are present.
      // With neither model loaded the status text is empty.
      are_friends = user_initial.relationship.equals("friend") ? true : false;
    }
    if (user_exp != null) {
      are_friends = user_exp.relationship.equals("friend") ? true : false;
    }
    return are_friends == null ?
      "" : are_friends ? "You are friends" : "You are not friends";
  }
  protected String avatar_url() {
    // Returns null while neither model is loaded.
    return user_initial != null ? user_initial.photo :
           user_exp != null ? user_exp.photo : null;
  }

  protected boolean myself() {
    // Compares the signed-in Foursquare uid with the shown user's id, checking user_initial first.
    // Returns false when no model is loaded.
    if (user_initial != null) return AccountManager.fsq.uid.equals(user_initial.id);
    if (user_exp != null) return AccountManager.fsq.uid.equals(user_exp.id);
    return false;
  }
  protected boolean has_content() {
    // Only the expanded UserExp counts here; a user_initial on its own is reported through
    // has_partial_content.
    return user_exp != null;
  }
  protected Object fetch_content() {
    try {
      // Without user_initial, the result is also stored in user_exp at once. With user_initial,
      // the fetched UserExp is only returned, and set_content is what stores it. A FailWhale is
      // logged and gives null.
      if (user_initial == null) {
        // we have only an id, so fetch the expanded user by it
        user_exp = new FoursquareRestClient.V2().user_exp(uid());
        return user_exp;
      } else {
        // we assume user_initial has an id and not try uid() (the id.)
        return new FoursquareRestClient.V2().user_exp(user_initial.id);
      }
    } catch (FailWhale fail) {
      Log.w(fail);
      return null;
    }
  }
  protected void set_content(Object content) {
    // A null result from a failed fetch leaves any earlier user_exp in place.
    if (content != null) user_exp = (UserExp) content;
  }
  protected void setup_content() {
    // Each mayorship venue becomes one row. A missing list or empty items adds none.
    if (user_exp.mayorships != null
     && user_exp.mayorships.items != null
     && user_exp.mayorships.items.size() > 0) {
      for (Venue v : user_exp.mayorships.items) {
        add_mayorship(v);
      }
    }
    // Badges need their own request, so it is made only when the count is above zero and runs in
    // the background. The list is shown only if at least one badge comes back, and a FailWhale
    // just leaves badges null.
    if (user_exp.badges != null && user_exp.badges.count > 0) new AsyncTask<Void, Void, Void>() {
      ArrayList<Badge> badges = null;
      @Override protected Void doInBackground(Void ... params) {
        try {
          // get badges by making a second http call
          badges = new FoursquareRestClient.V2().user_badges(user_exp.id);
        } catch (FailWhale e) {
          // nothing to do!
        }
        return null;
      }
      @Override protected void onPostExecute(Void result) {
        if (badges != null && badges.size() > 0) {
          add_badges(badges);
          chirps().setVisibility(View.VISIBLE);
        }
        super.onPostExecute(result);
      }
    }.execute();
    // Reply and DM were hidden in setup_theme. They are shown only for a non-blank Twitter handle,
    // which reply_clicked and dm_clicked then use.
    if (user_exp.contact != null
     && user_exp.contact.twitter != null
     && user_exp.contact.twitter.trim().length() > 0) {
      toolbar().setVisibility(View.VISIBLE);
      reply().setVisibility(View.VISIBLE);
      dm().setVisibility(View.VISIBLE);
    }
    super.setup_content();
  }
  //------------------------------------------------------------------------
  private void add_badges(ArrayList<Badge> b_list) {
    // App.dp(10) is the padding unit, and the table's top and bottom margins are twice that.
    int p = App.dp(10);
    TableLayout table = new TableLayout(this);
    table.setPadding(p, p, p, p);
    table.setShrinkAllColumns(true);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT
    );
    lp.gravity = Gravity.CENTER;
    lp.topMargin = lp.bottomMargin = p * 2;
    chirps().addView(table, lp);
    TableRow row = new TableRow(this);
    // Each row holds five icons. For twelve badges, i = 0, 5 and 10 start new rows, giving rows of
    // 5, 5 and 2.
    for (int i = 0; i < b_list.size(); i++) {
      // create a new row each 5 items
      if (i % 5 == 0) {
        row = new TableRow(this);
        table.addView(row);
      }
      final ImageView iv = new ImageView(this);
      iv.setPadding(p, p, p, p);
      final Badge b = b_list.get(i);
      // The icon is requested by URL, and the cell has no image until onDownloadComplete sets the
      // bitmap.
      ImageCache.get_image(badge_icon(b), new ImageCache.Listener() {
        @Override protected void onDownloadComplete(Bitmap bmp) {
          iv.setImageBitmap(bmp);
        }
      });
      row.addView(iv);
      iv.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          String text = b.name + "\n" + b.description;
          // Removes that exact character sequence from the name-and-description text before it is
          // shown.
          text = text.replaceAll("\u201a\u00f4\u00b4", "");
          // The previous toast is cancelled first, so tapping several badges shows only the latest
          // text instead of queuing long toasts.
          if (toast != null) {
            toast.cancel();
            toast = null;
          }
          toast = Toast.makeText(FoursquareUserActivity.this, text, Toast.LENGTH_LONG);
          toast.show();
        }
      });
    }
  }
  private String badge_icon(Badge badge) {
    // Bad JSON or any missing key falls back to this empty string.
    String icon_url = "";
    try {
      JSONObject image = new JSONObject(badge.image);
      String prefix = image.getString("prefix");
      int size = image.getJSONArray("sizes").getInt(0);
      String name = image.getString("name");
      // The prefix, the first listed size and the name are joined as they are. For example, prefix
      // p/, sizes [32, 64] and name /b.png give p/32/b.png.
      icon_url = prefix + size + name;
    } catch (Exception e) {
    }
    return icon_url;
  }
  protected void add_mayorship(final Venue v) {
    TextView comment = new TextView(this);
    comment.setText(v.name);
    // These are ARGB colours: opaque white for the venue name and white at alpha 0x99 for the info
    // line.
    comment.setTextColor(0xffffffff);
    comment.setTextSize(18);
    TextView info = new TextView(this);
    info.setTextColor(0x99ffffff);
    StringBuilder sb = new StringBuilder();
    // The info line is the city, then a comma and the address when the address is non-blank.
    // Without a city it falls back to lat,long: and the coordinates, and with no location it stays
    // empty. A city with a blank address reads as just the city.
    if (v.location != null && v.location.city != null && v.location.city.trim().length() > 0) {
      sb.append(v.location.city);
      if (v.location.address != null && v.location.address.trim().length() > 0) {
        sb.append(", ");
        sb.append(v.location.address);
      }
    } else {
      if (v.location != null) {
        sb.append("lat,long: ");
        sb.append(v.location.lat);
        sb.append(",");
        sb.append(v.location.lng);
      }
    }
    info.setText(sb.toString());
    info.setTextSize(15.3f);
    LinearLayout ll = new LinearLayout(this);
    ll.setOrientation(LinearLayout.VERTICAL);
    ll.setPadding(App.dp(20), 0, 0, 0);
    ll.addView(comment);
    ll.addView(info);
    ImageView iv = new ImageView(this);
    iv.setImageResource(R.drawable.icon_mayor);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = App.dp(7);
    LinearLayout h = new DarkLinearLayout(this);
    h.setOrientation(LinearLayout.HORIZONTAL);
    h.setPadding(App.dp(20), App.dp(9), App.dp(15), App.dp(9));
    h.addView(iv, lp);
    h.addView(ll);
    chirps().addView(h);
    // Tapping the row opens VenueDetailsActivity with the venue in the venue extra.
    View.OnClickListener listener = new View.OnClickListener() {
      public void onClick(View v2) {
        Intent intent = new Intent(FoursquareUserActivity.this, VenueDetailsActivity.class);
        intent.putExtra("venue", v);
        FoursquareUserActivity.this.startActivity(intent);
      }
    };
    h.setOnClickListener(listener);
  }
  //------------------------------------------------------------------------
  protected boolean has_partial_content() {
    // Fills user_initial from a stored Foursquare contact when the intent gave none. Returns true
    // once the short model is available.
    if (user_initial == null) {
      // A stored object of the wrong type is ignored.
      Object o = profile_from_contact(Database.ContactsTable.contact_uid(Contact.TYPE_FOURSQUARE, uid()));
      if (o != null) try {
        user_initial = (User) o;
      } catch (Exception e) {
        // it's fine
      }
    }
    return user_initial != null;
  }
  protected void establish_relationship_status() {
    if (user_exp != null) {
      // A pending request counts as following, and so does friendship. Without user_exp, any
      // earlier following value is kept.
      following = user_exp.relationship.equals("friend") || user_exp.relationship.equals("pendingthem");
    }
    if (following != null && following) {
      follow().post(new Runnable() {
        @Override public void run() {
          // A zero-length animation with fillAfter leaves the follow button drawn at 20% opacity
          // at once. post queues this on the view's thread.
          AlphaAnimation aa = new AlphaAnimation(1f, 0.2f);
          aa.setDuration(0);
          aa.setFillAfter(true);
          follow().startAnimation(aa);
        }
      });
    }
  }
  protected void reply_clicked(View v) {
    // Uses user_exp.contact.twitter, which setup_content checks before showing this button, and
    // acts through the Twitter account.
    startActivity(ComposeIntent.reply(this, user_exp.contact.twitter, AccountManager.twt));
  }
  protected void dm_clicked(View v) {
    startActivity(ComposeIntent.direct_message(this, 0, user_exp.contact.twitter, AccountManager.twt));
  }
  protected void follow_clicked(View v) {
    // When the user is already followed or a request is pending, the click does nothing.
    if (!following) {
      super.follow_clicked(v);
    }
  }
  protected boolean start_following() throws FailWhale {
    // Returns true once the request is sent. Without user_exp nothing is sent and the result is
    // false, and a FailWhale from the request passes to the caller.
    boolean success = false;
    if (user_exp != null) {
      new FoursquareRestClient.V2().user_request(user_exp.id);
      success = true;
    }
    return success;
  }
  protected boolean stop_following() throws FailWhale {
    // Unfollowing is not done for Foursquare, so this always reports failure.
    return false;
  }
}
