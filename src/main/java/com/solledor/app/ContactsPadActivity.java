/*
 * Keeps a pad of twelve contact slots in a four-column table, loaded from a serialized file or,
 * failing that, from the usable accounts, and saves them back on every pause. In standard mode,
 * tapping an empty slot or choosing Edit launches ContactsListActivity for a result that fills
 * that slot. A filled slot opens the contact's profile, and the all-friends view opens the full
 * list. In pick mode the pad answers its own caller: a usable slot or a list pick returns the
 * chosen contact, while slots that are empty or outside the projection are faded and ignore taps.
 */
package com.solledor.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.solledor.contacts.Contact;
import com.solledor.contacts.ContactList;
import com.solledor.contacts.ContactView;
import com.solledor.net.AccountManager;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ContactsPadActivity extends GeneratedContactsPadActivity implements View.OnClickListener {
	public static final int MENU_EDIT = 1,
		MENU_CLEAR = 2;
	public static final int MODE_STANDARD = 1;
	public static final int MODE_PICK_A_CONTACT = 2;
	public static final String CONTACTS_PAD_PATH = "contacts_pad.ser";
	int mode;
	ContactView selected_cv; // context menu target, used by onContextItemSelected
	ArrayList<ContactView> contact_views = new ArrayList<ContactView>();
	/**
	 * Account types allowed in pick mode; they are forwarded to ContactsListActivity as its
	 * filter.
	 */
	ArrayList<Integer> projection = new ArrayList<Integer>();
	public static final int REQUEST_PICK_CONTACT = 6767;
	
	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		handle_intent();
		setup_ui();
		
		// Being focusable in touch mode is needed for requestFocus to take effect on touch
		// screens, so the all-friends view gets initial focus.
		all_friends().setFocusable(true);
		all_friends().setFocusableInTouchMode(true);
		all_friends().requestFocus();
		
		if(App.hdpi == false)
			table_layout().setPadding(0, 0, 0, 0);
	}
	
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only standard mode offers Edit and Clear; in pick mode the menu gets no items.
		if(mode == MODE_STANDARD) {
			menu.add(0, MENU_EDIT, 1, "Edit");
			menu.add(0, MENU_CLEAR, 2, "Clear");
		}
		selected_cv = (ContactView)v;
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case MENU_EDIT:
				pick_contact(selected_cv);
				break;
			case MENU_CLEAR:
				selected_cv.clear();
				break;
		}
		return true;
	}
	@Override protected void onPause() {
		// Saving on each pause keeps the changes from Edit, Clear and picks.
		save_to_storage();
		super.onPause();
	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_PICK_CONTACT && resultCode == RESULT_OK) {
			Contact contact = (Contact)data.getSerializableExtra("contact");

			if(mode == MODE_STANDARD) {
				// grid_index is -1 when the list was opened without a slot, and the bounds check
				// then ignores the result.
				int grid_index = data.getIntExtra("grid_index", -1);
				if(grid_index >= 0 && grid_index < contact_views.size()) 
					contact_views.get(grid_index).set_contact(contact);
			} else if(mode == MODE_PICK_A_CONTACT) {
				// Pick mode forwards the contact chosen in the list straight back to this
				// activity's own caller.
				attach_contact(contact);
			}
		}
	}
	
	public void handle_intent() {
		Intent i = getIntent();
		if(i != null) {
			mode = i.getIntExtra("mode", MODE_STANDARD);
			ArrayList<Integer> projection = (ArrayList<Integer>)i.getSerializableExtra("projection");
			if(projection != null) this.projection = projection;
		}
	}
	
	public void setup_ui() {
		ContactList contacts = this.load_contacts();
		this.populate_grid_view(contacts);
		this.all_friends().setOnClickListener(this);
		this.profile_lookup().setOnKeyListener(new View.OnKeyListener() {
				@Override public boolean onKey(View v, int keyCode, KeyEvent e) {
					boolean r = false;
					// Reacts to Enter on any key action except the release, opens the lookup, then
					// clears the field.
					if(e.getKeyCode() == KeyEvent.KEYCODE_ENTER && e.getAction() != KeyEvent.ACTION_UP) {
						startActivity(TwitterUserActivity.intent(profile_lookup().getText().toString(), AccountManager.twt));
						profile_lookup().setText("");
						r = true;
					} return r;
				}
			});
	}
	
	void populate_grid_view(ArrayList<Contact> contacts) {
		TableLayout table_layout = table_layout();
		int spacing = App.dp(28);
		int cols = 4;
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
		// Example: a 480 px wide display gives r_width 120, and each slot is 120 minus spacing
		// wide with half the spacing as margin on each side, so it fills its column.
		int r_width = width/cols;
		int number_views = 12;
		
		TableRow table_row = null;
		for(int i=0; i<number_views; i++) {
			// Every fourth slot starts a new row, so the twelve slots form three rows.
			if( (i % cols) == 0 ) {
				table_row = new TableRow(this);
				table_layout.addView(table_row);
			}
			
			ContactView cv = new ContactView(this);
			table_row.addView(cv);
			registerForContextMenu(cv);
			contact_views.add(cv);

			Contact contact = null;
			if(i < contacts.size())
				contact = contacts.get(i);
			// Slots past the end of the loaded list get a null contact and stay empty.
			cv.set_contact(contact);
			// In pick mode, empty slots and slots whose type is not allowed are faded and get no
			// click listener.
			if(mode == MODE_PICK_A_CONTACT && (contact == null || projection.contains(contact.type) == false)) {
				cv.fade_out();
			} else
				cv.setOnClickListener(this);
			// The cast works because cv was added to a TableRow above, which gives it
			// TableRow.LayoutParams.
			TableRow.LayoutParams lp = (TableRow.LayoutParams)cv.getLayoutParams();
			lp.leftMargin = spacing/2;
			lp.rightMargin = spacing/2;
			lp.width = r_width-spacing;
			lp.height = App.dp(163);
			lp.topMargin = 5;
		}
	}
	
	ContactList load_contacts() {
		ContactList contacts = load_from_storage();
		// A missing or unreadable file yields null, and the pad then falls back to one contact per
		// usable account.
		if(contacts == null) contacts = load_defaults();
		return contacts;
	}
	
	private ContactList load_from_storage() {
		ContactList contacts = new ContactList();
		try {
			contacts.load(CONTACTS_PAD_PATH);
			contacts.sync_with_db();
		} catch (FileNotFoundException e) {
			contacts = null;
		} catch (ClassNotFoundException e) {
			contacts = null;
		} 
		return contacts;
	}
	
	private void save_to_storage() {
		ContactList contacts = new ContactList();
		for(ContactView cv : contact_views)
			contacts.super_add(cv.contact);
		contacts.save(CONTACTS_PAD_PATH);
	}
	
	private ContactList load_defaults() {
		ContactList cl = new ContactList();
		if(AccountManager.can_tweet()) cl.add(new Contact(AccountManager.twt));
		if(AccountManager.can_fb()) cl.add(new Contact(AccountManager.fb));
		if(AccountManager.can_buzz()) cl.add(new Contact(AccountManager.buzz));
		if(AccountManager.can_4sq()) cl.add(new Contact(AccountManager.fsq));
		return cl;
	}

	@Override public void onClick(View v) {
		if(v instanceof ContactView) {
			ContactView cv = (ContactView)v;
			// The action depends on the mode. In standard mode an empty slot picks a contact and a
			// filled one shows it. In pick mode a filled slot returns its contact and an empty one
			// does nothing.
			if(cv.contact == null && mode == MODE_STANDARD) 
				pick_contact(cv);
			else if(cv.contact != null && mode == MODE_STANDARD) 
				show_contact(cv.contact);
			else if(cv.contact != null && mode == MODE_PICK_A_CONTACT)
				attach_contact(cv.contact);
		} else if(v == all_friends()) {
			if(mode == MODE_STANDARD) {
				// show a contacts list
		        Intent i = new Intent(this, ContactsListActivity.class);
		        i.putExtra("mode", ContactsListActivity.MODE_ALL_CONTACTS);
		        startActivity(i);
			} else if(mode == MODE_PICK_A_CONTACT) {
				// Passing null leaves grid_index out, so the result is handled as a plain pick
				// rather than a slot fill.
				pick_contact(null);
			}
		}
	}

	public void pick_contact(ContactView cv) {
		// Launch ContactsListActivity thru startActivityForResult
        Intent i = new Intent(this, ContactsListActivity.class);
        if(cv != null)
        	i.putExtra("grid_index", contact_views.indexOf(cv));
        i.putExtra("mode", ContactsListActivity.MODE_PICK_A_CONTACT);
        i.putExtra("projection", projection);
        startActivityForResult(i, REQUEST_PICK_CONTACT);
	}

	public void show_contact(Contact c) {
		Intent i = c.profile_intent();
		if(i != null) startActivity(i);
	}
	
	public void attach_contact(Contact c) {
		Intent i = new Intent();
		i.putExtra("contact", c);
		setResult(RESULT_OK, i);
		finish();
	}
}
