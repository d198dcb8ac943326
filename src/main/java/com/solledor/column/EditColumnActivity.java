/*
 * Edits the settings of one existing column, found by the "id" extra that intent() sets. onCreate
 * connects a seek bar over the intervals table to the column's poll interval, four BlinkyButtons
 * to notification flags, a ringtone picker whose answer comes back through onActivityResult under
 * request code 5, and a confirm-then-remove dialog. Each change is written through the shared
 * ColumnPreferences at once. The notify button gates the other three, which show their stored
 * values only while it is on. HOME columns also get a CashRegister of non-Twitter accounts whose
 * card presses write per-service flags to both the preferences and the Column object.
 */
package com.solledor.column;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.GeneratedEditColumnActivity;
import com.solledor.net.AccountManager;
import com.solledor.net.AccountManager.Account;
import com.solledor.widget.BlinkyButton;
import com.solledor.widget.CashRegister;

import java.util.ArrayList;
import java.util.Arrays;

public class EditColumnActivity extends GeneratedEditColumnActivity implements SeekBar.OnSeekBarChangeListener, BlinkyButton.Listener {
	/**
	 * Only the column id travels in the intent; onCreate looks the column up again by that id.
	 */
	public static Intent intent(Context context, Column column) {
		Intent i = new Intent(context, EditColumnActivity.class);
		i.putExtra("id", column.id);
		return i;
	}

	/**
	 * Poll intervals in minutes, indexed by seek bar progress; update_text shows values up to 60
	 * as minutes and larger ones as hours, and the last entry, Integer.MAX_VALUE, means manual
	 * updates only.
	 */
	final int[] intervals = { 3, 6, 9, 12, 15, 30, 60, 120, 360, Integer.MAX_VALUE };
	final ColumnPreferences cp = new ColumnPreferences();
	Column column;
	CashRegister cash_register;

	@Override protected void onCreate(android.os.Bundle icicle) {
		super.onCreate(icicle);

		// A missing extra falls back to id 0, and everything below dereferences column, so the id
		// must match a column ColumnManager knows.
		column = ColumnManager.the.find(getIntent().getIntExtra("id", 0));

		notify_button().divider_left = false;
		vibrate().divider_right = false;

		// A max of length - 1 gives progress positions 0 to 9, one per interval.
		seekbar().setMax(intervals.length - 1);
		seekbar().setOnSeekBarChangeListener(this);
		// The listener is attached first, so a nonzero starting index fires onProgressChanged,
		// which writes the same interval back and calls PollService.setAlarmEnabled(true).
		seekbar().setProgress(interval_index(column));
		// The label uses the stored interval itself, so a value missing from the table still shows
		// its own number while the bar sits at index 0.
		update_text(cp.poll_interval(column.id));

		header().setText(column.title);
		header().setTextSize(16);
		header().setShadowLayer(0.1f, 0, -2, 0x66000000);

		done().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		remove().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Remove column?")
				.setMessage("There is no undo, but columns are easy to add back again.")
				.setNegativeButton("Cancel", null)
				.setPositiveButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ColumnManager.the.remove(column);
						finish();
					}
				})
				.show();
			}
		});
		sound_choice().setOnClickListener(new View.OnClickListener() {
			public void onClick(android.view.View v) {
				final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Sound");
				// Preselects the column's current sound in the picker.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, cp.get_ringtone_uri(column));
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				// Request code 5 is the one onActivityResult checks for.
				startActivityForResult(intent, 5);
			}
		});

		notify_button().listener = this;
		light().listener = this;
		vibrate().listener = this;
		sound().listener = this;

		// The notify state comes from the "ne" key and must be set before set_other_buttons_on_off
		// reads it.
		notify_button().setOn(cp.get_boolean(column, "ne"));
		set_other_buttons_on_off();
		set_sound_choice_visible_or_not();
		sound_name().setText(cp.get_ringtone_name(column));

		if (column.type == Column.HOME || column.type == Column.ME) {
			bottom_bar().setVisibility(View.GONE);
		}
		done().setVisibility(View.GONE);

		if (column.type == Column.HOME) {
			home_settings().setVisibility(View.VISIBLE);

			// type 0 is Twitter; only the other services get a card
			ArrayList<Account> non_twitter_accounts = new ArrayList<Account>();
			for (Account ac : AccountManager.all_composable_accounts()) if (ac.type != 0) non_twitter_accounts.add(ac);
			cash_register = new CashRegister(this, null, non_twitter_accounts);
			LinearLayout.LayoutParams hs_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			hs_lp.setMargins(App.dp(18), App.dp(13), App.dp(18), App.dp(13));
			home_settings().addView(cash_register, hs_lp);

			// Parallel arrays, so ac_types[i] pairs with ac_keys[i]: 2 with buzz_enabled, 1 with
			// fb_enabled, 3 with fsq_enabled, the same pairing the listener switch below uses;
			// unset keys read as true, so cards start on.
			final int[] ac_types = { 2, 1, 3 };
			final String[] ac_keys = { "buzz_enabled", "fb_enabled", "fsq_enabled" };
			for (int i = 0; i < ac_types.length; i++) {
				// find can return several cards for one type, and each of them gets the stored
				// state.
				for (CashRegister.Card card : cash_register.find(ac_types[i])) {
					card.setOn(cp.get_boolean_default_true(column, ac_keys[i]));
				}
			}

			cash_register.add_listener(new CashRegister.Listener() {
				public void card_pressed(boolean enabled, Account account) {
					// Account types other than 1, 2 and 3 are ignored.
					switch (account.type) {
					case 1:
						cp.set_boolean(column, "fb_enabled", enabled);
						column.fb_enabled = enabled;
						break;
					case 2:
						cp.set_boolean(column, "buzz_enabled", enabled);
						column.buzz_enabled = enabled;
						break;
					case 3:
						cp.set_boolean(column, "fsq_enabled", enabled);
						column.fsq_enabled = enabled;
						break;
					}
				}
			});
		}
	}

	/**
	 * Linear search for the stored interval; a value not in the table, such as 45, gives index 0,
	 * the 3-minute slot.
	 */
	public int interval_index(Column column) {
		int interval = cp.poll_interval(column.id);
		for (int x = 0; x < intervals.length; ++x) {
			if (intervals[x] == interval) return x;
		}
		return 0;
	}

	/**
	 * For example 60 gives "Update every 60 minutes", 120 gives "Update every 2 hours" and 360
	 * gives "6 hours".
	 */
	private void update_text(int interval) {
		if (interval == Integer.MAX_VALUE) {
			update_text().setText("Update manually");
		} else if (interval <= 60) {
			update_text().setText("Update every " + interval + " minutes");
		} else {
			update_text().setText("Update every " + interval / 60 + " hours");
		}
	}

	// SeekBar.OnSeekBarChangeListener
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Runs for every progress change, not only user drags, so each one is saved; progress 9
		// stores Integer.MAX_VALUE (manual).
		int interval = intervals[progress];
		cp.set_poll_interval(column, interval);
		// Rearms the alarm because setAlarmEnabled picks its period from the smallest interval
		// across all columns.
		PollService.setAlarmEnabled(true);
		update_text(interval);
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}

	/**
	 * Maps a button id to its preference key; any other id, including the notify button's, maps to
	 * "ne".
	 */
	private static String translate_id(int id) {
		switch (id) {
		case R.id.edit_column_activity_light: return "light_enabled";
		case R.id.edit_column_activity_sound: return "sound_enabled";
		case R.id.edit_column_activity_vibrate: return "vibrate_enabled";
		default: return "ne";
		}
	}

	// BlinkyButton.Listener
	public void onClick(int id, boolean on) {
		if (id != R.id.edit_column_activity_notify_button && !notify_button().on) {
			// Pressing one of the other buttons while notifications are off turns notifications on
			cp.set_boolean(column, "ne", true);
			notify_button().setOn(true);

			// and clears the other three, so only the pressed one ends up set
			for (Integer idd : Arrays.asList(R.id.edit_column_activity_light, R.id.edit_column_activity_sound, R.id.edit_column_activity_vibrate))
				cp.set_boolean(column, translate_id(idd), false);
		}
		// Stores the pressed button's new state under its key.
		cp.set_boolean(column, translate_id(id), on);
		// Only a notify toggle refreshes the others. Turning it off shows them off without
		// clearing their stored values, and turning it back on restores them.
		if (id == R.id.edit_column_activity_notify_button) set_other_buttons_on_off();
		set_sound_choice_visible_or_not();
	}

	private void set_other_buttons_on_off() {
		boolean on = notify_button().on;
		// While notify is off, every other button shows off whatever is stored.
		light().setOn(on ? cp.get_boolean(column, "light_enabled") : false);
		vibrate().setOn(on ? cp.get_boolean(column, "vibrate_enabled") : false);
		sound().setOn(on ? cp.get_boolean(column, "sound_enabled") : false);
	}

	String ringtone_title(Uri uri) {
		// The default notification URI is labeled "Default"; otherwise the ringtone's own title is
		// used, or null when getRingtone returns null.
		if (uri.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))) {
			return "Default";
		} else {
			Ringtone r = RingtoneManager.getRingtone(this, uri);
			return r != null? r.getTitle(this) : null;
		}
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if (resultCode == RESULT_OK && requestCode == 5) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			String title = ringtone_title(uri);
			// The URI and its title are saved together, and the same title is shown in the row.
			cp.set_ringtone(column, uri, title);
			sound_name().setText(title);
		}
	}

	private void set_sound_choice_visible_or_not() {
		// The sound choice row and its divider show only while the sound button is on.
		int vis = sound().on? View.VISIBLE : View.GONE;
		sound_choice().setVisibility(vis);
		sound_choice_divider().setVisibility(vis);
	}
}
