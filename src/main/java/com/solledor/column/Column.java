/*
 * Holds one timeline column's chirps and keeps them current by polling Twitter, Facebook,
 * Foursquare and Buzz, with the sources chosen by the column's type. update() starts an
 * UpdateThread, which runs fetch() for the type and drops ids already held through dedupe(). It
 * then builds a sorted, pruned copy of the list and hands it to update_ui() on the handler's
 * thread, and it waits for that swap to finish before broadcasting and saving.
 * fetch_older_chirps() pages backwards with an AsyncTask and merges the results straight into the
 * list. The since_id cursors, idset and the first, last and unread_count indexes are state shared
 * by these paths, so the order fetch, dedupe, append, update_ui matters.
 */
package com.solledor.column;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.solledor.app.App;
import com.solledor.app.LoginActivity;
import com.solledor.buzz.Item;
import com.solledor.buzz.Like;
import com.solledor.facebook.Notification;
import com.solledor.facebook.Stream;
import com.solledor.foursquare2.Checkin;
import com.solledor.graph.Update;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.Search;
import com.solledor.util.Log;
import com.solledor.util.LongerUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public
class Column {

    /**
     * Account whose credentials build every TwitterRestClient here, and whose screen_name appears
     * in some titles.
     */
    public AccountManager.Account account;

    /**
     * Column type codes, stored in type; each switch in fetch(), fetch_older_chirps() and title()
     * branches on these values.
     */
    public static final int HOME = 0;
    public static final int ME = 1;
    public static final int DIRECT_MESSAGES = 2;
    public static final int FAVORITES = 3;
    public static final int USER_TIMELINE = 4;
    public static final int LIST = 5;
    public static final int SEARCH = 6;
    public static final int MENTIONS = 7;
    public static final int FOLLOWERS = 8;
    public static final int FOLLOWING = 9;
    public static final int CONVERSATION = 10;
    public static final int TWITTER_HOME_TIMELINE = 11;
    public static final int FACEBOOK_NEWS_FEED = 12;
    public static final int FOURSQUARE_RECENT_CHECKINS = 13;
    public static final int BUZZ_ACTIVITY_FEED = 14;
    public static final int FACEBOOK_PROFILE_FEED = 15;

    /**
     * Broadcast actions sent when a poll ends: the first only when the poll produced new chirps,
     * the second after every poll, each carrying the column id as "column_id".
     */
    public static final String BROADCAST_NEW_UNREAD_CHIRPS = "com.solledor.app.NEW_UNREAD_CHIRPS";
    public static final String BROADCAST_NOTIFY_POLL_SERVICE = "com.solledor.app.NOTIFY_POLL_SERVICE";

    /**
     * Chirps shown by the column, ordered newest first by comparator once sorted; update_ui()
     * replaces the whole reference rather than editing it.
     */
    public ArrayList<Chirp> chirps = new ArrayList<Chirp>(20);
    
    public int type;
    /**
     * unread_count is an index into chirps: the chirp at that position is the boundary that
     * update_ui() keeps anchored across refreshes.
     */
    public int id = Integer.MAX_VALUE;
    public int unread_count = 0;
    
    /**
     * Weak so the column does not keep the gallery view alive; every use checks both the reference
     * and get() for null.
     */
    WeakReference<ColumnGallery> gallery;
    
    /**
     * Ids of every chirp currently held; dedupe() adds to it and prune() removes from it, so a
     * pruned chirp can be fetched again later.
     */
    HashSet<Long> idset = new HashSet<Long>();
    
    /**
     * Type-dependent argument: a user id for USER_TIMELINE, FOLLOWERS and FOLLOWING, the search
     * text for SEARCH, a feed target for FACEBOOK_PROFILE_FEED; LIST parses query as a long and
     * query2 as an int.
     */
    String query;
    String query2;
    
    /**
     * Set by update() and cleared in UpdateThread's finally block, so that at most one
     * UpdateThread runs per column.
     */
    boolean polling = false;

    /**
     * Saved after each successful update, once the new list is in place.
     */
    ColumnPersistence persistence = null;

    public String title;
    
    int yoffset;

    boolean buzz_enabled = true;
    boolean fsq_enabled  = true;
    boolean fb_enabled   = true;
    
    /**
     * Visible length for HOME and ME, ending at the oldest Twitter status; 0 means no limit, see
     * size().
     */
    int truncated_length = 0;

    public Column(int type) {
        this.type = type;
    }



    /**
     * Newest ids seen so far, sent as since_id so each poll asks only for newer items; since_id_2
     * is the cursor for the second stream in ME (retweets) and DIRECT_MESSAGES (sent messages).
     */
    long since_id = 0;
    long since_id_2 = 0;

    
    static final int DEFAULT_POLL_INTERVAL = 15;
    

    
    
    /**
     * fetching_older_chirps blocks overlapping back-page requests; no_more_older_chirps is set
     * when a back page comes back empty and cleared again by prune().
     */
    boolean fetching_older_chirps = false;
    boolean no_more_older_chirps;

    
    
    
    public
    void update() {
        
        // Ignore the call while a poll is running; the flag is set here on the calling thread
        // before the worker starts, so a second call in between is also ignored.
        if (!polling) {
            
            polling = true;
            
            if (gallery != null && gallery.get() != null)
                gallery.get().set_refreshing(id, true);
            
            // UpdateThread creates its Handler in its constructor, so it binds to the calling
            // thread's Looper; update_ui() will run on that thread.
            UpdateThread thread = new UpdateThread();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            
        }
    }



    /**
     * Filters newchirps in place against idset and returns the same list. Known ids are removed,
     * but Facebook and Buzz entries first overwrite their old copy in chirps, because those items
     * can change after first sight. New ids are added to idset as they pass, so a repeat within
     * one batch is dropped too.
     */
    ArrayList<Chirp> dedupe(ArrayList<Chirp> newchirps) {
        final
        ListIterator<Chirp> i = newchirps.listIterator();
        
        while (i.hasNext()) {
            Chirp new_chirp = i.next();

            // A chirp counts as Twitter when its data class's canonical name contains "twitter".
            final boolean is_twitter;
            if (new_chirp.data != null)
                is_twitter = new_chirp.data.getClass().getCanonicalName().contains("twitter");
            else
                is_twitter = false;

            if (is_twitter) {
                // Only for Twitter chirps not seen before: when LongerUtils.cont() returns a value
                // for the data, LongerUtils.longer() is run with its id on a separate low-priority
                // thread, so the poll does not wait for it.
                if (!idset.contains(new_chirp.id)) {
                    final LongerUtils.Cont cont = LongerUtils.cont(new_chirp.data);
                    if (cont != null) {
                        try {
                            Thread t = new Thread() {
                                @Override
                                public void run() {
                                    LongerUtils.longer(cont.id);
                                }
                            };
                            t.setPriority(Thread.MIN_PRIORITY);
                            t.start();
                        } catch (Exception e) {
                            Log.w(e);
                        }
                    }
                }
            }

            if (idset.contains(new_chirp.id)) {
                // we already have this chirp
                
                // but we might have updates as in facebook statuses

                boolean is_fb;
                boolean is_fb_notification;
                boolean is_buzz;

                // Stream and Update count as Facebook posts, Notification as a Facebook
                // notification, Item as a Buzz post; any other type is simply dropped as a
                // duplicate.
                if (new_chirp.data instanceof Stream || new_chirp.data instanceof Update)
                    is_fb = true;
                else
                    is_fb = false;

                is_fb_notification = new_chirp.data instanceof Notification;
                
                is_buzz = new_chirp.data instanceof Item;

                if (is_fb || is_fb_notification || is_buzz) 
                {
                    // Linear scan of the current list; every old chirp with the same id is
                    // replaced in place by set(), which leaves the list's size unchanged.
                    final ListIterator<Chirp> j = chirps.listIterator();
                    while (j.hasNext()) {
                        Chirp old_chirp = j.next();
                        if (old_chirp.id == new_chirp.id) {
                            
                            if (is_buzz) {
                                // The Buzz item takes the old chirp's date as its published value
                                // and is rewrapped, so an update does not move the item in the
                                // time ordering.
                                Item new_item = (Item) new_chirp.data;
                                new_item.published = old_chirp.date();
                                new_chirp = new Chirp(new_item);
                            }
                            
                            // Keeps the already loaded avatar so the row does not go blank while
                            // the new data is shown.
                            new_chirp.avatar = old_chirp.avatar;

                            // reset avatar if avatar url has changed
                            // so we fetch the new one later on
                            if (
                                    is_fb_notification 
                                    && new_chirp.avatar_url() != null
                                    && new_chirp.avatar_url() != null
                                    && !new_chirp.avatar_url().equals(old_chirp.avatar_url())
                                    )
                            {
                                new_chirp.avatar = null;
                            }
                            
                            try {
                                j.set(new_chirp);
                            } catch (ConcurrentModificationException e) {
                                Log.w(e);
                                // give up for now.
                            }
                            
                        }
                    }
                }


                // toss out the dup
                i.remove();
                continue;
            }
            // Reached only for unseen ids; recording the id here makes a later copy in the same
            // batch take the duplicate branch.
            idset.add(new_chirp.id);
        }
        return newchirps;
    }
    
    
    /**
     * Works on a shallow clone so that the list being shown is not restructured on the worker
     * thread; the result replaces it later in update_ui(). New chirps are put in front and sorted
     * only when there are any, while prune and truncate always run.
     */
    ArrayList<Chirp> append_chirps_to_new_list(ArrayList<Chirp> newchirps) {
        
        ArrayList<Chirp> chirps = (ArrayList<Chirp>) this.chirps.clone();

        if (!newchirps.isEmpty()) {
            chirps.addAll(0, newchirps);
            sort(chirps);
        }
        prune(chirps);
        truncate(chirps);

        return chirps;
    }
    
    
    
    /**
     * For HOME and ME this returns the id of the oldest Twitter status, found scanning from the
     * end, or 0 if none is found. For other types it returns the last chirp's id, or 0 when the
     * list is empty.
     */
    long max_id() {
        if (type == HOME || type == ME) {
            for (int x=chirps.size()-1; x>=0; x--) {
                Chirp ch = chirps.get(x);
                if (ch.data instanceof com.solledor.twitter.Status)
                    return ch.id;
            }
            return 0;
        }
        else {
            return chirps.size() > 0 ? chirps.get(chirps.size() - 1).id : 0;
        }
    }

    
    /**
     * Does nothing when the list is empty, a request is running, or the last back page came back
     * empty. Only Twitter-backed types have a branch in the switch, so any other type gets an
     * empty result, which sets no_more_older_chirps.
     */
    void fetch_older_chirps() {
        if (!chirps.isEmpty() && !fetching_older_chirps && !no_more_older_chirps) {
            fetching_older_chirps = true;
            
            // The result of max_id() is reduced by one here, so the request starts just below the
            // oldest id already held.
            final long max_id = max_id() - 1;
            // doInBackground runs the request off the UI thread; onPostExecute runs on the UI
            // thread, which is where chirps is modified in place.
            AsyncTask<Void,Void,ArrayList<Chirp>> task = new AsyncTask<Void,Void,ArrayList<Chirp>>() {
                
                // Set when the request throws, so onPostExecute can tell a failure from a real
                // empty page; on failure neither flag other than fetching_older_chirps changes, so
                // a later call retries.
                private boolean failed;

                @Override
                protected ArrayList<Chirp> doInBackground(Void... x) {
                    try {
                        switch (type) {
                        case HOME:
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).statuses_home_timeline());
                        case ME:
                        // ME pages back through mentions only, because its retweet, Facebook and
                        // Buzz streams have no max_id path here.
                        case MENTIONS :
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).statuses_mentions());
                        case DIRECT_MESSAGES :
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).direct_messages());
                        case FAVORITES :
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).favorites(query));
                        case USER_TIMELINE :
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).user_id(query).statuses_user_timeline());
                        case LIST :
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).list_statuses(Long.valueOf(query), Integer.valueOf(query2)));
                        case SEARCH :
                            return Chirp.list(TwitterRestClient.search_factory().max_id(max_id).search(query));
                        case TWITTER_HOME_TIMELINE:
                            return Chirp.list(new TwitterRestClient(account).max_id(max_id).statuses_home_timeline());
                        }
                    } catch (Exception e) {
                        failed = true;
                        Log.w(e);
                    }
                    return new ArrayList<Chirp>();
                }
                
                @Override
                protected void onPostExecute(ArrayList<Chirp> newchirps) {
                    fetching_older_chirps = false;
                    
                    if (!failed) {
                        
                        // An empty page means nothing older is left, so further calls stop until
                        // prune() removes entries again; the gallery is asked to redraw this
                        // column.
                        if (newchirps.isEmpty()) {
                            no_more_older_chirps = true;
                            if (gallery != null && gallery.get() != null)
                                gallery.get().invalidate(id);
                        }
                        else {
                            no_more_older_chirps = false;
                            // Older chirps go to the end and are then merged by sort; dedupe drops
                            // any that overlap the page boundary and registers the rest in idset.
                            chirps.addAll(dedupe(newchirps));
                            sort(chirps);
                            truncate(chirps);
                            if (gallery != null && gallery.get() != null)
                                gallery.get().new_unread_chirps(newchirps, id);
                        }
                    }
                }
            };
            
            try {
                task.execute();
            } catch (RejectedExecutionException e) {
                fetching_older_chirps = false;
            }
        }
    }

    
    
    /** Remove chirps lying more than 100 entries past the first visible one.
     * Home/Me columns keep recent non-tweets there. */
     void prune(ArrayList<Chirp> chirps) {

        // N is the index of the last entry, so the loop walks from the tail toward the front.
        int N = chirps.size() - 1;

        // Now minus three hours, in seconds, compared against chirp.time.
        final int cut_off = (int) (System.currentTimeMillis() / 1000L) - (60*60*3);
        
        int end;

        try {
            
            // end is where the chirp shown first in the current list sits inside the list being
            // pruned. get() throws when first is out of range, for example on an empty list, and
            // pruning is skipped. If that chirp is not in the new list, indexOf gives -1 and the
            // first 100 entries are kept.
            end = chirps.indexOf(this.chirps.get(first));

        } catch (Exception e) {
            // first does not point into the current list
            return;
        }

        // Removes entries past end+100. Example: end=10 and 150 entries: indexes 149 down to 111
        // go, and 0 to 110 stay.
        for (int x=N; x>end+100; x--) {
            Chirp chirp = chirps.get(x);
            if (type == HOME || type == ME) {
                if (chirp.time > cut_off && !(chirp.data instanceof com.solledor.twitter.Status)) {
                    continue; // keep non-tweets younger than 3 hours
                }
            }
            idset.remove(chirp.id);
            chirps.remove(x);
            // Something older has been dropped, so a back page can return results again.
            no_more_older_chirps = false;
        }
    }

    /** In Home/Me columns, limit the visible length to end at the last tweet. */
    void truncate() {
        truncate(chirps);
    }
    
    /**
     * Sets truncated_length to one past the last Twitter status. Example: five entries whose last
     * Status sits at index 2: previous() returns it, nextIndex() is 2, and the length becomes 3.
     * If the list holds no Status, truncated_length keeps its old value, and it is then capped at
     * the list size.
     */
    private void truncate(ArrayList<Chirp> chirps) {
        if (type == HOME || type == ME) {
            ListIterator<Chirp> i = chirps.listIterator(chirps.size());
            while (i.hasPrevious()) {
                if (i.previous().data instanceof com.solledor.twitter.Status) {
                    truncated_length = i.nextIndex() + 1;
                    break;
                }
            }
            if (truncated_length > chirps.size())
                truncated_length = chirps.size();
        }
    }



    /**
     * Orders newest first by time and breaks ties by larger id first. Example: times 100 and 200
     * compare as 1, so the chirp with time 200 comes first.
     */
    static Comparator<Chirp> comparator = new Comparator<Chirp>() {
        public int compare(Chirp a, Chirp b) {
            return a.time < b.time ? 1 : (a.time > b.time ? -1 : (a.id < b.id ? 1 : (a.id > b.id ? -1 : 0)));
        }
    };


    private void sort(ArrayList<Chirp> chirps) {
        
        Collections.sort(chirps, comparator);
        
        // After sorting a HOME list, every non-Status chirp directly after a Gap is removed up to
        // the next Status. The inner next() consumes that Status, so the Status stays and the
        // outer loop carries on after it.
        if (type == HOME) {
            // drop the non-tweet entries that directly follow a 'Gap' chirp
            ListIterator<Chirp> i = chirps.listIterator();
            while (i.hasNext()) {
                if (i.next().data instanceof Chirp.Gap) {
                    while (i.hasNext() && !(i.next().data instanceof com.solledor.twitter.Status))
                        i.remove();
                }
            }
        }
    }

    /**
     * Returns truncated_length only when it is positive and within the list, otherwise the full
     * list size.
     */
    public
    int size() {
        return (truncated_length > 0 && truncated_length <= chirps.size()) ? truncated_length : chirps.size();
    }



    /**
     * Performs one poll for the column's type and returns only new items, unsorted; each branch
     * advances its since cursor to the first returned id. Any exception that a branch does not
     * handle itself is logged and gives an empty list, so a failed poll adds nothing and the
     * cursors keep their last values.
     */
    ArrayList<Chirp> fetch() {
        try {
            switch(type) {
            case HOME:
            {
                // HOME merges the Twitter home timeline with Foursquare, Facebook and Buzz, each
                // of which gives an empty list on failure or when disabled.
                ArrayList<Chirp> chirps = poll_twitter_home_timeline();
                
                // update since_id afterwards, poll_twitter_home_timeline
                // still needs the previous value
                if (!chirps.isEmpty())
                    since_id = chirps.get(0).id;
                
                chirps.addAll(poll_foursquare());
                chirps.addAll(poll_facebook());
                chirps.addAll(poll_buzz());
                
                return chirps;
            }
            case ME:
            {
                ArrayList<Chirp> chirps = new ArrayList<Chirp>();

                ArrayList<com.solledor.twitter.Status> ats = new ArrayList<com.solledor.twitter.Status>();
                ArrayList<com.solledor.twitter.Status> rts = new ArrayList<com.solledor.twitter.Status>();
                try {
                    TwitterRestClient client = new TwitterRestClient(account);
                    // Asks for up to 200 items once the column already has content; a first fill
                    // uses the server default.
                    if (this.chirps.size() > 0)
                        client.param("count", "200");
                    // The FailWhale catch below comes after both calls: if mentions succeed and
                    // the retweets call throws, the mentions are kept and rts stays empty, so only
                    // since_id advances.
                    ats = client.since_id(since_id).statuses_mentions();
                    rts = new TwitterRestClient(account).since_id(since_id_2).statuses_retweets_of_me();
                } catch (FailWhale e) {
                    
                }

                if (!ats.isEmpty())
                    since_id = ats.get(0).id;
                if (!rts.isEmpty())
                    since_id_2 = rts.get(0).id;

                ats.addAll(rts);
                
                chirps.addAll(Chirp.list(ats));
                
                chirps.addAll(poll_facebook_notifications());

                chirps.addAll(poll_buzz_comments());
                chirps.addAll(poll_buzz_likes());
                
                return chirps;
            }
            case DIRECT_MESSAGES : 
            {
                ArrayList<DirectMessage> rcvd = new TwitterRestClient(account).since_id(since_id).direct_messages();
                ArrayList<DirectMessage> sent = new TwitterRestClient(account).since_id(since_id_2).direct_messages_sent();
                
                if (!rcvd.isEmpty())
                    since_id = rcvd.get(0).id;
                if (!sent.isEmpty())
                    since_id_2 = sent.get(0).id;
                
                // Received and sent messages go into one list; their cursors have already been
                // saved separately.
                rcvd.addAll(sent);
                
                return Chirp.list(rcvd);
            }
            case FAVORITES : 
            {
                ArrayList<com.solledor.twitter.Status> faves = new TwitterRestClient(account).since_id(since_id).favorites(query);
                if (!faves.isEmpty())
                    since_id = faves.get(0).id;
                return Chirp.list(faves);
            }
            case USER_TIMELINE : 
            {
                ArrayList<com.solledor.twitter.Status> ss = new TwitterRestClient(account).since_id(since_id).user_id(query).statuses_user_timeline();
                if (!ss.isEmpty())
                    since_id = ss.get(0).id;
                return Chirp.list(ss);
            }
            case LIST :
            {
                ArrayList<com.solledor.twitter.Status> ss = new TwitterRestClient(account).since_id(since_id).list_statuses(Long.valueOf(query), Integer.valueOf(query2));
                if (!ss.isEmpty())
                    since_id = ss.get(0).id;
                return Chirp.list(ss);
            }
            case SEARCH: 
            {
                ArrayList<Search> ss = new TwitterRestClient.SearchApi().since_id(since_id).search(query);
                if (!ss.isEmpty())
                    since_id = ss.get(0).id;
                return Chirp.list(ss);
            }
            case MENTIONS :
            {
                ArrayList<com.solledor.twitter.Status> ss = new TwitterRestClient(account).since_id(since_id).statuses_mentions();
                if (!ss.isEmpty())
                    since_id = ss.get(0).id;
                return Chirp.list(ss);
            }
            // FOLLOWERS and FOLLOWING use no cursor and fetch the full list each time; dedupe then
            // drops the ids already held.
            case FOLLOWERS:
                return Chirp.list(new TwitterRestClient(account).statuses_followers(Long.valueOf(query)));
            case FOLLOWING:
                return Chirp.list(new TwitterRestClient(account).statuses_friends(Long.valueOf(query)));

            case TWITTER_HOME_TIMELINE:
            {
                ArrayList<com.solledor.twitter.Status> ss;
                try {
                    // A FailWhale here is logged and yields an empty list without moving since_id;
                    // other exceptions reach the outer catch.
                    ss = new TwitterRestClient(account).since_id(since_id).statuses_home_timeline();
                    if (!ss.isEmpty())
                        since_id = ss.get(0).id;
                } catch (FailWhale e) {
                    Log.w(e);
                    ss = new ArrayList<com.solledor.twitter.Status>();
                }
                return Chirp.list(ss);
            }
                
            case FACEBOOK_NEWS_FEED:
                return poll_facebook();

            case FOURSQUARE_RECENT_CHECKINS:
                return poll_foursquare();
                
            case BUZZ_ACTIVITY_FEED:
                return poll_buzz();
                
            case FACEBOOK_PROFILE_FEED:
                return poll_facebook_feed();
            }
        } catch (Exception e) {
            Log.w(e);
        }
        
        return new ArrayList<Chirp>();
    }



    
    ArrayList<Chirp> poll_foursquare() {

        // The enabled flags only gate the HOME merge; a column of a dedicated type such as
        // FOURSQUARE_RECENT_CHECKINS always polls.
        if (fsq_enabled == false && type == HOME)
            return new ArrayList<Chirp>();

        try {

            if (AccountManager.can_4sq()) {

                // Cursor is the newest time among held Checkin chirps, or 0 when there are none.
                long since = 0;
                for (Chirp chirp : chirps) {
                    if (chirp.data instanceof Checkin) {
                        if (since < chirp.time)
                            since = chirp.time;
                    }
                }

                ArrayList<Checkin> checkins = new FoursquareRestClient.V2().checkins_recent(since);

                return Chirp.list(checkins);
            }
        } catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }

    ArrayList<Chirp> poll_facebook() {

        if (fb_enabled == false && type == HOME)
            return new ArrayList<Chirp>();

        // Runs before every Facebook news feed poll but returns at once once a check time has been
        // stored.
        check_facebook_permissions();
        
        try {

            if (AccountManager.can_fb()) {

                // In wifi mode since stays 0, so the request is not limited by time; otherwise it
                // is the newest time among held Update chirps.
                long since = 0;
                if (App.in_wifi_mode())
                    since = 0;
                else {
                    for (Chirp chirp : chirps) {
                        if (chirp.data instanceof Update) {
                            if (since < chirp.time)
                                since = chirp.time;
                        }
                    }
                }

                FacebookRestClient.Graph graph_client = new FacebookRestClient.Graph();
                graph_client.param("since", since);

                ArrayList<Update> news_feed = graph_client.me_home();

                return Chirp.list(news_feed);
            }
        } 
        catch (FailWhale e) {
            // Facebook errors with fail code 16 hand the Facebook account to
            // LoginActivity.token_expired(); other FailWhale codes are dropped silently here.
            if (e.fail == 16) {
                LoginActivity.token_expired(AccountManager.fb);
            }
        }
        catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }
    
    
    /**
     * Same flow as poll_facebook(), but it reads graph feed(query), so the target comes from
     * query; it has no enabled flag and no permission check.
     */
    ArrayList<Chirp> poll_facebook_feed() {
        
        try {

            if (AccountManager.can_fb()) {

                long since = 0;
                
                if (App.in_wifi_mode())
                    since = 0;
                else {
                    for (Chirp chirp : chirps) {
                        if (chirp.data instanceof Update) {
                            if (since < chirp.time)
                                since = chirp.time;
                        }
                    }
                }
                
                FacebookRestClient.Graph graph_client = new FacebookRestClient.Graph();
                graph_client.param("since", since);

                ArrayList<Update> feed = graph_client.feed(query);

                return Chirp.list(feed);
            }
        } catch (FailWhale e) {
            if (e.fail == 16) {
                LoginActivity.token_expired(AccountManager.fb);
            }
        } catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }

    ArrayList<Chirp> poll_facebook_notifications() {
        
        try {
            if (AccountManager.can_fb()) {
                
                // Outside wifi mode the cursor is taken from the newest chirp only, and only if it
                // is a Notification; any other newest item leaves since at 0.
                long since = 0;

                if (App.in_wifi_mode() == false) {
                    // only the newest chirp is looked at
                    Iterator<Chirp> iterator = chirps.iterator();
                    if (iterator.hasNext()) {
                        Chirp chirp = iterator.next();
                        if (chirp.data instanceof Notification)
                            since = chirp.time;
                    }
                }
                
                ArrayList<Notification> notifications = 
                    new FacebookRestClient().get_notifications(String.valueOf(since));

                return Chirp.list(notifications);
            }
        } catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }
    
    /**
     * Runs once: a nonzero "time_checked" in the preferences file skips the check. The time is
     * stored after a successful check even when permissions are missing, so the prompt is not
     * repeated. A FailWhale returns before storing, so the check is tried again on a later poll.
     */
    void check_facebook_permissions() {
    
        String prefs_path = "fb_permissions_1.0.3";
        
        long time_checked;
        SharedPreferences prefs = App.context().getSharedPreferences(prefs_path, Context.MODE_PRIVATE);
        time_checked = prefs.getLong("time_checked", 0);
        
        if (time_checked > 0)
            return;
        
        try {
            HashMap<String,Integer> permissions = 
                new FacebookRestClient().get_permissions();
        
            HashSet<String> missing_permissions = new HashSet<String>();
            
            for (Map.Entry<String,Integer> permission : permissions.entrySet()) {
                // Any permission whose value is not 1 counts as missing.
                if (permission.getValue() != 1)
                    missing_permissions.add(permission.getKey());
            }
            
            if (missing_permissions.size() > 0) {

                // The specific prompts apply only when exactly the two checkin, or exactly the two
                // photo, permissions are missing; any other set gets the generic prompt, with true
                // as the last argument.
                boolean places_missing = 
                        missing_permissions.size() == 2 
                        && missing_permissions.contains("user_checkins") 
                        && missing_permissions.contains("friends_checkins");
                
                boolean photos_missing = 
                        missing_permissions.size() == 2 
                        && missing_permissions.contains("user_photos") 
                        && missing_permissions.contains("friends_photos");

                if (places_missing)
                    LoginActivity.token_refresh(AccountManager.fb, "Facebook Places now supported.", "Tap to enable.", false);
                else if (photos_missing)
                    LoginActivity.token_refresh(AccountManager.fb, "Facebook Photos now supported.", "Tap to enable.", false);
                else
                    LoginActivity.token_refresh(AccountManager.fb, "Missing Facebook permissions.", "Tap to fix.", true);
            }
            
            SharedPreferences.Editor editor = App.context().getSharedPreferences(prefs_path, Context.MODE_PRIVATE).edit();
            editor.putLong("time_checked", System.currentTimeMillis());
            editor.commit();
            
        }
        catch (FailWhale e) {
            return;
        }
    }

    ArrayList<Chirp> poll_buzz() {

        if (buzz_enabled == false && type == HOME)
            return new ArrayList<Chirp>();

        try {

            if (!AccountManager.can_buzz()) {
                return new ArrayList<Chirp>();
            }

            /* pull more stuff for wifi mode ... */
            
            ArrayList<Item> items;
            // Asks for 20 items in wifi mode and 10 otherwise; the comment and like polls below
            // use 20 and 2.
            if (App.in_wifi_mode()) 
                items = new BuzzRestClient().me_consumption_feed(20);
            else
                items = new BuzzRestClient().me_consumption_feed(10);
            
            return Chirp.list(items);
        } catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }
    
    /**
     * Comments and likes feed the ME column only and, unlike poll_buzz(), ignore buzz_enabled.
     */
    ArrayList<Chirp> poll_buzz_comments() {

        try {

            if (!AccountManager.can_buzz())
                return new ArrayList<Chirp>();

            /* pull more stuff for wifi mode ... */
            
            ArrayList<Item> items;
            if (App.in_wifi_mode()) 
                items = new BuzzRestClient().get_latest_comments(20);
            else
                items = new BuzzRestClient().get_latest_comments(2);
            
            return Chirp.list(items);
        } catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }
    
    ArrayList<Chirp> poll_buzz_likes() {

        try {
            
            if (!AccountManager.can_buzz())
                return new ArrayList<Chirp>();
            
            /* pull more stuff for wifi mode ... */

            ArrayList<Like> likes;

            if (App.in_wifi_mode())
                likes = new BuzzRestClient().get_latest_likes(20);
            else
                likes = new BuzzRestClient().get_latest_likes(2);

            return Chirp.list(likes);
        } catch (Exception e) {
            Log.w(e);
        }

        return new ArrayList<Chirp>();
    }
    
    
    ArrayList<Chirp> poll_twitter_home_timeline() {
        
        try {
        
            TwitterRestClient client = new TwitterRestClient(account);
            
            // Once the column has content, the request starts at since_id-1, so the newest tweet
            // already held comes back as well. It is the overlap marker and is later dropped by
            // dedupe.
            if (this.chirps.size() > 0) {
                client.param("count", "200");

                ArrayList<com.solledor.twitter.Status> ss = client.since_id(since_id-1).statuses_home_timeline();

                ArrayList<Chirp> chirps = Chirp.list(ss);

                // a full page that doesn't reach back to since_id leaves a gap
                if (!ss.isEmpty()) {
                    com.solledor.twitter.Status after_gap = ss.get(ss.size()-1);
                    // A Gap is added when the oldest returned tweet is not the marker and more
                    // than 100 arrived. Example: since_id=500 and 200 tweets come back whose
                    // oldest id is 700: Gap(501, created_at of 700) is added to the list.
                    if (after_gap.id != since_id && ss.size() > 100) {
                        chirps.add(new Chirp(new Chirp.Gap(since_id+1, after_gap.created_at)));
                    }
                }
                return chirps;
            }
            
            else {
                // First fill: no since_id and no count parameter.
                return Chirp.list(client.statuses_home_timeline());
            }
            
        }
        
        catch (Exception e) {
            Log.w(e);
        }
        
        return new ArrayList<Chirp>();
        
    }



    /**
     * Polls on its own low-priority thread and shares its monitor with update_ui(). run() holds
     * the lock while posting, so update_ui(), which is also synchronized, cannot start until run()
     * has entered wait() and released it. Its notify() therefore cannot be lost.
     */
    class UpdateThread extends Thread {
        final Handler handler = new Handler();
        /**
         * Chirps that sat at first and at unread_count before the swap; they let update_ui() find
         * those positions again in the new list.
         */
        Chirp top;
        Chirp unread_top;

        public synchronized 
        void run() {
            try {

                // Fetching, deduping and building the new list all happen here on the worker
                // thread, and only the swap is posted.
                final ArrayList<Chirp> newchirps = dedupe(fetch());

                final ArrayList<Chirp> chirps = append_chirps_to_new_list(newchirps);

                handler.post(new Runnable() {
                    public void run() {
                        update_ui(chirps, newchirps);
                    }
                });

                // wait until update_ui has run on the handler's thread
                wait();

                // newchirps has had duplicates removed, so the broadcast fires only for ids not
                // seen before.
                if (newchirps != null && newchirps.size() > 0) {
                    Intent update_broadcast = new Intent(BROADCAST_NEW_UNREAD_CHIRPS);
                    update_broadcast.putExtra("column_id", id);
                    App.context().sendBroadcast(update_broadcast);
                }

                if (persistence != null)
                    persistence.save();

            }
            
            catch (InterruptedException e) {
                Log.w(e);
            }
            
            finally {
                // Runs on every exit path, including interruption or a runtime exception, so the
                // poll service is told each time and polling is always cleared for the next
                // update().
                Intent update_broadcast = new Intent(BROADCAST_NOTIFY_POLL_SERVICE);
                update_broadcast.putExtra("column_id", id);
                App.context().sendBroadcast(update_broadcast);
                polling = false;
            }
        }
        
        /**
         * Counts new direct messages whose sender id matches a composable account of type 0;
         * update_ui() subtracts this count from unread_count for DIRECT_MESSAGES columns.
         */
        int my_dms_count(ArrayList<Chirp> newchirps) {
            int count = 0;
            // don't count our own dms as unread
            HashSet<Long> uids = new HashSet<Long>();
            for (AccountManager.Account ac : AccountManager.all_composable_accounts()) {
                if (ac.type == 0) // twitter accounts
                    uids.add(ac.uid());
            }
            for (Chirp ci : newchirps) {
                if (ci.data instanceof DirectMessage) {
                    DirectMessage dm = (DirectMessage) ci.data;
                    if (uids.contains(dm.sender.id))
                        count++;
                }
            }
            return count;
        }
        
        synchronized
        void update_ui(ArrayList<Chirp> chirps, ArrayList<Chirp> newchirps) {
            
            // Kept so a notification is shown only when the unread index grows.
            int previous_unread_count = unread_count;
            
            // avoid IndexOutOfBounds

            if (Column.this.chirps.size() > 0) {
                try {
                    // Captured from the old list before the swap; an out-of-range index clears
                    // both instead of failing.
                    top = Column.this.chirps.get(first);
                    unread_top = Column.this.chirps.get(unread_count);
                } catch (IndexOutOfBoundsException e) {
                    top = unread_top = null;
                }
            }
            else
                unread_top = top = null;

            Column.this.chirps = chirps;

            int N = chirps.size();

            if (top != null) {
                // Keeps the same chirp at the top of the view. Example: first=0 and five new
                // chirps are prepended, so top is now at index 5 and first and last become 5.
                // unread_count moves the same way.
                int newfirst = chirps.indexOf(top);
                if (newfirst != first && newfirst != -1)
                    first = last = newfirst;
            }
            
            if (unread_top != null) {
                int new_unread_count = chirps.indexOf(unread_top);
                if (new_unread_count != -1)
                    unread_count = new_unread_count;
            }
            
            if (type == DIRECT_MESSAGES)
                unread_count -= my_dms_count(newchirps);

            // The truncate() pass on the copy has already set truncated_length; this only caps it
            // to the new size.
            truncated_length = Math.min(truncated_length, N);
            
            // Clamps every index into [0, N-1], or to 0 on an empty list, because the new list may
            // be shorter than the old one or a subtraction may have gone negative.
            if (N == 0)
                unread_count = last = first = 0;
            else {
                if (first >= N) // shrunk
                    first = last = N - 1;
                else if (first < 0 || last < 0 || unread_count < 0)
                    unread_count = last = first = 0;
            }
            
            if (unread_count >= N)
                unread_count = Math.max(N - 1, 0);
            if (last >= N)
                last = Math.max(N-1,0);

            // show notification for new unread chirps
            if (unread_count > previous_unread_count)
                ColumnNotificationManager.show(Column.this);
            
            // The gallery is told that refreshing has ended and which chirps are new; this runs on
            // the handler's thread, after the list reference has changed.
            if (gallery != null && gallery.get() != null) {
                gallery.get().set_refreshing(id, false);
                gallery.get().new_unread_chirps(newchirps, id);
            }
            
            // Wakes run(), which is blocked in wait() on this same thread object, so broadcasting
            // and saving start only after the swap.
            notify();
        }
    }



    /**
     * Builds a display title from the type, account and query; FACEBOOK_PROFILE_FEED and any
     * unlisted type fall to the default.
     */
    String title() {
        switch (type) {
        case HOME: return "Home";
        case ME: return "Me";
        case MENTIONS: return "@"+account.screen_name;
        case DIRECT_MESSAGES: 
                // The short name is used only for AccountManager.twt when ColumnManager reports
                // one DM column or none; otherwise the account's screen name is included.
                if (account == AccountManager.twt && ColumnManager.the.one_or_none_dm_columns())
                    return "Direct Messages";
                else
                    return account.screen_name+"\u2019s Direct Messages";
        case FAVORITES: return query+"\u2019s Favorites";
        case USER_TIMELINE: return query+"\u2019s Timeline";
        case LIST: return "Some Fancy List";
        case SEARCH: return query;
        case TWITTER_HOME_TIMELINE: return account.screen_name+"\u2019s Home Timeline";
        case FACEBOOK_NEWS_FEED: return "News Feed";
        case FOURSQUARE_RECENT_CHECKINS: return "Recent Check-ins";
        case BUZZ_ACTIVITY_FEED: return "Buzz";
        default: return "Untitled Column";
        }
    }



    /**
     * first is the index of the first visible chirp and last is kept alongside it; update_ui()
     * re-anchors and clamps both, and prune() measures from first.
     */
    int first;
    int last;

    
}
