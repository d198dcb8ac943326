package com.solledor.column;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.solledor.app.App;
import com.solledor.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Per-column state is kept in two places: scroll position, counters and poll times go in the
 * preferences file "column_parameters_<id>", and chirp data goes in "<id>.column.serialized".
 */
class ColumnPersistence
{
    private Column column;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    
    int previous_first;
    int previous_yoffset;
    
    ColumnPersistence(Column c)
    {
        column = c;
        // Both file names depend on the id, so the id must be assigned before construction.
        if (column.id < 0) throw new IllegalStateException("No Column ID assigned");
        previous_first = column.first;
        previous_yoffset = column.yoffset;
        prefs = App.context().getSharedPreferences("column_parameters_" + c.id, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    
    /**
     * Compares against the values from the last save_position or from construction.
     */
    boolean should_save_position()
    {
        return (column.first != previous_first || column.yoffset != previous_yoffset);
    }
    
    void save_position()
    {
        previous_first = column.first;
        previous_yoffset = column.yoffset;
        editor.putInt("unread_count", column.unread_count);
        editor.putInt("yoffset", column.yoffset);
        editor.putInt("first", column.first);
        editor.putInt("last", column.last);
        // An OutOfMemoryError during commit is ignored, and the position is left unsaved.
        try { editor.commit(); } catch (OutOfMemoryError e) { ; }
    }
    
    private int now()
    {
        // Returns seconds since boot. This value restarts at boot, which is why poll_tiem_yet also
        // polls when now is less than the stored time.
        return (int) (SystemClock.elapsedRealtime() / 1000);
    }
    
    /**
     * Each call counts as 3 more minutes, on top of the measured clock. With an interval of 15 and
     * a real gap too short to trigger on its own, the fifth call without a poll reaches 15 and
     * polls.
     */
    boolean poll_tiem_yet()
    {
        ColumnPreferences cprefs = new ColumnPreferences();
        
        int column_poll_interval = cprefs.poll_interval(column.id);
        
        int last_poll_time = prefs.getInt("last_poll_time", 0);
        int now = now();
        // For example, 1000 seconds since the last poll gives 16 whole minutes.
        int dt = (now - last_poll_time) / 60;
        
        int minutes_since_last_poll = prefs.getInt("minutes_since_last_poll", 0) + 3;
        
        boolean poll = false;
        
        if ((dt >= column_poll_interval) || (minutes_since_last_poll >= column_poll_interval) || (now < last_poll_time))
        {
            poll = true;
            editor.putInt("last_poll_time", now);
            editor.putInt("minutes_since_last_poll", 0);
            editor.commit();
        } else {
            editor.putInt("minutes_since_last_poll", minutes_since_last_poll);
            editor.commit();
        }
        
        return poll;
    }
    
    void user_forced_poll()
    {
        editor.putInt("last_poll_time", now());
        editor.putInt("minutes_since_last_poll", 0);
        editor.commit();
    }
    
    void save()
    {
        // x records how many chirps were written so far, so the OOM log can report partial
        // progress.
        int x = 0;
        
        try {
            save_position();
            editor.putLong("since_id", column.since_id);
            editor.putLong("since_id_2", column.since_id_2);
            editor.commit();
            
            ObjectOutputStream os = new ObjectOutputStream(App.context().openFileOutput(fn(), Context.MODE_PRIVATE));
            try {
                // at most 20 chirps past the first visible one, written oldest first
                int n = Math.min(column.first + 20, column.chirps.size());
                os.writeInt(n);
                for (x = n - 1; x >= 0; x--)
                    os.writeObject(column.chirps.get(x).data);
                    
            } finally { os.close(); }
        } catch (OutOfMemoryError e) {
            Log.w("OOM: Saved " + x + " of " + column.chirps.size() + " chirps");
        } catch (Exception e) {
            Log.w(e);
        }
    }
    
    void load()
    {
        try {
            int n = 0;
            FileInputStream file = App.context().openFileInput(fn());
            ObjectInputStream in;
            // A file whose header cannot be read is closed before the failure is handled below.
            try { in = new ObjectInputStream(file); } catch (Exception e) { file.close(); throw e; }
            try {
                column.unread_count = prefs.getInt("unread_count", 0);
                column.yoffset = prefs.getInt("yoffset", 0);
                column.first = prefs.getInt("first", 0);
                column.last = prefs.getInt("last", 0);
                column.since_id = prefs.getLong("since_id", 0);
                column.since_id_2 = prefs.getLong("since_id_2", 0);
                
                // A negative stored count is treated as zero.
                n = Math.max(0, in.readInt());
                column.chirps = new ArrayList<Chirp>(n);
                for (int x = 0; x < n; x++) {
                    Chirp chirp = Chirp.from_object(in.readObject());
                    column.chirps.add(chirp);
                }
            } finally {
                // The file holds chirps oldest first, so reversing restores newest first. Doing it
                // in finally also covers a read that fails partway.
                Collections.reverse(column.chirps); // woot, it's O(n) pow
                column.truncate();


                // d is the number of chirps lost to truncate or to a failed read. Positions shift
                // down by d, and the since ids are reset.
                int d = n - column.chirps.size();
                if (d != 0) {
                    column.unread_count -= d;
                    column.first -= d;
                    column.last -= d;
                    column.since_id = column.since_id_2 = 0;
                }
                // Clamps the positions to the list. N is -1 when the list is empty; the checks
                // below then raise every field to 0.
                int N = column.chirps.size() - 1;
                if (column.last > N) {
                    column.last = N;
                }
                if (column.first > N) {
                    column.first = column.last = N;
                }
                if (column.unread_count > N) {
                    column.unread_count = N;
                }
                if (column.last < 0) column.last = 0;
                if (column.first < 0) column.first = 0;
                if (column.unread_count < 0) column.unread_count = 0;
                
                in.close();
            }
        } catch (Exception e) {
            // a missing file isn't logged
            if (!(e instanceof FileNotFoundException)) Log.w(e);
            // Any failure, including a missing file, leaves an empty column at position 0.
            column.first = column.last = column.yoffset = column.unread_count = 0;
            column.since_id = column.since_id_2 = 0;
            column.chirps = new ArrayList<Chirp>();
        }
    }
    
    void expunge()
    {
        editor.clear();
        editor.commit();
        App.context().deleteFile(fn());
    }
    
    private String fn()
    {
        return String.format("%d.column.serialized", column.id);
    }
}
