/*
 * Sign-in form that hands a username and password back to its caller as the activity result. The
 * intent's type picks the heading, hint and keyboard for one of three services. For two of them
 * the username's autocomplete list is filled from the device's email addresses, and for one of
 * those the phone number is added too. The sign-in button stays disabled until both fields have
 * text, Enter in the password field presses it, and Back returns RESULT_CANCELED with whatever
 * username was typed.
 */
package com.solledor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.solledor.compatibility.EmailDetector;

import java.util.ArrayList;
import java.util.HashSet;

public class AddAccountActivity extends GeneratedAddAccountActivity {
	HashSet<String> suggestions;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getStringArrayListExtra gives null when the extra is absent, and the HashSet constructor
		// throws on null, so callers must always pass additional_suggestions; as a set it drops
		// duplicate entries.
		suggestions = new HashSet<String>(getIntent().getStringArrayListExtra("additional_suggestions"));
		
		// Any other type, including the default 0, leaves the layout's own heading and hint
		// unchanged and offers no suggestions.
		final int type = getIntent().getIntExtra("type", 0);
		switch (type) {
			case 1066:
				ohai_text().setText("Sign in to Twitter");
				username().setHint("Username");
				username().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				break;
			case 1067:
				ohai_text().setText("Sign in to Foursquare");
				username().setHint("Email or phone number");
				username().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				populate_username_spinner(true);
				break;
			case 1068:
				ohai_text().setText("Sign in to SolleDor");
				username().setHint("Email Address");
				username().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				populate_username_spinner(false);
				break;
		}
		
		final String saved_user = getIntent().getStringExtra("username");
		if (saved_user != null) {
			username().setText(saved_user);
			// focus_password takes effect only when a username was passed in.
			if (getIntent().getBooleanExtra("focus_password", false))
				password().requestFocus();
		}
		
		password().setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				final boolean handled;
				if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_UP) {
					// performClick ignores the disabled state, so an empty form is kept from sign in here.
					if (sign_in().isEnabled()) sign_in().performClick();
					handled = true;
				} else handled = false;
				return handled;
			}
		});
		sign_in().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password().getWindowToken(), 0);
				
				Intent i = new Intent();
				i.putExtra("username", username().getText().toString());
				i.putExtra("password", password().getText().toString());
				AddAccountActivity.this.setResult(RESULT_OK, i);
				AddAccountActivity.this.finish();
			}
		});
		TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Both fields share this watcher, so a change to either one re-checks the pair.
				sign_in().setEnabled(username().getText().length() > 0 && password().getText().length() > 0);
			}
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		};
		username().addTextChangedListener(tw);
		password().addTextChangedListener(tw);
		// The watcher was attached after the saved username was set, so it has not run yet; this
		// sets the starting state directly.
		sign_in().setEnabled(false);
	}
	void populate_username_spinner(boolean with_phone_number) {
		
		EmailDetector.newInstance().get_email_addresses(suggestions, this);
		
		if (with_phone_number) {
			TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// getLine1Number may return null or a blank string, so the number is offered only
				// after both checks pass.
				String phone_number = tm.getLine1Number();
				if (phone_number != null) {
					phone_number = phone_number.trim();
					if (phone_number.length() > 0)
						suggestions.add(phone_number);
				}
			}
		}
		
		// Copying from a HashSet gives no fixed order, so the order of the dropdown entries is
		// arbitrary.
		ArrayList<String> list = new ArrayList<String>(suggestions);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, list);
		AutoCompleteTextView actv = username();
		actv.setAdapter(adapter);
	}
	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// The typed username goes back to the caller even on cancel, as an extra next to
		// RESULT_CANCELED.
		i.putExtra("username", username().getText().toString());
		this.setResult(RESULT_CANCELED, i);
		this.finish();
	}
}
