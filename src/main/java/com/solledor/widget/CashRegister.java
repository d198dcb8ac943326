/*
 * Builds one equal-width Card per account in a horizontal row. A card starts on only when its
 * account is the same object as AccountManager.twt. A tap flips that card and calls every
 * registered listener, in the order added, with the new state and the account. selected_accounts
 * and find read back from the cards list, which keeps the order the accounts were given.
 */
package com.solledor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solledor.app.App;
import com.solledor.net.AccountManager;
import com.solledor.net.AccountManager.Account;
import com.solledor.util.ImageCache;

import java.util.ArrayList;

/**
 * A row of account cards, each toggled by a tap; every tap tells every listener. The default
 * Twitter account's card starts on, the others off. From XML it shows every composable account.
 */
public class CashRegister extends LinearLayout {
	public interface Listener {
		void card_pressed(boolean on, Account account);
	}

	private final ArrayList<Card> cards = new ArrayList<Card>();
	private final ArrayList<Listener> listeners = new ArrayList<Listener>();

	public CashRegister(Context ctx, AttributeSet attrs) {
		this(ctx, attrs, AccountManager.all_composable_accounts());
	}

	public CashRegister(Context ctx, AttributeSet attrs, ArrayList<Account> accounts) {
		super(ctx, attrs);
		setGravity(Gravity.CENTER_HORIZONTAL);
		for (Account ac : accounts) {
			Card card = new Card(ctx, ac);
			cards.add(card);
			// Width 0 with weight 1 splits the row evenly; three cards get a third each.
			addView(card, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
	}

	public ArrayList<Account> selected_accounts() {
		ArrayList<Account> selected = new ArrayList<Account>();
		// Keeps card order; an empty list when no card is on.
		for (Card card : cards) if (card.on) selected.add(card.account);
		return selected;
	}

	public Iterable<Card> find(int account_type) {
		ArrayList<Card> found = new ArrayList<Card>();
		// Several cards can share a type, and no match gives an empty list.
		for (Card card : cards) if (card.account.type == account_type) found.add(card);
		return found;
	}

	public void add_listener(Listener listener) {
		listeners.add(listener);
	}

	/** An account's avatar over its name; dimmed while off. */
	public final class Card extends TextView {
		final Account account;
		boolean on;

		Card(Context ctx, Account ac) {
			super(ctx);
			account = ac;
			setText(ac.screen_name);
			setTextColor(0xFFFFFFFF);
			setGravity(Gravity.CENTER);
			setSingleLine();
			setPadding(App.dp(4), App.dp(8), App.dp(4), App.dp(8));
			// Compared by reference, so an equal but distinct Account object starts off.
			setOn(ac == AccountManager.twt);
			// The avatar is fetched only for a non-empty URL, and shown above the name only if the
			// callback gets a bitmap.
			if (ac.avatar != null && ac.avatar.length() > 0)
				ImageCache.get_framed_thumbnail(ac.avatar, new ImageCache.Listener() {
					protected void onDownloadComplete(Bitmap bmp) {
						if (bmp != null) setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), bmp), null, null);
					}
				});
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setOn(!on);
					for (Listener l : listeners) l.card_pressed(on, account);
				}
			});
		}

		public void setOn(boolean on) {
			this.on = on;
			// Alpha is only the look; the on field holds the state that selected_accounts reads.
			setAlpha(on ? 1f : 0.35f);
		}
	}
}
