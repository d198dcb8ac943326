/*
 * Keeps a character counter beside the compose field. The limit is the smallest cap among the
 * accounts selected in the CashRegister and is recomputed each time a card is toggled. After each
 * edit the counter shows the limit minus the text length; when no selected account has a cap, the
 * limit stays at Integer.MAX_VALUE and the counter is hidden.
 */
package com.solledor.compose;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solledor.app.App;
import com.solledor.net.AccountManager;
import com.solledor.widget.CashRegister;

public class CounterTextWatcher implements TextWatcher 
{
	Context    context;
	TextView   text;
	TextView   count;
	CashRegister cashregister;

	/**
	 * Shown at most once per watcher. QuickPostActivity saves and restores this flag across
	 * recreation.
	 */
	boolean    longer_toast_shown = false;
	boolean    deckly_available = false;
	/**
	 * Used until determine_text_mode() first runs.
	 */
	int        text_limit = 140;

	public CounterTextWatcher(Context c, TextView t, TextView counter, CashRegister rg)
	{
		context = c;
		text = t;
		count = counter;
		cashregister = rg;

		if (cashregister != null) cashregister.add_listener(new CashRegister.Listener()
		{
			public void card_pressed(boolean on, AccountManager.Account ac) {
				CounterTextWatcher.this.determine_text_mode();
			}
		});
	}
	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
	@Override
	public void afterTextChanged(Editable s)
	{
		refresh_counter(s.length());
	}
	private void refresh_counter(int text_length)
	{
		// Example: a limit of 140 and 150 characters gives -10.
		int x = text_limit - text_length;

		if (deckly_available) {
			// In this mode an overflow of 10 shows as "+10" instead of "-10", and the toast may be
			// shown.
			count.setText(x < 0 ? "+" + String.valueOf(-x) : String.valueOf(x));
			count.setTextColor(x < 0 ? 0xffffff00 : 0xffffffff);
			
			// if negative, toast a toast about deck.ly being used
			longer_toast(x);
		} else {
			count.setText(x < 0 ? String.valueOf(x) : String.valueOf(x));
			count.setTextColor(x < 0 ? 0xffff0000 : 0xffffffff);
		}
	}
	public void determine_text_mode()
	{
		// Types 0 and 3 cap at 140, type 1 at 420, and type 2 or any other type has no cap.
		// Example: a type-0 plus a type-1 account gives 140.
		int min_limit = Integer.MAX_VALUE;
		deckly_available = false;
		
		for (AccountManager.Account ac: cashregister.selected_accounts()) {
			int limit = Integer.MAX_VALUE;
			switch (ac.type) {
			case 0:
			case 3:
				limit = 140;
				break;
			case 1:
				limit = 420;
				break;
			case 2:
				break;
			}
			if (limit < min_limit) min_limit = limit;
		}
		text_limit = min_limit;
		if (text_limit==Integer.MAX_VALUE) count.setVisibility(View.INVISIBLE);
		else count.setVisibility(View.VISIBLE);

		// Recounts the current text so the new limit shows at once, not only after the next
		// keystroke.
		refresh_counter(text.getText().length());
	}

	private void longer_toast(int negative)
	{
		// don't spam
		if (negative > 0 || longer_toast_shown) return;
		
		// look for twitter accounts, and protected ones among them
		boolean 
			twitter_ = false,
			protected_ = false;
		for (AccountManager.Account ac: cashregister.selected_accounts())
		{
			twitter_ = twitter_ || ac.type == 0;
			protected_ =  protected_ || (ac.type == 0 && ac.protected_);
		}

		if (twitter_)
		{
			// Set only when a type-0 account is selected, so an over-limit edit made after adding
			// one can still show the toast.
			longer_toast_shown = true;
			
			// first run?
			String longer_first_run = ComposeActivity.get_persistent_value("longer_first_run");
			// A persistent flag chooses the long explanation the first time and the short notice
			// after that.
			boolean first_time5evar = longer_first_run==null || (!longer_first_run.equals("no"));
			if (first_time5evar) ComposeActivity.set_persistent_value("longer_first_run", "no");

			String msg = first_time5evar ? 
				"Using more than 140 characters will activate Deck.ly and allow you to post longer updates." :
				"Deck.ly activated.";

			if (protected_)
				msg += " This post will be public on Deck.ly.";

			toast(msg);
		}
	}
	
	private void toast(String msg) 
	{
		Toast t = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, App.dp(200));
		t.show();
	}

}
