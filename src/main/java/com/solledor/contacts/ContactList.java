/*
 * A contact list that acts as a set keyed by uid plus network type, so adding a contact whose key
 * is already present replaces that entry in place. save and load write and read the whole list as
 * one serialized object in an app-private file. sync_with_db swaps each entry for its database
 * copy.
 */
package com.solledor.contacts;

import android.content.Context;

import com.solledor.app.App;
import com.solledor.util.Database;
import com.solledor.util.FileUtils;
import com.solledor.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ListIterator;

public final class ContactList extends ArrayList<Contact> {
	private static final long serialVersionUID = 1932848270150791226L;

	@Override
	public boolean add(Contact contact) {
		ListIterator<Contact> i = listIterator();
		while (i.hasNext()) {
			Contact x = i.next();
			if (x.uid.equals(contact.uid) && x.type==contact.type) {
				i.set(contact);
				return true;
			}
		}
		super.add(contact);
		return true;
	}
	
	/**
	 * Appends without the duplicate check, so it can leave two entries with the same key.
	 */
	public boolean super_add(Contact contact) {
		return super.add(contact);
	}


	@Override
	public boolean addAll(Collection<? extends Contact> collection) {
		for (Contact c : collection) {
            add(c);
        }
		return true;
	}

	/**
	 * IOExceptions are only logged, so callers cannot tell whether the file was written;
	 * FileUtils.sync runs after the write and before the streams close.
	 */
	public void save(String filename) {
		try {
			FileOutputStream file_out = App.context().openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream out = new ObjectOutputStream(file_out);
				out.writeObject(this);
				FileUtils.sync(file_out);
				out.close();
			} finally {
				file_out.close();
			}
		} catch (IOException e) {
			Log.w(e);
		}

	}

	/**
	 * The list is cleared first, so on any failure it is left empty; missing-file and
	 * unknown-class errors are rethrown, and other IO errors are only logged.
	 */
	public void load(String filename) throws FileNotFoundException, ClassNotFoundException {
		this.clear();
		try {
			FileInputStream file_in = App.context().openFileInput(filename);
			try {
				ObjectInputStream in = new ObjectInputStream(file_in);
				// A file holding any other object type fails this cast with a ClassCastException
				// that escapes the method.
				ContactList list = (ContactList) in.readObject();

				// dont call the overloaded version
				super.addAll(list);

				in.close();
			} finally {
				file_in.close();
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			Log.w(e);
		} catch (ClassNotFoundException e) {
			throw e;
		}
	}
	
	/**
	 * Null entries and contacts with no database row are kept unchanged.
	 */
	public void sync_with_db() {
		Contact local;
		ListIterator<Contact> i = listIterator();
		while (i.hasNext()) {
			local = i.next();
			if (local!=null) {
				Contact db = Database.ContactsTable.contact_uid(local.type, local.uid);
				if (db!=null)
					i.set(db);
			}
		}
	}
}
