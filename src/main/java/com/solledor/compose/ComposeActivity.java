/*
 * Builds one Composition and sends it: from saved instance state, from a failed CompositionTask
 * passed back in "task", or from ComposeIntent.resolve, in that order of preference. The user
 * edits the shared comp through the buttons, and camera, gallery, place and contact results come
 * back through onActivityResult into the text or location. send() copies the selected accounts and
 * the text into comp, starts a CompositionTask and closes the screen. onSaveInstanceState stores
 * what onCreate restores, so a recreated screen keeps comp, the camera's file path, the shortening
 * cache and the counter's toast flag.
 */
package com.solledor.compose;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.app.ContactsPadActivity;
import com.solledor.app.GeneratedComposeActivity;
import com.solledor.contacts.Contact;
import com.solledor.net.AccountManager;
import com.solledor.net.AccountManager.Account;
import com.solledor.util.LocationHelper;
import com.solledor.util.MediaScannerTask;
import com.solledor.widget.CashRegister;
import com.solledor.widget.PlacesAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * The composer: every ComposeIntent mode, or a failed post from its task, sent to the accounts
 * whose cards are on through CompositionTask.
 */
public class ComposeActivity extends GeneratedComposeActivity {
	/**
	 * Each picker started here gets its own code, and onActivityResult uses the code to tell the
	 * results apart.
	 */
	static final int REQUEST_CAPTURE_PHOTO = 14567, REQUEST_GALLERY = 14568, REQUEST_PLACE = 14569, REQUEST_CONTACT = 14570;

	/**
	 * The one composition every handler writes into; onCreate may reassign it, and it is saved and
	 * restored whole.
	 */
	Composition comp;
	/**
	 * Path the camera is told to write to, set before the camera starts; it is saved with the
	 * state so the result can still be found if the screen was recreated meanwhile.
	 */
	String generated_path;
	CounterTextWatcher counter_text_watcher;
	/**
	 * Created on the first tap of the GPS button and reused after that; null until then, which
	 * onPause checks.
	 */
	LocationHelper location_helper;

	/**
	 * The field initializer runs before onCreate assigns comp, so the watcher reads comp through
	 * this override each time rather than holding a copy.
	 */
	PictureTextWatcher picture_text_watcher = new PictureTextWatcher(this) {
		public Composition comp() { return comp; }
	};

	private static SharedPreferences prefs() {
		return App.context().getSharedPreferences("compose", Context.MODE_PRIVATE);
	}

	/** "" when unset. */
	public static String get_persistent_value(String key) {
		return prefs().getString(key, "");
	}

	public static void set_persistent_value(String key, String value) {
		// commit() writes synchronously, so the value is stored before this returns and is kept
		// across launches.
		prefs().edit().putString(key, value).commit();
	}

	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		final Intent i = getIntent();
		final ArrayList<Account> preselect = new ArrayList<Account>();
		// Saved state wins over the intent, so a recreated screen keeps the user's edits instead
		// of rebuilding from the extras.
		if (icicle != null && icicle.containsKey("comp")) {
			comp = (Composition) icicle.getSerializable("comp");
			generated_path = icicle.getString("generated_path");
			tweet().set_shortening_cache(icicle.getSerializable("shortening_cache"));
		} else if (i.hasExtra("task")) {
			// Resending a failed post preselects the same accounts it was first sent to.
			comp = ((CompositionTask) i.getSerializableExtra("task")).comp;
			preselect.addAll(comp.accounts);
		} else {
			comp = ComposeIntent.resolve(i);
			// a protected status cannot be retweeted: it is quoted instead
			if (comp instanceof Composition.Retweet && i.getBooleanExtra("protected", false))
				comp = ((Composition.Retweet) comp).become_old_style();
			// An explicit "account" extra takes precedence; a Foursquare check-in without one
			// preselects the Foursquare account.
			if (i.hasExtra("account")) preselect.add((Account) i.getSerializableExtra("account"));
			else if (comp instanceof Composition.FoursquareCheckin) preselect.add(AccountManager.fsq);
		}
		// With nothing to preselect, the cards keep whatever state the cash register gave them.
		if (!preselect.isEmpty()) preselect(preselect);

		// The mode extra indexes the labels and must be 0 to 4; without the extra the mode is
		// MODE_TWEET. For example, index 2 gives "Reply" and index 4 gives "Shout".
		send_btn().setText(new String[] { "Send", "Retweet", "Reply", "Send", "Shout" }[i.getIntExtra("mode", ComposeIntent.MODE_TWEET)]);
		title().setText(comp.title);
		title().setVisibility(comp.title == null ? View.GONE : View.VISIBLE);
		// The picture watcher is registered before the counter watcher.
		tweet().addTextChangedListener(picture_text_watcher);
		tweet().addTextChangedListener(counter_text_watcher = new CounterTextWatcher(this, tweet(), count(), cashregister()));
		// Only on first creation; on recreation the edit field keeps its own restored text and
		// caret.
		if (icicle == null && comp.text != null) {
			tweet().setText(comp.text);
			tweet().setSelection(comp.text.length());
		}
		// Restored so that a toast already shown is not shown again after recreation.
		if (icicle != null) counter_text_watcher.longer_toast_shown = icicle.getBoolean("longer_toast_shown");
		counter_text_watcher.determine_text_mode();
		// Any stored value other than "on", including the "" returned for a missing key, leaves
		// shortening off.
		tweet().shortening_enabled = get_persistent_value("shortening").equals("on");
		show_location();

		send_btn().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { send(); }
		});
		more().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { openOptionsMenu(); }
		});
		camera().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { capture_photo(); }
		});
		add_picture().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The chosen image comes back as a content Uri under REQUEST_GALLERY and is
				// resolved to a file by gallery_path.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
			}
		});
		gps().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { locate(); }
		});
		location().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ComposeActivity.this, PlacesActivity.class), REQUEST_PLACE);
			}
		});
		remove_location().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With place and lat both null, show_location shows "No location" and hides this
				// button.
				comp.lat = comp.lon = comp.accuraccy = null;
				comp.geotag = false;
				comp.place = null;
				show_location();
			}
		});
		add_contact().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The projection limits the contact pad to Twitter contacts, and the contact comes
				// back under REQUEST_CONTACT.
				final ArrayList<Integer> projection = new ArrayList<Integer>();
				projection.add(Contact.TYPE_TWITTER);
				final Intent pick = new Intent(ComposeActivity.this, ContactsPadActivity.class);
				pick.putExtra("mode", ContactsPadActivity.MODE_PICK_A_CONTACT);
				pick.putExtra("projection", projection);
				startActivityForResult(pick, REQUEST_CONTACT);
			}
		});
	}

	/** Only these accounts' cards on: a card alone on shows its account in selected_accounts(). */
	void preselect(ArrayList<Account> accounts) {
		// Each card's account is found by probing: the card is switched on alone and the first
		// selected account is read, then the card is switched off again. Only after every card has
		// been probed are the matching cards switched on together.
		final ArrayList<CashRegister.Card> cards = new ArrayList<CashRegister.Card>(), on = new ArrayList<CashRegister.Card>();
		// Types 0 to 3 are the same account types as Account.type, so every card is visited and
		// switched off.
		for (int type = 0; type < 4; type++)
			for (CashRegister.Card c : cashregister().find(type)) {
				c.setOn(false);
				cards.add(c);
			}
		for (CashRegister.Card c : cards) {
			c.setOn(true);
			// With exactly one card on, selected_accounts() is read at index 0 as that card's
			// account.
			if (accounts.contains(cashregister().selected_accounts().get(0))) on.add(c);
			c.setOn(false);
		}
		for (CashRegister.Card c : on) c.setOn(true);
	}

	void send() {
		// Selection and text are read only now, so every edit up to the tap is sent.
		comp.accounts = cashregister().selected_accounts();
		comp.text = tweet().getText().toString();
		new CompositionTask(comp).execute();
		// The task runs on its own after the screen closes.
		finish();
	}

	void capture_photo() {
		final File dir = new File(Environment.getExternalStorageDirectory() + "/Pictures/SolleDor");
		// mkdirs() returns false when the folder already exists, so exists() separates that case
		// from a real failure; on failure the camera is not started.
		if (!dir.mkdirs() && !dir.exists()) return;
		// The file name uses seconds since the epoch; for example, 123456789 ms gives
		// "p_123456.jpg".
		generated_path = dir.getAbsolutePath() + "/p_" + (System.currentTimeMillis() / 1000) + ".jpg";
		final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT has the camera write the image to this file, so the result is found through
		// generated_path and not through the returned Intent.
		i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(generated_path)));
		startActivityForResult(i, REQUEST_CAPTURE_PHOTO);
	}

	/** The file behind a gallery pick. */
	String gallery_path(Uri uri) {
		// The DATA column holds the file path. With no cursor, the Uri's own path is used; an
		// empty cursor gives null, which add_picture ignores.
		final Cursor c = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (c == null) return uri.getPath();
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** A placeholder link in the text stands for the picture until it is uploaded. */
	void add_picture(String path) {
		if (path == null) return;
		// The local path is kept in comp for later upload, while the text holds only the
		// placeholder link.
		comp.pending_files.add(path);
		String t = tweet().getText().toString();
		// A space is added only between existing text and the link: "hi" becomes "hi <link> ", and
		// empty text becomes "<link> ".
		if (!t.endsWith(" ") && t.length() > 0) t += " ";
		t += Composition.DUMMY_PICTURE_LINK() + " ";
		tweet().setText(t);
		tweet().setSelection(t.length());
	}

	void locate() {
		// The helper subclass copies the first fix into comp, marks it geotagged, and stops
		// listening, so each tap takes one fix.
		if (location_helper == null) location_helper = new LocationHelper(this) {
			@Override protected void locationFetched(Location l) {
				stopListening();
				comp.lat = (float) l.getLatitude();
				comp.lon = (float) l.getLongitude();
				comp.accuraccy = l.getAccuracy();
				comp.geotag = true;
				show_location();
			}
		};
		// Stays on screen until a fix arrives and show_location replaces it.
		location().setText("Locating\u2026");
		location_helper.startListening();
	}

	void show_location() {
		// A picked place is shown by name before raw coordinates. Coordinates are shown to four
		// decimals, so 48.85661, 2.35222 shows as "48.8566, 2.3522".
		final boolean any = comp.place != null || comp.lat != null;
		location().setText(comp.place != null ? comp.place.name() : any ? String.format("%.4f, %.4f", comp.lat, comp.lon) : "No location");
		remove_location().setVisibility(any ? View.VISIBLE : View.GONE);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed pick changes nothing.
		if (resultCode != RESULT_OK) return;
		// Every branch below runs between lock() and unlock(), so the text edits the results make
		// happen while the watcher is locked.
		picture_text_watcher.lock();
		// The generated_path check covers a result that arrives with no path set.
		if (requestCode == REQUEST_CAPTURE_PHOTO && generated_path != null) {
			// Asks the media scanner to pick up the new photo file.
			new MediaScannerTask(this, generated_path).execute();
			add_picture(generated_path);
		} else if (requestCode == REQUEST_GALLERY && data != null && data.getData() != null) {
			add_picture(gallery_path(data.getData()));
		} else if (requestCode == REQUEST_PLACE) {
			comp.place = (PlacesAdapter.Place) data.getSerializableExtra("place");
			// A place whose lat() is 666 sets only comp.place, and the earlier coordinates and
			// geotag stay as they were.
			if (comp.place.lat() != 666) {
				comp.lat = comp.place.lat();
				comp.lon = comp.place.lon();
				comp.geotag = true;
			}
			show_location();
		} else if (requestCode == REQUEST_CONTACT) {
			final Contact c = (Contact) data.getSerializableExtra("contact");
			// With no caret, getSelectionStart() returns -1, and Math.max inserts the mention at
			// position 0.
			tweet().getText().insert(Math.max(0, tweet().getSelectionStart()), "@" + c.name + " ");
		}
		picture_text_watcher.unlock();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.compose, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu item names the service not in use: when "twitpic" is stored it offers yfrog,
		// and otherwise it offers twitpic.
		final boolean twitpic = get_persistent_value("photo_service").equals("twitpic");
		menu.findItem(R.id.MENU_ID_PHOTO).setTitle("Upload pictures to " + (twitpic ? "yfrog" : "twitpic"));
		menu.findItem(R.id.MENU_ID_SHORTEN).setVisible(!tweet().shortening_enabled);
		menu.findItem(R.id.MENU_ID_UNSHORTEN).setVisible(tweet().shortening_enabled);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.MENU_ID_PHOTO:
			final String old = Composition.DUMMY_PICTURE_LINK();
			// The new service is chosen from the placeholder now in use. The placeholder is read
			// before and after the switch, so any placeholders already in the text are swapped for
			// the new service's one.
			set_persistent_value("photo_service", old.equals(Composition.PIC_LINKS[1]) ? "yfrog" : "twitpic");
			picture_text_watcher.lock();
			tweet().setText(tweet().getText().toString().replace(old, Composition.DUMMY_PICTURE_LINK()));
			picture_text_watcher.unlock();
			return true;
		case R.id.MENU_ID_SHORTEN:
		case R.id.MENU_ID_UNSHORTEN:
			// Both items share this branch; only SHORTEN turns shortening on, and the choice is
			// stored for the next launch.
			final boolean on = item.getItemId() == R.id.MENU_ID_SHORTEN;
			set_persistent_value("shortening", on ? "on" : "off");
			tweet().set_shortening_enabled(on);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override protected void onPause() {
		// Stops listening for location while the screen is hidden; the helper exists only if
		// locate() has run.
		if (location_helper != null) location_helper.stopListening();
		super.onPause();
	}

	@Override protected void onSaveInstanceState(Bundle out) {
		// The presence of "comp" is what onCreate checks to take the restore path.
		out.putSerializable("comp", comp);
		out.putString("generated_path", generated_path);
		out.putSerializable("shortening_cache", tweet().shortening_cache);
		out.putBoolean("longer_toast_shown", counter_text_watcher.longer_toast_shown);
		super.onSaveInstanceState(out);
	}
}
