package com.solledor.column;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.MainActivity;

/**
 * Posts one status-bar notification per column, keyed by the column id.
 */
class ColumnNotificationManager
{
    // new statuses notification
    private static final int NEW_STATUSES_NOTIFICATION = 1066;
    
    static boolean enabled = true;
    
    static void show(Column c)
    {
        ColumnPreferences cp = new ColumnPreferences();
        
        // `enabled` switches off notifications for every column, whatever each column's own
        // setting is.
        if (!enabled || !cp.get_boolean(c, ColumnPreferences.NOTIFICATIONS_ENABLED)) return;
        
        Context context = App.context();
        String title = notification_title(c);
        
        Notification note = new Notification(R.drawable.blackbird, title, System.currentTimeMillis());
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("Column ID", c.id);
        // A distinct action per column stops columns from sharing one PendingIntent. Under
        // FLAG_UPDATE_CURRENT, a shared intent would have its "Column ID" extra overwritten.
        intent.setAction(c.id+"");
        note.contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        note.flags |= Notification.FLAG_AUTO_CANCEL;
        
        if (cp.get_boolean(c, ColumnPreferences.LIGHT_ENABLED)) {
            note.flags |= Notification.FLAG_SHOW_LIGHTS;
            // Yellow LED, on for 300 ms and off for 1000 ms.
            note.ledARGB = 0xFFFFFF00;
            note.ledOnMS = 300;
            note.ledOffMS = 1000;
        }
        
        if (cp.get_boolean(c, ColumnPreferences.VIBRATE_ENABLED)) {
            note.defaults |= Notification.DEFAULT_VIBRATE;
        }
        
        if (cp.get_boolean(c, ColumnPreferences.SOUND_ENABLED)) {
            Uri uri = cp.get_ringtone_uri(c);
            // get_ringtone_uri already substitutes the default notification URI when none is
            // stored.
            if (uri == null) note.defaults |= Notification.DEFAULT_SOUND;
            else note.sound = uri;
        }
        
        // For example, 1 gives "1 unread update" and 3 gives "3 unread updates".
        String description = String.valueOf(c.unread_count) + " unread update";
        if (c.unread_count != 1) description += "s";
        
        note.setLatestEventInfo(context, title, description, note.contentIntent);
        
        // For example, column 4 gets notification id 1070. clear() must use the same formula to
        // cancel it.
        int id = NEW_STATUSES_NOTIFICATION + c.id;
        
        manager().notify(id, note);
    }
    
    /**
     * FAVORITES keeps "New " plus the column title. DIRECT_MESSAGES names the account only when
     * there is more than one such column.
     */
    static String notification_title(Column c)
    {
        String title = "New " + c.title;
        switch (c.type) {
            case Column.ME:
                title = "New Updates About Me";
                break;
            case Column.DIRECT_MESSAGES:
                if (!ColumnManager.the.one_or_none_dm_columns()) title = "New Direct Messages for " + c.account.screen_name;
                break;
            case Column.FAVORITES:
                break;
            case Column.USER_TIMELINE:
                if (c.title != null)
                    title = "New Updates by " + c.title.replace("’s Timeline", "");
                else
                    title = "New Updates";
                break;
            case Column.LIST:
                title = "New Updates for @" + c.title;
                break;
            case Column.SEARCH:
                title = "New Search Results for “" + c.query + "”";
                break;
            default:
                title = "New Updates";
                break;
        }
        return title;
    }
    
    static void clear(Column c) {
        if (c != null) manager().cancel(NEW_STATUSES_NOTIFICATION + c.id);
    }
    
    static NotificationManager manager()
    {
        return (NotificationManager) App.context().getSystemService("notification");
    }
}
