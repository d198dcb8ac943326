/*
 * Binds the add-account layout: onCreate sets add_account_activity as the content view, and each
 * accessor looks up one of its views by id and casts it on every call.
 */
package com.solledor.app;

import android.os.Bundle;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;

public class GeneratedAddAccountActivity extends Activity {
    @Override
    protected void onCreate(Bundle icicle) {
        // A RuntimeException while creating the activity or inflating the layout is reported
        // through Log.track, and the activity finishes instead of crashing.
        try {
            super.onCreate(icicle);
            setContentView(R.layout.add_account_activity);
        } catch (RuntimeException e) {
            Log.track(e);
            finish();
        }
    }

    public android.widget.Button sign_in() {
        return (android.widget.Button) findViewById(R.id.add_account_activity_sign_in);
    }
    public android.widget.AutoCompleteTextView username() {
        return (android.widget.AutoCompleteTextView) findViewById(R.id.add_account_activity_username);
    }
    public android.widget.TextView ohai_text() {
        return (android.widget.TextView) findViewById(R.id.add_account_activity_ohai_text);
    }
    public android.widget.EditText password() {
        return (android.widget.EditText) findViewById(R.id.add_account_activity_password);
    }
}
