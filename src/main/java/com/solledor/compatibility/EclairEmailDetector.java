/*
 * Adds the name of each account of type "com.google" found by AccountManager to the caller's set,
 * for API levels where EmailDetector.newInstance picks this class.
 */
package com.solledor.compatibility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashSet;

public class EclairEmailDetector extends EmailDetector{
	@Override
	public void get_email_addresses(HashSet<String> hash_set, Context context) {
		
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("com.google");
		
		for (Account ac : accounts) {
			hash_set.add(ac.name);
		}
	}
}
