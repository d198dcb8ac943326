/*
 * Holds one person from one of four networks as a serializable record made of a network type code,
 * a display name, a uid and an avatar URL. Each constructor maps one network's user model onto
 * those fields. profile_intent turns the record back into an Intent for the matching profile
 * screen, and compareTo orders contacts by name.
 */
package com.solledor.contacts;

import android.content.Intent;

import com.solledor.app.App;
import com.solledor.app.BuzzUserActivity;
import com.solledor.app.FacebookUserActivity;
import com.solledor.app.FoursquareUserActivity;
import com.solledor.app.TwitterUserActivity;
import com.solledor.buzz.Actor;
import com.solledor.facebook.Profile;
import com.solledor.net.AccountManager;
import com.solledor.twitter.User;

import java.io.Serializable;

public class Contact implements Serializable, Comparable<Contact> {
	private static final long serialVersionUID = -8786390584689447604L;

	/**
	 * These codes are stored in type and switched on in profile_intent; the account constructor
	 * copies account.type unchanged, so accounts must use the same 0 to 3 values.
	 */
	public final static int TYPE_TWITTER = 0;
	public final static int TYPE_FACEBOOK = 1;
	public final static int TYPE_BUZZ = 2;
	public final static int TYPE_FOURSQUARE = 3;

	public int type;
	public String name;
	public String uid;
	public String avatar_url;

	/**
	 * Holds the raw user JSON string; the sync manager's conversion helpers set it after the
	 * constructor runs.
	 */
	public String json;
	public Serializable data; 

	public Contact() {
	}

	public Contact(User user) {
		this.avatar_url = user.profile_image_url;
		this.name = user.screen_name;
		this.uid = String.valueOf(user.id);
		this.type = TYPE_TWITTER;
	}

	public Contact(Profile user) {
		this.avatar_url = user.pic_big;
		this.name = user.name;
		this.uid = String.valueOf(user.id);
		this.type = TYPE_FACEBOOK;
	}
	
	public Contact(AccountManager.Account account) {
		this.type = account.type;
		this.avatar_url = account.avatar;
		this.name = account.screen_name;
		this.uid = account.uid;
	}

	public Contact(Actor user) {
		this.avatar_url = user.thumbnailUrl;
		this.name = user.displayName;
		this.uid = String.valueOf(user.id);
		this.type = TYPE_BUZZ;
	}
	
	public Contact(com.solledor.foursquare2.User user) {
		this.avatar_url = user.photo;
		// String concatenation turns a null part into the text "null", so a null last name gives
		// "Ann null".
		this.name = user.firstName+" "+user.lastName;
		this.uid = String.valueOf(user.id);
		this.type = TYPE_FOURSQUARE;
	}
	
	/**
	 * The Twitter screen is keyed by screen name and the others by uid; a type outside the four
	 * cases returns null, so callers must check before starting the activity.
	 */
	public Intent profile_intent() {
		Intent i = null;
		switch (this.type) {
		case Contact.TYPE_TWITTER:
			i = new Intent(App.context(), TwitterUserActivity.class);
			i.putExtra("screen_name", this.name);
			break;
		case Contact.TYPE_FACEBOOK:
			i = new Intent(App.context(), FacebookUserActivity.class);
			i.putExtra("uid", this.uid);
			break;
		case Contact.TYPE_BUZZ:
			i = new Intent(App.context(), BuzzUserActivity.class);
			i.putExtra("uid", this.uid);
			break;
		case Contact.TYPE_FOURSQUARE:
			i = new Intent(App.context(), FoursquareUserActivity.class);
			i.putExtra("uid", this.uid);
			break;
		}
		return i;
	}

	@Override
	public int compareTo(Contact another) {
		return this.name.compareToIgnoreCase(another.name);
	}
}
