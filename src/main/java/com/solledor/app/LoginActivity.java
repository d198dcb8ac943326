package com.solledor.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrozo.android.app.R;
import com.solledor.net.AccountManager;
import com.solledor.net.BuzzRestClient;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.net.SolleDorRestClient;
import com.solledor.net.TwitterRestClient;

import java.util.ArrayList;

/**
 * The accounts screen: the kept accounts (a tap signs in to one again), a row to add each service
 * and, at the top, the sign-in to the app's own service. Twitter, Foursquare and the own service
 * sign in through AddAccountActivity; Facebook and Buzz grant a token for the user named. A
 * refused sign-in is told and asked again. Opened with an "account" extra, it asks for that
 * account's sign-in right away.
 */
public class LoginActivity extends GeneratedLoginActivity {
	/** Services by account type, then the app's own service. */
	static final String[] NAMES = { "Twitter", "Facebook", "Buzz", "Foursquare", "SolleDor" };
	/** AddAccountActivity's "type" for each; 0 where the user name alone is asked. */
	static final int[] TYPES = { 1066, 0, 0, 1067, 1068 };
	/**
	 * Indexed by account type 0 to 3, with no entry for SOLLEDOR, so row() must only get a service
	 * below 4.
	 */
	static final int[] ICONS = { R.drawable.service_smallicon_twitter, R.drawable.service_smallicon_facebook,
			R.drawable.service_smallicon_buzz, R.drawable.service_smallicon_foursquare };
	/**
	 * The own service's index in NAMES and TYPES; it has no row, only the sign-in at the top.
	 */
	static final int SOLLEDOR = 4;
	/**
	 * Base of the notification ids: each account notifies under NOTIFICATION + its id, so each
	 * account has at most one notification shown.
	 */
	static final int NOTIFICATION = 6600;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When super.onCreate has already finished the activity, the views are not wired up.
		if (isFinishing()) return;
		solledor_sign_in().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { sign_in(SOLLEDOR, null); }
		});
		done().setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, MainActivity.class));
				finish();
			}
		});
		show();
		AccountManager.Account a = (AccountManager.Account) getIntent().getSerializableExtra("account");
		// Only on first creation, so a rotation does not ask again. Only a Twitter account passes
		// its name, which opens AddAccountActivity with the password focused.
		if (a != null && savedInstanceState == null) sign_in(a.type, a.type == 0 ? a.screen_name : null);
	}

	static SharedPreferences prefs() {
		return App.context().getSharedPreferences("solledor", Context.MODE_PRIVATE);
	}

	/** Lists the kept accounts, then a row to add each service (Twitter always, the others when none is kept). */
	void show() {
		String email = prefs().getString("email", null);
		toptext().setText(email == null ? "Sign in to SolleDor" : "Signed in to SolleDor");
		toptext_extra().setText(email == null ? "" : email);
		middle_text().setText("Tap a row to sign in.");
		accounts_layout().removeAllViews();
		// Account types are taken as 0 to 3; kept[a.type] throws for any other type.
		boolean[] kept = new boolean[4];
		for (AccountManager.Account a : AccountManager.all_composable_accounts()) {
			kept[a.type] = true;
			row(a.type, a.screen_name, a.type == 0 ? a.screen_name : null);
		}
		// Twitter's add row stays even with a Twitter account kept, so another can be added; the
		// other services offer theirs only while none is kept.
		for (int t = 0; t < 4; t++)
			if (t == 0 || !kept[t]) row(t, "Add " + NAMES[t] + " account", null);
	}

	void row(final int service, String text, final String username) {
		TextView v = new TextView(this);
		v.setText(text);
		v.setTextSize(18);
		v.setPadding(App.dp(12), App.dp(12), App.dp(12), App.dp(12));
		v.setCompoundDrawablePadding(App.dp(12));
		v.setCompoundDrawablesWithIntrinsicBounds(ICONS[service], 0, 0, 0);
		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { sign_in(service, username); }
		});
		accounts_layout().addView(v);
	}

	/** Asks for the service's sign-in; a user name given is filled in and the password focused. */
	void sign_in(final int service, String username) {
		// Facebook and Buzz: only a user name is asked, and the task runs with a null password.
		if (TYPES[service] == 0) {
			final EditText name = new EditText(this);
			name.setHint("User name");
			name.setText(username);
			new AlertDialog.Builder(this).setTitle("Sign in to " + NAMES[service]).setView(name)
				.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						new SignInTask(service, name.getText().toString(), null).execute();
					}
				}).setNegativeButton("Cancel", null).show();
			return;
		}
		ArrayList<String> suggestions = new ArrayList<String>();
		// The e-mail of the own service is offered as a user name suggestion.
		if (prefs().contains("email")) suggestions.add(prefs().getString("email", null));
		Intent i = new Intent(this, AddAccountActivity.class);
		i.putExtra("type", TYPES[service]);
		i.putStringArrayListExtra("additional_suggestions", suggestions);
		if (username != null) {
			i.putExtra("username", username);
			i.putExtra("focus_password", true);
		}
		// The request code is the service index; onActivityResult reads it back as the service.
		startActivityForResult(i, service);
	}

	@Override protected void onActivityResult(int service, int result, Intent data) {
		// A cancelled AddAccountActivity leaves everything as it was.
		if (result == RESULT_OK)
			new SignInTask(service, data.getStringExtra("username"), data.getStringExtra("password")).execute();
	}

	/** One sign-in off the main thread; AccountManager.add keeps the account (and moves the columns to a first Twitter account). */
	class SignInTask extends AsyncTask<Void, Void, FailWhale> {
		final int service;
		final String username, password;

		SignInTask(int service, String username, String password) {
			this.service = service;
			this.username = username;
			this.password = password;
		}

		@Override protected void onPreExecute() {
			middle_text().setText("Signing in to " + NAMES[service] + "…");
		}

		@Override protected FailWhale doInBackground(Void... v) {
			try {
				switch (service) {
				case 0: TwitterRestClient.sign_in(username, password); break;
				case 1: FacebookRestClient.sign_in(username); break;
				case 2: BuzzRestClient.sign_in(username); break;
				case 3: FoursquareRestClient.sign_in(username, password); break;
				default:
					String token = SolleDorRestClient.sign_in(username, password);
					// Kept before show() runs in onPostExecute, which reads "email" to tell
					// whether the user is signed in to the own service.
					prefs().edit().putString("email", username).putString("token", token).commit();
				}
				// Null means the sign-in went through.
				return null;
			} catch (FailWhale e) {
				return e;
			}
		}

		@Override protected void onPostExecute(FailWhale whale) {
			// The list is rebuilt whether the sign-in worked or not.
			show();
			if (whale != null) {
				Toast.makeText(LoginActivity.this, "Could not sign in to " + NAMES[service] + ".", Toast.LENGTH_LONG).show();
				// The same user name is filled in again, so a refused sign-in only needs the
				// password retyped.
				sign_in(service, username);
			}
		}
	}

	/** The account's session has expired (Facebook's error 16): a notification to sign in again. Safe from any thread. */
	public static void token_expired(AccountManager.Account a) {
		notify(a, R.drawable.blackbird_down, NAMES[a.type] + " session expired.", "Tap to sign in again.");
	}

	/** Asks to sign in to the account again for more permissions; broken marks the account as not working fully. Safe from any thread. */
	public static void token_refresh(AccountManager.Account a, String title, String text, boolean broken) {
		notify(a, broken ? R.drawable.blackbird_down : R.drawable.blackbird, title, text);
	}

	/** One notification per account, opening this screen for it; the newest replaces the one before. */
	static void notify(AccountManager.Account a, int icon, String title, String text) {
		Context context = App.context();
		Notification note = new Notification(icon, title, System.currentTimeMillis());
		Intent intent = new Intent(context, LoginActivity.class);
		intent.putExtra("account", a);
		// The action differs per account, so the PendingIntents of two accounts don't match and
		// share extras. FLAG_UPDATE_CURRENT then only updates the same account's own intent.
		intent.setAction(String.valueOf(a.id));
		note.setLatestEventInfo(context, title, text, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		// Tapping the notification removes it.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION + a.id, note);
	}
}
