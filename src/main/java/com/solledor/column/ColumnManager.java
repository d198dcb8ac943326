package com.solledor.column;

import android.content.Intent;

import com.solledor.app.App;
import com.solledor.buzz.Item;
import com.solledor.graph.Update;
import com.solledor.net.AccountManager;
import com.solledor.twitter.DirectMessage;
import com.solledor.twitter.Search;
import com.solledor.twitter.Status;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

/**
 * Holds the open columns in load order. The static `the` is set by init(), and initialised()
 * reports whether init() has run.
 */
public final class ColumnManager
{
    // Global singleton
    public static ColumnManager the;
    
    public WeakReference<ColumnGallery> gallery;
    
    ArrayList<Column> columns;
    
    public static final String BROADCAST_COLUMN_ADDED = "com.solledor.app.COLUMN_ADDED";
    public static final String BROADCAST_COLUMN_REMOVED = "com.solledor.app.COLUMN_REMOVED";
    
    /**
     * Loads the saved columns. When none are saved, it creates three default columns (HOME, ME,
     * DIRECT_MESSAGES) for AccountManager.twt with a poll interval of 15, then fills in any missing
     * titles.
     */
    public static void init()
    {
        the = new ColumnManager();
        the.columns = new ColumnPreferences().load();
        
        if (the.columns.size() == 0) {
            ColumnPreferences cp = new ColumnPreferences();
            
            for (Integer col_type: Arrays.asList(new Integer[]{Column.HOME, Column.ME, Column.DIRECT_MESSAGES}))
            {
                Column c = new Column(col_type);
                c.account = AccountManager.twt;
                // ColumnPreferences.add assigns the column id and its persistence object. It must
                // run before the set_boolean calls, because they key on that id.
                cp.add(c, Column.DEFAULT_POLL_INTERVAL);
                // Notifications and light are on for ME and DIRECT_MESSAGES and off for HOME.
                // Vibrate is on only for DIRECT_MESSAGES.
                cp.set_boolean(c, ColumnPreferences.NOTIFICATIONS_ENABLED, col_type != Column.HOME);
                cp.set_boolean(c, ColumnPreferences.LIGHT_ENABLED, col_type != Column.HOME);
                cp.set_boolean(c, ColumnPreferences.VIBRATE_ENABLED, col_type == Column.DIRECT_MESSAGES);
                the.columns.add(c);
            }
        }
        
        for (Column c: the.columns) {
            if (c.title == null) c.title = c.title();
        }
    }
    
    /**
     * When no id matches, this falls back to the first column. It throws if there are no columns.
     */
    public Column find(int id)
    {
        for (Column c: columns)
            if (c.id == id) return c;
        return columns.get(0);
    }
    
    public Chirp find_buzz_comment(String id) {
        for (Column col: columns) {
            for (Chirp ci: col.chirps) {
                if (ci.data instanceof Item) {
                    Item item = (Item) ci.data;
                    if (item.id.equals(id)) return ci;
                }
            }
        }
        return null;
    }
    
    public Chirp find_facebook_comment(String id)
    {
        for (Column col: columns) {
            for (Chirp ci: col.chirps) {
                if (ci.data instanceof Update) {
                    Update u = (Update) ci.data;
                    if (u.id.equals(id)) return ci;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the first HOME column, or null if there is none.
     */
    public Column home_column() {
        for (Column column: columns) {
            if (column.type == Column.HOME) return column;
        }
        return null;
    }
    
    /**
     * Removes every Status or DirectMessage chirp with this id from every column. Removing through
     * the iterator keeps the loop valid while the list shrinks.
     */
    public void remove_tweet(long id)
    {
        for (Column column: the.columns) {
            ListIterator<Chirp> it = column.chirps.listIterator();
            while (it.hasNext()) {
                Chirp ci = it.next();
                if (ci.id == id && (ci.data instanceof Status || ci.data instanceof DirectMessage)) {
                    it.remove();
                    if (column.idset.contains(ci.id))
                    {
                        column.idset.remove(ci.id);
                    }
                    
                    ColumnGallery cg = column.gallery != null ? column.gallery.get() : null;
                    // Runs once for each removed chirp, so the view re-lays itself out after every
                    // removal.
                    if (cg != null) cg.scroll_by_zero(column.id);
                }
            }
        }
    }
    
    /**
     * Removes every Status, DirectMessage or Search chirp from this user in every column. Any
     * other kind of chirp is left alone.
     */
    public void remove_chirps_by_twitter_user(long uid)
    {
        for (Column column: the.columns) {
            ListIterator<Chirp> it = column.chirps.listIterator();
            while (it.hasNext()) {
                Chirp ci = it.next();
                Long ci_uid = null;
                // If reading the user id throws, the chirp is kept and the scan moves on.
                try {
                    if (ci.data instanceof Status) ci_uid = ((Status)ci.data).user.id;
                    else if (ci.data instanceof DirectMessage) ci_uid = ((DirectMessage)ci.data).sender.id;
                    else if (ci.data instanceof Search) ci_uid = ((Search)ci.data).from_user_id;
                    if (ci_uid != null && ci_uid == uid) {
                        it.remove();
                        if (column.idset.contains(ci.id))
                        {
                            column.idset.remove(ci.id);
                        }
                    }
                } catch (Exception e) {
                    // incomplete chirp data is skipped
                }
            }
        }
    }
    
    public Status find_twitter_status(long id)
    {
        for (Column col: columns) {
            for (Chirp ch: col.chirps) {
                if (ch.data instanceof Status) {
                    Status status = (Status) ch.data;
                    if (status.id == id) return status;
                }
            }
        }
        return null;
    }
    
    /**
     * Resets each column's poll timer before updating it, so the next scheduled poll counts from
     * now.
     */
    public void force_refresh()
    {
        for (Column c: columns) {
            c.persistence.user_forced_poll();
            c.update();
        }
    }
    
    /**
     * Preferences are saved first because that assigns c.id, which the gallery and the broadcast
     * both use.
     */
    public void add(Column c)
    {
        new ColumnPreferences().add(c, Column.DEFAULT_POLL_INTERVAL);
        if (c.title == null) c.title = c.title();
        columns.add(c);
        if (gallery != null && gallery.get() != null) gallery.get().addColumn(c);
        Intent intent = new Intent(BROADCAST_COLUMN_ADDED);
        intent.putExtra("column_id", c.id);
        App.context().sendBroadcast(intent);
    }
    
    /**
     * Puts the chirp at the head of every column of the given type. Types other than HOME, ME and
     * DIRECT_MESSAGES are ignored. The account is checked only for DIRECT_MESSAGES columns.
     */
    public void add(Chirp chirp, int column_type, AccountManager.Account ac)
    {
        switch (column_type) {
            case Column.HOME:
            case Column.ME:
            case Column.DIRECT_MESSAGES:
                for (Column c: columns) {
                    // direct-message columns only take chirps for their own account
                    if (c.type != column_type || (c.type == Column.DIRECT_MESSAGES && ac.id != c.account.id)) continue;
                    c.idset.add(chirp.id);
                    c.chirps.add(0, chirp);
                    ArrayList<Chirp> chirps = new ArrayList<Chirp>(1);
                    chirps.add(chirp);
                    // Inserting at index 0 shifts every chirp down one place, so first and last
                    // move with it and the same chirps stay in view. This is skipped when the new
                    // chirp is the only one.
                    if (c.chirps.size() > 1) {
                        c.first += 1;
                        c.last += 1;
                    }
                    if (gallery != null && gallery.get() != null) gallery.get().new_unread_chirps(chirps, c.id);
                }
        }
    }
    
    public void remove(Column c)
    {
        columns.remove(c);
        new ColumnPreferences().remove(c);
        // Deletes this column's per-column preferences and its serialized chirp file.
        c.persistence.expunge();
        if (gallery != null && gallery.get() != null) gallery.get().remove_column(c);

        Intent intent = new Intent(BROADCAST_COLUMN_REMOVED);
        intent.putExtra("column_id", c.id);
        App.context().sendBroadcast(intent);
    }
    
    /**
     * True when there are zero or one DIRECT_MESSAGES columns.
     */
    boolean one_or_none_dm_columns()
    {
        int x = 0;
        for (Column c: columns) {
            if (c.type == Column.DIRECT_MESSAGES) x++;
        }
        return (x == 0 || x == 1);
    }
    
    /**
     * Matches by reference, so only columns holding this exact account object are moved to the new
     * account.
     */
    public void default_twitter_account_changed(AccountManager.Account oldtwt, AccountManager.Account newtwt)
    {
        for (Column c: columns) {
            if (c.account == oldtwt) c.account = newtwt;
        }
    }
    
    public void reload_default_twitter_columns()
    {
    }
    
    public ArrayList<Column> columns()
    {
        return columns;
    }
    
    /**
     * Drops the avatars of chirps outside the visible range first..last. This relies on first and
     * last being valid indexes into chirps.
     */
    public void use_less_memory_bitch()
    {
        for (Column c: columns) {
            for (int x = 0; x < c.first; x++) {
                c.chirps.get(x).avatar = null;
            }
            for (int x = c.last + 1; x < c.chirps.size(); x++) {
                c.chirps.get(x).avatar = null;
            }
        }
    }
    
    public static boolean initialised() { return the != null && the.columns != null; }
}
