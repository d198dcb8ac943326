package com.solledor.column;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;

import com.solledor.app.App;
import com.solledor.net.AccountManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Every column shares the "columns" preferences, with keys prefixed "<id>/". "nextid" holds the
 * next unused id.
 */
class ColumnPreferences 
{
    final private SharedPreferences prefs;
    final private SharedPreferences.Editor editor;
    
    static final String NOTIFICATIONS_ENABLED = "ne";
    static final String SOUND_ENABLED     = "sound_enabled";
    static final String LIGHT_ENABLED     = "light_enabled";
    static final String VIBRATE_ENABLED   = "vibrate_enabled";
    
    static final String BUZZ_ENABLED      = "buzz_enabled";
    static final String FSQ_ENABLED       = "fsq_enabled";
    static final String FB_ENABLED        = "fb_enabled";
    
    private static final String POLL_INTERVAL = "poll_interval";
    
    ColumnPreferences()
    {
        prefs = App.context().getSharedPreferences("columns", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    
    private int next_id() { return prefs.getInt("nextid", 0); }
    private static String prefix_for_id(int id) { return id + "/"; }
    
    // Save column and assign it a new ID
    void add(Column c, int interval)
    {
        // Ids only ever increase, so removed columns leave gaps that load() skips.
        c.id = next_id();
        editor.putInt("nextid", c.id + 1);
        
        c.persistence = new ColumnPersistence(c);
        
        String prefix = prefix_for_id(c.id);
        editor.putInt(prefix    + "type", c.type);
        editor.putString(prefix + "q1", c.query);
        editor.putString(prefix + "q2", c.query2);
        
        // The title is stored only for these types. Other types rebuild it with title() on load.
        switch (c.type) {
            case Column.FAVORITES:
            case Column.USER_TIMELINE:
            case Column.LIST:
            case Column.FOLLOWERS:
            case Column.FOLLOWING:
            case Column.CONVERSATION:
            case Column.FACEBOOK_PROFILE_FEED:
                editor.putString(prefix + "title", c.title);
                break;
        }
        
        // HOME and ME never store an account. DIRECT_MESSAGES and MENTIONS store one only when it
        // is not the default account. Every other type always stores one, using the default when
        // c.account is null.
        switch (c.type) {
            case Column.HOME:
            case Column.ME:
                break;
                
            case Column.DIRECT_MESSAGES:
            case Column.MENTIONS:
                if (c.account == AccountManager.twt)
                    break; // other accounts fall through and store their id
            default:
                editor.putInt(prefix + "account", (c.account == null ? AccountManager.twt : c.account).id);
                break;
        }
        
        editor.putInt(prefix + POLL_INTERVAL, interval);
        
        editor.commit();
    }
    
    void remove(Column c)
    {
        String prefix = prefix_for_id(c.id);
        // Removes every key with this column's prefix, including notification and sound settings.
        Map mp = prefs.getAll();
        Iterator it = mp.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            if (key.startsWith(prefix)) editor.remove(key);
        }
        editor.commit();
    }
    
    /**
     * Scans ids 0 to nextid-1 and skips any id without a "type" key.
     */
    ArrayList<Column> load()
    {
        int n = next_id();
        ArrayList<Column> cols = new ArrayList<Column>(n);
        
        for (int x = 0; x < n; x++) {
            String prefix = prefix_for_id(x);
            if (prefs.contains(prefix + "type"))
            {
                Column c = new Column(prefs.getInt(prefix + "type", Column.HOME));
                c.id = x;
                c.query = prefs.getString(prefix + "q1", "");
                c.query2 = prefs.getString(prefix + "q2", "");
                c.title = prefs.getString(prefix + "title", null);
                
                int acid = prefs.getInt(prefix + "account", -1);
                
                switch (c.type) {
                    
                    case Column.HOME:
                        c.buzz_enabled = get_boolean_default_true(c, BUZZ_ENABLED);
                        c.fsq_enabled = get_boolean_default_true(c, FSQ_ENABLED);
                        c.fb_enabled = get_boolean_default_true(c, FB_ENABLED);
                        // fall through
                        
                    case Column.ME:
                        c.account = AccountManager.twt;
                        break;
                        
                    default:
                        // A column with no stored account uses the default Twitter account.
                        c.account = acid >= 0 ? AccountManager.get(acid) : AccountManager.twt;
                        break;
                }
                
                c.persistence = new ColumnPersistence(c);
                c.persistence.load();
                
                // rebuild the id set from the loaded chirps
                for (Chirp ch: c.chirps)
                    c.idset.add(ch.id);
                
                cols.add(c);
            }
        }
        
        return cols;
    }
    
    int poll_interval(int id)
    {
        // Defaults to 15 when no interval is stored.
        return prefs.getInt(prefix_for_id(id) + POLL_INTERVAL, Column.DEFAULT_POLL_INTERVAL);
    }
    
    void set_boolean(Column c, String key, boolean enabled)
    {
        editor.putBoolean(prefix_for_id(c.id) + key, enabled);
        editor.commit();
    }
    
    boolean get_boolean(Column c, String key)
    {
        // Unset flags read as false.
        return prefs.getBoolean(prefix_for_id(c.id) + key, false);
    }
    
    boolean get_boolean_default_true(Column c, String key)
    {
        return prefs.getBoolean(prefix_for_id(c.id) + key, true);
    }
    
    void set_poll_interval(Column c, int interval)
    {
        editor.putInt(prefix_for_id(c.id) + POLL_INTERVAL, interval);
        editor.commit();
    }
    
    void set_ringtone(Column c, Uri uri, String title)
    {
        editor.putString(prefix_for_id(c.id) + "sound_uri", uri.toString());
        editor.putString(prefix_for_id(c.id) + "sound_title", title);
        editor.commit();
    }
    
    Uri get_ringtone_uri(Column c)
    {
        String s = prefs.getString(prefix_for_id(c.id) + "sound_uri", null);
        return s == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(s);
    }
    
    String get_ringtone_name(Column c)
    {
        String s = prefs.getString(prefix_for_id(c.id) + "sound_title", null);
        return (s == null ? "Default" : s);
    }
}
