package com.solledor.column;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solledor.app.App;
import com.solledor.app.GeneratedNotificationsActivity;
import com.solledor.widget.DarkLinearLayout;

/**
 * The notifications screen (menu "Notifications"): one row a column with its update interval and
 * notification settings; a tap opens the column's EditColumnActivity. Rows are rebuilt on every
 * resume, so edits and removals show on return.
 */
public class NotificationsActivity extends GeneratedNotificationsActivity {
	@Override protected void onResume() {
		super.onResume();
		fullname().setText("Notifications");
		foo().setText("Tap a column to change how often it updates and how it notifies you.");
		// Rows are cleared first because this runs on every resume; otherwise each return would
		// add a second set.
		columns().removeAllViews();
		ColumnPreferences cp = new ColumnPreferences();
		for (final Column c : ColumnManager.the.columns()) {
			DarkLinearLayout row = new DarkLinearLayout(this);
			row.setOrientation(LinearLayout.VERTICAL);
			row.setPadding(App.dp(25), App.dp(18), App.dp(25), App.dp(18));
			TextView title = new TextView(this);
			title.setText(c.title);
			title.setTextSize(21.3f);
			title.setTextColor(0xFFFFFFFF);
			row.addView(title);
			TextView settings = new TextView(this);
			settings.setText(settings(cp, c));
			settings.setTextColor(0x88FFFFFF);
			row.addView(settings);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// c is the loop's own final variable, so each row opens the column it shows.
					startActivity(EditColumnActivity.intent(NotificationsActivity.this, c));
				}
			});
			columns().addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		}
	}

	/** For example "Every 15 minutes · Notify · Light · Vibrate" or "Manual updates · Silent". */
	private static String settings(ColumnPreferences cp, Column c) {
		// Integer.MAX_VALUE marks a column that never polls by itself.
		int interval = cp.poll_interval(c.id);
		String s = interval == Integer.MAX_VALUE ? "Manual updates"
			: interval <= 60 ? "Every " + interval + " minutes" : "Every " + interval / 60 + " hours";
		// When notifications are off, the light, vibrate and sound settings are left out.
		if (!cp.get_boolean(c, ColumnPreferences.NOTIFICATIONS_ENABLED)) return s + " \u00b7 Silent";
		s += " \u00b7 Notify";
		if (cp.get_boolean(c, ColumnPreferences.LIGHT_ENABLED)) s += " \u00b7 Light";
		if (cp.get_boolean(c, ColumnPreferences.VIBRATE_ENABLED)) s += " \u00b7 Vibrate";
		if (cp.get_boolean(c, ColumnPreferences.SOUND_ENABLED)) s += " \u00b7 Sound: " + cp.get_ringtone_name(c);
		return s;
	}
}
