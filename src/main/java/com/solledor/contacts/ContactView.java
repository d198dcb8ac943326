/*
 * Shows one contact or account as a tile: a placeholder frame image (bg), an avatar image drawn
 * over it (fiv), a service badge pinned to its bottom-right corner (em), and a name label beneath.
 * set_contact fills the tile from a Contact, fetching the avatar only while load_avatar is true,
 * and clear resets it to the empty placeholder. set_account wraps an account in a Contact and
 * first decides load_avatar from the account type. For accounts without avatars, it then swaps the
 * avatar for a large service icon and a service label. set_horizontal_orientation and fade_out
 * change an already built tile's layout and opacity.
 */
package com.solledor.contacts;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.net.AccountManager;
import com.solledor.widget.DarkRelativeLayout;
import com.solledor.widget.FramedImageView;

public class ContactView extends DarkRelativeLayout
{
	/**
	 * The contact now shown; set_contact replaces it and clear sets it back to null.
	 */
	public Contact contact;
	public ImageView bg;
	public FramedImageView fiv;
	public ImageView em;
	public TextView tv;
	public boolean load_avatar = true;
	public AccountManager.Account account;
	public boolean fade_out = false;

	public ContactView(Context ctx)
	{
		super(ctx, null);
		
		round = true;
		
		tv = new TextView(ctx);
		tv.setText("");
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the value from App.dp(20) is used as a pixel
		// count and is not scaled again.
		tv.setTextSize(0, App.dp(20));
		tv.setGravity(Gravity.CENTER);
		// Ids 1 to 4 let the RelativeLayout rules below refer to bg by id.
		tv.setId(1);
		
		bg = new ImageView(ctx);
		bg.setImageResource(R.drawable.contacts_empty);
		bg.setId(2);
		
		fiv = new FramedImageView(ctx);
		fiv.setVisibility(GONE);
		fiv.setId(3);
		
		em = new ImageView(ctx);
		em.setImageResource(R.drawable.service_smallicon_facebook);
		em.setVisibility(GONE);
		em.setId(4);
		
		LayoutParams bg_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		bg_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// fiv is a square as wide as the placeholder drawable and aligned to bg's top-left, so it
		// covers the placeholder, shifted down one pixel.
		int w = bg.getDrawable().getIntrinsicWidth();
		LayoutParams fiv_lp = new LayoutParams(w, w);
		fiv_lp.addRule(RelativeLayout.ALIGN_TOP, bg.getId());
		fiv_lp.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
		fiv_lp.topMargin = 1;
		
		LayoutParams em_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		em_lp.addRule(RelativeLayout.ALIGN_BOTTOM, bg.getId());
		em_lp.addRule(RelativeLayout.ALIGN_RIGHT, bg.getId());
		
		LayoutParams tv_lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv_lp.addRule(RelativeLayout.BELOW, bg.getId());
		tv_lp.topMargin = 10;
		
		// Add order sets drawing order: fiv is drawn over bg, and em over both.
		addView(bg, bg_lp);
		addView(fiv, fiv_lp);
		addView(em, em_lp);
		addView(tv, tv_lp);
	}
	
	public void set_account(AccountManager.Account account)
	{
		// Only Twitter accounts (type 0) have an avatar to load
		this.load_avatar = account.type == Contact.TYPE_TWITTER;
		
		this.account = account;
		// load_avatar is assigned first because set_contact reads it. set_contact also shows fiv
		// and a small badge, which the branch below then overrides.
		set_contact(new Contact(account));
		
		if (!this.load_avatar)
		{
			fiv.setVisibility(GONE);
			// INVISIBLE rather than GONE keeps bg in the layout, because em's new params below are
			// aligned to bg's left edge.
			bg.setVisibility(INVISIBLE);
			
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_LEFT, bg.getId());
			lp.leftMargin = App.dp(5);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			
			Integer res_id = null;
			
			// The label replaces the contact name set by set_contact. A type not listed keeps the
			// name, and em keeps its small badge image while still taking the new position.
			switch (contact.type)
			{
				case Contact.TYPE_FACEBOOK:
					res_id = R.drawable.account_facebook;
					tv.setText("Facebook");
					break;
				case Contact.TYPE_BUZZ:
					res_id = R.drawable.account_buzz;
					tv.setText("Google Buzz");
					break;
				case Contact.TYPE_FOURSQUARE:
					res_id = R.drawable.account_foursquare;
					tv.setText("Foursquare");
					break;
			}
			
			em.setLayoutParams(lp);
			
			if (res_id != null)
				em.setImageResource(res_id);
		}
	}
	
	protected void set_service_smallicon(int type)
	{
		Integer res_id = null;
		
		// A type outside the four listed leaves em's image and visibility unchanged, for example
		// still invisible after clear.
		switch (type)
		{
			case Contact.TYPE_TWITTER:
				res_id = R.drawable.service_smallicon_twitter;
				break;
			case Contact.TYPE_FACEBOOK:
				res_id = R.drawable.service_smallicon_facebook;
				break;
			case Contact.TYPE_BUZZ:
				res_id = R.drawable.service_smallicon_buzz;
				break;
			case Contact.TYPE_FOURSQUARE:
				res_id = R.drawable.service_smallicon_foursquare;
				break;
		}
		
		if (res_id != null)
		{
			em.setVisibility(VISIBLE);
			em.setImageResource(res_id);
		}
	}
	
	public void set_contact(Contact contact)
	{
		this.contact = contact;
		
		// Null goes to clear, which sets contact to null again.
		if (contact == null)
		{
			clear();
		}
		else
		{
			fiv.setVisibility(VISIBLE);
			tv.setText(contact.name);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			
			// Without load_avatar, fiv keeps whatever image it last showed.
			if (load_avatar)
				fiv.load(contact.avatar_url);
			
			set_service_smallicon(contact.type);
		}
	}
	
	public void clear()
	{
		contact = null;
		em.setVisibility(INVISIBLE);
		tv.setText("");
		// fiv stays visible but shows the empty placeholder; em is INVISIBLE, not GONE, so it
		// keeps its space.
		fiv.setImageResource(R.drawable.contacts_empty);
	}
	
	public void fade_out()
	{
		fade_out = true;
		
		AlphaAnimation animation = new AlphaAnimation(1, 0.2f);
		// Fill-after holds the view at 0.2 alpha once the animation ends instead of letting it
		// return to opaque.
		animation.setFillAfter(true);
		startAnimation(animation);
	}
	
	public void set_horizontal_orientation()
	{
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.RIGHT_OF, bg.getId());
		lp.addRule(RelativeLayout.CENTER_VERTICAL);
		tv.setPadding(App.dp(20), 0, 0, 0);
		tv.setLayoutParams(lp);
		// The one-argument setTextSize uses scaled sp units, unlike the pixel size set in the
		// constructor.
		tv.setTextSize(21.3f);
		
		// bg's existing params are changed in place, pinning it to the left edge so tv sits to its
		// right.
		lp = (RelativeLayout.LayoutParams) bg.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	}
}
