/*
 * Stores contacts in one SQLite table, one row per type and uid pair. Each read or write opens its
 * own helper and connection. Writers run their work in a transaction, close the connection and
 * then notify the table's content URI, and the cursor methods register that URI so their results
 * refresh. Lookups copy the first matching row into a Contact and close everything, but the cursor
 * methods leave the passed database for the caller to close.
 */
package com.solledor.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.solledor.app.App;
import com.solledor.contacts.Contact;

import java.util.ArrayList;
import java.util.List;

public class Database 
{

	private static final int VERSION = 1;
	
	/**
	 * Returns null instead of throwing when the database can't be opened, so every caller checks
	 * for null.
	 */
	public static SQLiteDatabase readable_db()
	{
		SQLiteDatabase db;
		try
		{
			db = new Helper().getReadableDatabase();
		}
		catch (SQLException e)
		{
			Log.w(e);
			db = null;
		}
		return db;
	}
	
	public static SQLiteDatabase writable_db()
	{
		SQLiteDatabase db;
		try
		{
			db = new Helper().getWritableDatabase();
		}
		catch (SQLException e)
		{
			Log.w(e);
			db = null;
		}
		return db;
	}
	
	/**
	 * onCreate runs only when the database file is first created, so the version 1 schema comes
	 * only from ContactsTable.create; onUpgrade does nothing.
	 */
	public static class Helper extends SQLiteOpenHelper
	{
		public Helper()
		{
			super(App.context(), "solledor.db", null, VERSION);
		}
		
		@Override public void onCreate(SQLiteDatabase db) 
		{
			ContactsTable.create(db); 
		}

		@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
		}
	}
	
	public static class ContactsTable
	{
		public static final String NAME = "contacts";
		
		public static final String ID = BaseColumns._ID;
		public static final String UID = "uid";
		public static final String TYPE = "type";
		public static final String DISPLAY_NAME = "display_name";
		public static final String AVATAR_URL = "avatar_url";
		public static final String OLD_AVATAR_URL = "old_avatar_url"; // for triggers
        public static final String JSON = "json";

		/**
		 * Lookups read columns by position, uid at 1 through json at 5, so this order must match
		 * those indices.
		 */
		public static final String[] PROJECTION = { ID, UID, TYPE, DISPLAY_NAME, AVATAR_URL, JSON };  
		
		public static final Uri uri = Uri.parse("solledor://content/contacts");
		
		public static void create(SQLiteDatabase db)
		{
			String sql;
			
			sql = "create table "+NAME+" ("
				+ ID + " integer primary key autoincrement, "
				+ UID + " string, "
				+ TYPE + " integer, "
				+ DISPLAY_NAME + " string, "
				+ AVATAR_URL + " string, "
				+ JSON + " string, "
				+ OLD_AVATAR_URL + " string"
				+ " );";
			
			db.execSQL(sql);

			// SQLite fires this trigger whenever avatar_url is in an UPDATE's set list, even when
			// its value is unchanged, so after every update old_avatar_url holds the value just
			// replaced.
			sql = "create trigger avatar_refresh after update of "+AVATAR_URL+" on "+NAME+
				 	" begin" +
				 	" update "+NAME+" set "+OLD_AVATAR_URL+" = old."+AVATAR_URL+" where rowid = new.rowid;" +
				 	" end;";
			
			db.execSQL(sql);
		}
		
		public static void remove(int type, String uid)
		{
			SQLiteDatabase db = writable_db();
			if (db != null)
			{
				db.beginTransaction();
				try 
				{
					// Deletes every row with this type and uid, duplicates included.
					db.delete(NAME, TYPE+" = ? AND "+UID+" = ?", 
						new String[] { String.valueOf(type), uid });
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					db.close();
				}
				// The change is announced once endTransaction has committed it, so an observer
				// that queries at once sees the new rows.
				App.context().getContentResolver().notifyChange(uri, null);
			}
		}
			
		public static void add(Contact contact)
		{
			if (contact == null)
				return;
			SQLiteDatabase db = writable_db();
			if (db != null)
			{
				db.beginTransaction();
				try 
				{
					insert_or_update(contact, db);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					db.close();
				}
				App.context().getContentResolver().notifyChange(uri, null);
			}
		}
		
		/**
		 * The whole list goes into one transaction: if any element throws,
		 * setTransactionSuccessful is never called, so endTransaction rolls back the entire list.
		 */
		public static void add(List<Contact> contacts)
		{
			if (contacts == null)
				return;
			SQLiteDatabase db = writable_db();
			if (db != null)
			{
				db.beginTransaction();
				try 
				{
					for (Contact c : contacts)
						insert_or_update(c, db);
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
					db.close();
				}
				App.context().getContentResolver().notifyChange(uri, null);
			}
		}
		
		/**
		 * Updates every row matching uid and type, and inserts only when none matched, so repeated
		 * adds for a pair change a row instead of adding one.
		 */
		private static void insert_or_update(Contact contact, SQLiteDatabase db)
		{
			ContentValues cv = values(contact);

			int count = db.update(NAME, cv, UID+" = ? AND "+TYPE+" = ?",
				new String[] { contact.uid, String.valueOf(contact.type) });
			
			if (count == 0)
				db.insert(NAME, null, cv);
		}
		
		/**
		 * No ID is set, so an insert takes the next autoincrement id, and old_avatar_url is left
		 * to the trigger.
		 */
		private static ContentValues values(Contact contact)
		{
			ContentValues cv = new ContentValues();
			cv.put(UID, contact.uid);
			cv.put(TYPE, contact.type);
			cv.put(DISPLAY_NAME, contact.name);
			cv.put(AVATAR_URL, contact.avatar_url);
			cv.put(JSON, contact.json);
			return cv;
		}
		
		/* returns null if not found */
		private static Contact contact(String selection, String[] selection_args, 
			String group_by, String having, String order_by)
		{
		
			SQLiteDatabase db = readable_db();
			if (db == null)
				return null;
			
			Contact contact = null;

			Cursor c = db.query(Database.ContactsTable.NAME, 
				Database.ContactsTable.PROJECTION, 
				selection, selection_args, group_by, having, order_by);
				
			// When several rows match, only the first is used; callers pass no order, so which row
			// that is isn't fixed.
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				contact = new Contact();
				contact.uid = c.getString(1);
				contact.type = c.getInt(2);
				contact.name = c.getString(3);
				contact.avatar_url = c.getString(4);
				contact.json = c.getString(5);
			}

			c.close();
			db.close();
			
			return contact;
		}
		

		public static Contact contact(int _id)
		{
			return contact(ID+" = ?", 
				new String[] { String.valueOf(_id) },
				null, null, null);
		}
		
		public static Contact contact(int type, String display_name)
		{
			return contact(TYPE+" = ? AND "+DISPLAY_NAME+" = ?", 
				new String[] { String.valueOf(type), display_name },
				null, null, null);
		}
		
		public static Contact contact_uid(int type, String uid)
		{
			return contact(TYPE+" = ? AND "+UID+" = ?", 
				new String[] { String.valueOf(type), uid },
				null, null, null);			
		}
		
		/**
		 * The caller supplies db, must close it and owns the cursor. Sorting by
		 * upper(display_name) ignores ASCII case, and the notification URI lets the cursor observe
		 * the changes that writers announce.
		 */
		public static Cursor contacts(SQLiteDatabase db, String selection, String[] projection)
		{
			Cursor cursor = db.query(Database.ContactsTable.NAME, 
				projection, selection, null, null, null, "upper("+Database.ContactsTable.DISPLAY_NAME+")");

		    cursor.setNotificationUri(App.context().getContentResolver(), Database.ContactsTable.uri);
			return cursor;
		}

		public static Cursor contacts(SQLiteDatabase db, ArrayList<Integer> account_types, String[] projection)
		{
			String selection = null;
			// For types [1, 3] the selection is "type in (1,3)"; a null or empty list leaves it
			// null, which returns all rows.
			if ((account_types != null) && (account_types.size() > 0))
				selection = Database.ContactsTable.TYPE+" in ("+TextUtils.join(",", account_types)+")";
			return contacts(db, selection, projection);
		}

	}
}
