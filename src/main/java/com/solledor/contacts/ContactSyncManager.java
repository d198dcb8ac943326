/*
 * Fetches contacts from each signed-in network and the user's own accounts into the contacts
 * table, then purges cached avatars whose URL changed. start_sync runs every fetch task in turn on
 * one low-priority thread; each task registers in fetch_array, stores contacts and marks itself
 * done. after_check then reports the overall result. Listener callbacks go through a Handler, and
 * poll time and fail count persist in shared preferences.
 */
package com.solledor.contacts;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;

import com.solledor.app.App;
import com.solledor.buzz.Actor;
import com.solledor.column.Chirp;
import com.solledor.facebook.Profile;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.twitter.User;
import com.solledor.util.Database;
import com.solledor.util.ImageCache;
import com.solledor.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncManager {
	/**
	 * One day in milliseconds; used both for the due check and as the alarm repeat period.
	 */
	public static final long POLL_INTERVAL = AlarmManager.INTERVAL_DAY;
	public static final String BROADCAST_NEW_AVATARS = "android.appwidget.action.APPWIDGET_UPDATE";
	/**
	 * Tasks of the current run; cleared when a run starts and read by idle and after_check.
	 */
	ArrayList<FetchTask> fetch_array = new ArrayList<FetchTask>();
	/**
	 * Bound to the looper of the thread that builds the manager, so listener callbacks run on that
	 * thread and it must have a looper.
	 */
	Handler handler = new Handler();
	public Listener listener;

	public static interface Listener {
		public void sync_started();
		public void sync_forced();
		public void sync_done(boolean successful, long time);
		public void sync_not_started();
	}

	/**
	 * Starts only when idle and either forced or the last poll is over a day old: a poll 25 hours
	 * ago starts, 23 hours ago does not unless forced. It returns whether a run started.
	 */
	public boolean start_sync(final boolean force) {
		long current_time = System.currentTimeMillis();

		if (idle() && ( force || current_time-get_last_poll()>POLL_INTERVAL ) ) {
			fetch_array.clear();
			new LazyThread() {
				public void run() {
					if (force) {
						sync_forced();
					} else {
						sync_started();
					}
					// Each execute runs to completion before the next, so the tasks run one after
					// another; AccountsSyncTask always runs, and after_check sees every task done.
					if (AccountManager.can_tweet())
						new TwitterTask().execute();
					if (AccountManager.can_fb())
						new FacebookTask().execute();
					if (AccountManager.can_buzz())
						new BuzzTask().execute();
					if (AccountManager.can_4sq())
						new FoursquareTask().execute();

					new AccountsSyncTask().execute();
					after_check();
				};
			}.start();
			return true;
		} else {
			sync_not_started();
			return false;
		}
	}

	public void start_avatar_sync() {
		new AvatarTask().execute();
	}

	/**
	 * Finds contacts whose avatar_url differs from a non-null old_avatar_url and deletes their
	 * cached images; unlike the fetch tasks, it is a real AsyncTask.
	 */
	public class AvatarTask extends AsyncTask<Void, Void, Void> {
		public class CompactContact {
			int type; String uid, url;
		};
		
		protected Void doInBackground(Void... voids) {
			ArrayList<CompactContact> purges = new ArrayList<CompactContact>();
			SQLiteDatabase db = Database.readable_db();
			if (db!=null) {
				Cursor c = Database.ContactsTable.contacts(
						db,
						"old_avatar_url is not null AND avatar_url != old_avatar_url",
						new String[] {"avatar_url", "uid", "type"});
				if (c.getCount()>0) {
					c.moveToPosition(-1);
					while (c.moveToNext()) {
						String url = c.getString(0);
						// Blank or null URLs are skipped.
						if (url!=null && url.trim().length()>0) {
							CompactContact cc = new CompactContact();
							cc.url = url;
							cc.uid = c.getString(1);
							cc.type = c.getInt(2);
							purges.add(cc);
						}
					}
				}
				c.close();
				
				db.close();

				Log.v(purges.size()+" image(s) to be purged");

				// notify all widgets that we're going to be purging cached avatars so they don't try to reuse em
				if (purges.size()>0)
					App.context().sendBroadcast(new Intent(BROADCAST_NEW_AVATARS));

				for (CompactContact cc : purges) {
					// Facebook contacts also lose the two Graph picture URLs built from the uid,
					// because those are cached under keys other than avatar_url.
					if (cc.type==Contact.TYPE_FACEBOOK && cc.uid!=null) {
						ImageCache.delete("http://graph.facebook.com/" + cc.uid + "/picture");
						ImageCache.delete("http://graph.facebook.com/" + cc.uid + "/picture?type=large");
					}
					// Deletes the cache entry for the contact's current avatar_url.
					ImageCache.delete(cc.url);
				}
			}

			return null;
		}
	}

	/**
	 * True when every registered task is done, and also for an empty list, so the first run is
	 * allowed.
	 */
	public boolean idle() {
		for (FetchTask t : fetch_array) {
			if (!t.done)
				return false;
		}
		return true;
	}

	/**
	 * One failed task makes the whole run unsuccessful: Twitter succeeding and Facebook failing
	 * reports sync_done(false, time).
	 */
	protected void after_check() {
		boolean all_after = true;
		boolean all_successful = true;
		for (FetchTask t : fetch_array) {
			if (!t.done) {
				all_after = false;
				break;
			} else {
				if (!(all_successful && t.successful))
					all_successful = false;
			}
		}
		if (all_after) {
			sync_done(all_successful, System.currentTimeMillis());
		}
	}

	// runs synchronously on the calling thread, mimicking the AsyncTask lifecycle
	public abstract class FetchTask {
		/**
		 * done is set only in onPostExecute or onCancelled; successful starts true and is
		 * overwritten by doInBackground.
		 */
		boolean done = false;
		boolean successful = true;
		/**
		 * Filled directly by tasks that return contacts at the end; paged tasks publish each page
		 * instead and leave this empty.
		 */
		private ArrayList<Contact> contacts = new ArrayList<Contact>();

		protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {}

		/**
		 * Stores whatever was gathered even when the fetch failed, so partial results are kept.
		 */
		protected void onPostExecute(ArrayList<Contact> result) {
			Database.ContactsTable.add(result);
			done = true;
		}

		protected void onCancelled() {
			done = true;
		}

		protected void onPreExecute() {
			// Registration is what makes idle and after_check see this task.
			fetch_array.add(this);
		};

		protected void onProgressUpdate(ArrayList<Contact>... values) {
			// Each page is written at once, so pages already fetched survive a later failure.
			Database.ContactsTable.add(values[0]);
		}

		/**
		 * Only FailWhale marks a failure; it is logged and the contacts gathered so far are still
		 * returned.
		 */
		protected ArrayList<Contact> doInBackground(Void... voids) {
			try {
				fetch_contacts(contacts);
				successful = true;
			} catch (FailWhale e) {
				Log.w(e);
				successful = false;
			}
			return contacts;
		}

		public void execute(Void... voids) {
			onPreExecute();
			ArrayList<Contact> result = doInBackground(voids);
			onPostExecute(result);
		}

		public void publishProgress(ArrayList<Contact>... values) {
			onProgressUpdate(values);
		}

	}

	public class TwitterTask extends FetchTask {
		/**
		 * Pages by cursor from -1 until Twitter returns "0"; a JSON error stops paging without
		 * marking the task failed.
		 */
		protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {
			String cursor = "-1";
			while (!cursor.equals("0")) {
				TwitterRestClient twt = new TwitterRestClient();
				String response = twt.statuses_friends(AccountManager.twt.uid(), cursor);
				try {
					JSONObject json = new JSONObject(response);
					ArrayList<Contact> part = json_to_contacts(json.getJSONArray("users"), User.class);
					this.publishProgress(part);
					cursor = json.getString("next_cursor_str");
				} catch (JSONException e) {
					Log.w(e);
					break;
				}
			}
		}
	}

	public class FacebookTask extends FetchTask {
		/**
		 * Fetches all friend ids, then details in batches of 50: 120 ids give ranges 0–50, 50–100
		 * and 100–120.
		 */
		protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {
			ArrayList<Long> ids = new FacebookRestClient().friends_get();
			int start = 0;
			int N = ids.size();
			while (start<N) {
				int end = start+50;
				if (end>N) end = N;
				try {
					String json_friends = new FacebookRestClient().get_friends(ids.subList(start, end));
					JSONArray users_json = new JSONArray(json_friends);
					ArrayList<Contact> part = json_to_contacts(users_json, Profile.class);
					this.publishProgress(part);
					start = end;
				} catch (JSONException e) {
					Log.w(e);
					break;
				}
			}
		}
	}

	public class FoursquareTask extends FetchTask {
		/**
		 * Pages of 50 by offset until the count is 0 or a page is empty; a missing count reads as
		 * 0 and ends the loop, and a missing items array fails the task.
		 */
		protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {
			int limit = 50;
			int offset = 0;
			int count = -1;
			while (count!=0) {
				JSONObject json = new FoursquareRestClient.V2().users_friends(limit, offset);
				count = json.optInt("count", 0);
				JSONArray users_json;
				try {
					users_json = json.getJSONArray("items");
				} catch (JSONException e) {
					throw new FailWhale(e);
				}
				ArrayList<Contact> part = json_to_contacts(users_json, com.solledor.foursquare2.User.class);
				this.publishProgress(part);
				offset += limit;
				if (part.size()==0)
					break;
			}
		}
	}

	public class BuzzTask extends FetchTask {
		/**
		 * Contacts go into the task list and are stored in onPostExecute; their json field stays
		 * null.
		 */
		protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {
			ArrayList<Actor> actors = new BuzzRestClient().me_groups_following();
			for (Actor a : actors) {
				contacts.add(new Contact(a));
			}
		};
	}

	public class AccountsSyncTask extends FetchTask {
		/**
		 * Builds a contact for each of the user's own accounts and updates that account's stored
		 * avatar. A JSON error ends the loop for the remaining accounts, but the task still counts
		 * as successful.
		 */
		protected void fetch_contacts(ArrayList<Contact> contacts) throws FailWhale {
			ArrayList<AccountManager.Account> list = AccountManager.all_composable_accounts();
			try {
				JSONObject user_json;
				for (AccountManager.Account account : list) {
					Class user_class = null;
					Contact contact;
					user_json = null;
					switch (account.type) {
					case Contact.TYPE_TWITTER:
						TwitterRestClient twt = new TwitterRestClient(account);
						user_json = new JSONObject(twt.users_show(account.uid()));
						user_class = User.class;
						break;
					case Contact.TYPE_FACEBOOK:
						ArrayList<Long> id = new ArrayList<Long>();
						id.add(account.uid());
						String json_friends = new FacebookRestClient().get_friends(id);
						JSONArray users_json = new JSONArray(json_friends);
						ArrayList<Contact> part = json_to_contacts(users_json, Profile.class);
						// Facebook is handled here directly; user_class stays null, so the
						// user_class check below skips it.
						contacts.addAll(part);
						if (part.size()==1) {
							Contact c = part.get(0);
							if (c.avatar_url!=null) {
								AccountManager.update_avatar(account, part.get(0).avatar_url);
							}
						}
						break;
					case Contact.TYPE_BUZZ:
						// The user object is read from the "data" field of the response.
						user_json = new JSONObject(new BuzzRestClient().user_str("@me")).getJSONObject("data");
						user_class = Actor.class;
						break;
					case Contact.TYPE_FOURSQUARE:
						user_json = new FoursquareRestClient.V2().users_self_json();
						user_class = com.solledor.foursquare2.User.class;
						break;
					default:
						break;
					}
					if (user_class!=null && user_json!=null) {
						contact = json_to_contact(user_json, user_class);
						// For Twitter, the account's protected flag is refreshed and the avatar
						// URL is replaced with the bigger variant before storing.
						if (account.type==Contact.TYPE_TWITTER) {
							if (contact!=null && contact.avatar_url!=null) {
								User user = User.one(user_json);
								if (user!=null) {
									AccountManager.update_protected_(account, user.protected_);
								}
								contact.avatar_url = Chirp.bigger_avatar(contact.avatar_url);
							}
						}

						if (contact!=null) {
							contacts.add(contact);
							if (contact.avatar_url!=null)
								AccountManager.update_avatar(account, contact.avatar_url);
						}
					}
				}
			} catch (JSONException e) {
				Log.w(e);
			}
		}
	}

	/**
	 * userclass must have a public static one(String) method, and Contact needs a constructor for
	 * the runtime class it returns. Entries with a JSON error, or where one returns null, are
	 * skipped; any other exception aborts and returns what was collected.
	 */
	static ArrayList<Contact> json_to_contacts(JSONArray users_json, Class userclass) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		try {
			Method method = userclass.getMethod("one", String.class);
			for (int x=0 ; x<users_json.length() ; x++) {
				try {
					String user_str = users_json.getJSONObject(x).toString();
					Object user = method.invoke(null, user_str);
					Contact contact = Contact.class.getConstructor(user.getClass()).newInstance(user);
					contact.json = user_str;
					contacts.add(contact);
				} catch (JSONException e) {
				} catch (NullPointerException e) {
				}
			}
		} catch (Exception e) {
			Log.w(e);
		}		
		return contacts;
	}

	/**
	 * Same conversion for one object, returning null on any failure.
	 */
	static Contact json_to_contact(JSONObject user_json, Class userclass) {
		try {
			Method method = userclass.getMethod("one", String.class);
			try {
				String user_str = user_json.toString();
				Object user = method.invoke(null, user_str);
				Contact contact = Contact.class.getConstructor(user.getClass()).newInstance(user);
				contact.json = user_str;
				return contact;
			} catch (NullPointerException e) {
			}
		} catch (Exception e) {
			Log.w(e);
		}		
		return null;
	}

	/**
	 * One private preferences file holds last_poll, fail_count and last_poll_success.
	 */
	private static SharedPreferences prefs(Context ctxt) {
		return ctxt.getSharedPreferences("ContactSyncManager", Context.MODE_PRIVATE);
	}

	public static long get_last_poll() {
		// Returns 0 when the app has never polled, which makes the first unforced sync due.
		return prefs(App.context()).getLong("last_poll", 0);
	}

	public static void set_last_poll(long time) {
		SharedPreferences.Editor edit = prefs(App.context()).edit();
		edit.putLong("last_poll", time);
		edit.commit();
	}

	public static int get_fail_count() {
		return prefs(App.context()).getInt("fail_count", 0);
	}

	public static void set_fail_count(int count) {
		SharedPreferences.Editor edit = prefs(App.context()).edit();
		edit.putInt("fail_count", count);
		edit.commit();		
	}

	private void sync_done(final boolean successful, final long time) {
		// last_poll_success is committed before the listener is notified, and only on success.
		if (successful) {
			SharedPreferences.Editor edit = prefs(App.context()).edit();
			edit.putLong("last_poll_success", time);
			edit.commit();
		}

		if (listener!=null) {
			handler.post(new Runnable() {
				public void run() {
					listener.sync_done(successful, time);
				}
			});
		}
	}

	private void sync_started() {
		if (listener!=null) {
			handler.post(new Runnable() {
				public void run() {
					listener.sync_started();
				}
			});
		}
	}

	private void sync_not_started() {
		if (listener!=null) {
			handler.post(new Runnable() {
				public void run() {
					listener.sync_not_started();
				}
			});
		}
	}

	private void sync_forced() {
		if (listener!=null) {
			handler.post(new Runnable() {
				public void run() {
					listener.sync_forced();
				}
			});
		}
	}

	private class LazyThread extends Thread {
		/**
		 * start lowers the thread to minimum priority, so the fetch loop yields to the UI.
		 */
		@Override
		public synchronized void start() {
			setPriority(Thread.MIN_PRIORITY);
			super.start();
		}
	}

	/**
	 * Refreshes the user's own Twitter contact and, for another uid, stores it if followed or
	 * removes it otherwise. A null account falls back to AccountManager.twt, and JSON or network
	 * failures are silently ignored.
	 */
	public static void resync_twitter_pair(Long other_uid, AccountManager.Account account) {
		if (account==null)
			account = AccountManager.twt;
		if (account!=null) {
			// An other uid equal to the account's own uid is dropped, so only the account itself
			// is refreshed.
			if (other_uid!=null && other_uid==account.uid()) other_uid = null;
			try {
				JSONObject myself_json = new JSONObject(new TwitterRestClient(account).users_show(account.uid()));
				User myself = User.one(myself_json);
				JSONObject other_json = null;
				User other = null;
				if (other_uid!=null) {
					other_json = new JSONObject(new TwitterRestClient(account).users_show(other_uid));
					other = User.one(other_json);
				}
				if (myself!=null) {
					Contact contact = json_to_contact(myself_json, User.class);
					Database.ContactsTable.add(contact);
				}
				if (other!=null) {
					if (other.following) {
						Contact contact = json_to_contact(other_json, User.class);
						Database.ContactsTable.add(contact);
					} else {
						Database.ContactsTable.remove(Contact.TYPE_TWITTER, String.valueOf(other_uid));
					}
				}
			} catch (JSONException e) {
			} catch (FailWhale e) {
			}
		}
	}

}
