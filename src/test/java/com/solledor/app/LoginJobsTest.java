/*
 * Drives the accounts screen through Robolectric against the stub server, which is started before
 * each test builds a fresh LoginActivity. Helpers read the rows as text, tap a row by its text,
 * open the form the screen last started for a result, fill and submit it and feed its result back,
 * and answer the sign-in dialog. Outcomes that show up later are checked through until, which
 * idles the main looper and polls a condition for up to 20 seconds.
 */
package com.solledor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solledor.column.Chirp;
import com.solledor.column.Column;
import com.solledor.column.ColumnManager;
import com.solledor.column.PollService;
import com.solledor.net.AccountManager;
import com.solledor.net.FacebookRestClient;
import com.solledor.net.TwitterRestClient;
import com.solledor.stub.FacebookStub;
import com.solledor.stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The accounts screen: adding each service's account and signing in again. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
	LoginActivity login;

	@Before public void open() throws Exception {
		StubServer.start();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** Runs the main looper until ok holds. */
	static void until(BooleanSupplier ok) {
		// 20_000_000_000 ns is 20 s; idle runs pending main-looper tasks before each check, and
		// the 10 ms sleep gives other threads time.
		for (long end = System.nanoTime() + 20_000_000_000L; System.nanoTime() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ok.getAsBoolean()) return;
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
		// Failing instead of returning makes a condition that never held fail the test.
		fail("timed out");
	}

	List<String> rows() {
		ArrayList<String> texts = new ArrayList<String>();
		LinearLayout l = login.accounts_layout();
		// Every child is cast to TextView; any other kind of row throws ClassCastException.
		for (int i = 0; i < l.getChildCount(); i++) texts.add(((TextView) l.getChildAt(i)).getText().toString());
		return texts;
	}

	void tap(String row) {
		// A row that is not there gives index -1, getChildAt returns null and the click throws.
		login.accounts_layout().getChildAt(rows().indexOf(row)).performClick();
	}

	/** The AddAccountActivity the screen opened last. */
	AddAccountActivity form(int type) {
		// Consumes the next started-for-result intent, so a second call reads the one after it.
		ShadowActivity.IntentForResult i = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(type, i.intent.getIntExtra("type", 0));
		return Robolectric.buildActivity(AddAccountActivity.class, i.intent).setup().get();
	}

	/** Types into the form, taps "sign in" and hands the result back. */
	void submit(AddAccountActivity form, String username, String password) {
		form.username().setText(username);
		form.password().setText(password);
		form.sign_in().performClick();
		// Robolectric does not pass results between activities, so the form's result code and data
		// are handed back to the login screen for the form's request intent.
		shadowOf(login).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
	}

	/** Names the user in the Facebook or Buzz sign-in dialog. */
	void name(String username) {
		// Assumes the latest dialog's view is a single EditText.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(username);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static List<String> texts(Column c) {
		ArrayList<String> texts = new ArrayList<String>();
		// Iterates a copy, so changes to chirps during the loop do not disturb it.
		for (Chirp chirp : new ArrayList<Chirp>(c.chirps)) texts.add(chirp.user + ": " + chirp.text);
		return texts;
	}

	@Test public void adding_a_twitter_account() {
		// Before any sign-in the screen lists only the four add rows, in this order.
		assertEquals("[Add Twitter account, Add Facebook account, Add Buzz account, Add Foursquare account]", rows().toString());
		tap("Add Twitter account");
		submit(form(1066), "alice", "secret");
		until(() -> rows().contains("alice"));
		AlarmManager am = (AlarmManager) login.getSystemService(Context.ALARM_SERVICE);
		// Checks that at least one scheduled alarm's pending intent targets PollService.
		assertTrue(shadowOf(am).getScheduledAlarms().stream().anyMatch(a -> PollService.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

		login.done().performClick();
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, main).setup();
		Column home = ColumnManager.the.columns().get(0);
		assertEquals(AccountManager.twt, home.account);
		until(() -> texts(home).contains("bob: Oven is finally fixed"));
	}

	@Test public void a_wrong_password_asks_again() {
		tap("Add Twitter account");
		submit(form(1066), "alice", "wrong");
		until(() -> "Could not sign in to Twitter.".equals(ShadowToast.getTextOfLatestToast()));
		// A failed sign-in leaves no Twitter account set.
		assertNull(AccountManager.twt);

		// The screen opened the form again: the username is kept, focus is on the password and
		// sign-in stays disabled until a password is typed.
		AddAccountActivity again = form(1066);
		assertEquals("alice", again.username().getText().toString());
		assertTrue(again.password().isFocused());
		assertFalse(again.sign_in().isEnabled());
		again.password().setText("secret");
		assertTrue(again.sign_in().isEnabled());
	}

	@Test public void adding_facebook_buzz_and_foursquare() throws Exception {
		// Twitter is signed in directly, so only the other three services go through the screen
		// here.
		TwitterRestClient.sign_in("alice", "secret");
		tap("Add Facebook account");
		name("alice");
		until(() -> !rows().contains("Add Facebook account"));
		tap("Add Buzz account");
		name("alice");
		until(() -> !rows().contains("Add Buzz account"));
		tap("Add Foursquare account");
		submit(form(1067), "alice@example.com", "secret");
		until(() -> rows().toString().equals("[alice, Alice Archer, Alice Archer, Alice Archer, Add Twitter account]"));

		Column home = ColumnManager.the.columns().get(0);
		// Forces a poll, then waits until the home column holds an item from each of the four
		// services.
		ColumnManager.the.force_refresh();
		until(() -> texts(home).contains("Bob Baker: Fresh bread on the table") && texts(home).contains("Bob Baker: Buzzing about sourdough")
				&& texts(home).contains("Carol Cruz: checkin") && texts(home).contains("bob: Oven is finally fixed"));
	}

	@Test public void signing_in_to_the_own_service() {
		login.solledor_sign_in().performClick();
		submit(form(1068), "alice@example.com", "secret");
		until(() -> login.toptext_extra().getText().toString().equals("alice@example.com"));
		assertEquals("Signed in to SolleDor", login.toptext().getText().toString());
	}

	@Test public void an_expired_facebook_token_asks_to_sign_in_again() throws Exception {
		TwitterRestClient.sign_in("alice", "secret");
		FacebookRestClient.sign_in("alice");
		// The Facebook stub now rejects its tokens, so the next refresh fails for that account.
		StubServer.get(FacebookStub.class).expire_tokens();
		ColumnManager.the.force_refresh();
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).size() > 0);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Facebook session expired.", shadowOf(note).getContentTitle());

		// Sending the content intent records the started activity on the application's shadow,
		// which the next line reads.
		note.contentIntent.send();
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), tapped.getComponent().getClassName());
		Robolectric.buildActivity(LoginActivity.class, tapped).setup();
		assertEquals("Sign in to Facebook", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}
}
