/*
 * Shows contacts read from a readable database in a list, filtered by the account types passed in
 * the intent, and either opens a tapped contact's profile or returns it to the caller. Each row
 * binds its name and service icon from the cursor at once, but only records the avatar URL and
 * hides the image. update_avatars then walks the visible rows on a background thread, downloads
 * each pending avatar and posts it back to its row. Avatar passes run when the window gains focus,
 * on scroll at most once per 500 ms, and when scrolling goes idle.
 */
package com.solledor.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.dorrozo.android.app.R;
import com.solledor.contacts.Contact;
import com.solledor.contacts.ContactService;
import com.solledor.contacts.ContactView;
import com.solledor.util.Database;
import com.solledor.util.ImageCache;

import java.util.ArrayList;

public class ContactsListActivity extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
        ListView listview;
        ContactsAdapter adapter;
        /**
         * Account types that filter the contacts query; this stays empty unless the intent
         * supplies a projection list.
         */
        ArrayList<Integer> account_types = new ArrayList<Integer>();
        Cursor cursor = null;
        SQLiteDatabase db = null;
        /**
         * Time in ms of the last avatar pass started from onScroll, used to throttle those passes.
         */
        long last_scroll_refresh = 0;
        int mode;
        static final int MODE_ALL_CONTACTS = 5;
        static final int MODE_PICK_A_CONTACT = 6;
        /**
         * Slot index in the caller's grid, echoed back in pick mode; it is -1 when the intent
         * gives none.
         */
        int grid_index;

        @Override protected void onCreate(Bundle icicle) {
                  super.onCreate(icicle);

                  // This must run before the query below, because the query reads the
                  // account_types set here.
                  handle_intent();

                  listview = new ListView(this);
                  listview.setBackgroundColor(0xFF353535);
                  listview.setCacheColorHint(0xFF353535);
                  listview.setFastScrollEnabled(true);
                  setContentView(listview);
                  listview.setOnItemClickListener(this);

                  // Without a database there is nothing to show, so the activity closes and skips
                  // the rest of setup.
                  db = Database.readable_db();
                  if(db == null) {
                  	finish(); return;
                  }
                  
                  cursor = Database.ContactsTable.contacts(db, account_types, ContactRow.PROJECTION);
                  // The managed cursor follows the activity's lifecycle, and autoRequery true lets
                  // the adapter requery when the cursor reports a content change.
                  startManagingCursor(cursor);
                  listview.setAdapter(adapter = new ContactsAdapter(this, cursor, true));

                  // An empty result triggers a ContactService refresh, and meanwhile the list
                  // draws the logo instead of rows.
                  if(cursor.getCount()==0) 
                  	ContactService.force_refresh(this);

                  listview.setOnScrollListener(this);
        }
        
        @Override public void onWindowFocusChanged(boolean hasFocus) {
        	// Gaining focus runs an avatar pass for the rows already on screen, since no scroll
        	// event has started one yet.
        	if(hasFocus) update_avatars();
        	super.onWindowFocusChanged(hasFocus);
        }
        
        private void handle_intent() {
                  mode = MODE_ALL_CONTACTS;
                  if(getIntent() != null && 
                           getIntent().hasExtra("mode") == true) {
                           mode = getIntent().getIntExtra("mode", MODE_ALL_CONTACTS);
                  }

                  grid_index = getIntent().getIntExtra("grid_index", -1);
                  ArrayList<Integer> projection =   
                          (ArrayList<Integer>) getIntent().getSerializableExtra("projection");
                  if(projection != null) 
                           account_types = projection;
        }
        
        @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
       		 // The id is the row's _id column value narrowed to int, so the lookup goes by
       		 // database key rather than by list position.
       		 Contact contact = Database.ContactsTable.contact((int)id);
       		 if(contact == null) return;
       		 
       		 // Pick mode returns the contact and the echoed grid_index to the caller. All-contacts
       		 // mode opens the profile, if the contact has one, and passes the id along.
       		 if(mode == MODE_PICK_A_CONTACT) {
       			 Intent i = new Intent();
       			 i.putExtra("contact", contact);
       			 i.putExtra("grid_index", grid_index);
       			 setResult(RESULT_OK, i);
       			 finish();
       		 } else if(mode == MODE_ALL_CONTACTS) {
	       		 Intent i = contact.profile_intent();
	       		 if(i != null) {
	       			 i.putExtra("contact_id", (int)id);
	       			 startActivity(i);
	       		 }
       		 }
       }
        
        class ListView extends android.widget.ListView {
                public ListView(Context context) {
                        super(context);
                }
                @Override protected void onDraw(Canvas canvas) { 
                          if (getCount() == 0) { // empty list: draw the logo instead
                                    Rect r = new Rect();
                                    getDrawingRect(r);
                                    // The logo is drawn within the view's current drawing rect,
                                    // centered by its gravity.
                                    BitmapDrawable d = (BitmapDrawable)getContext().getResources().getDrawable(R.drawable.black_logo);
                                    d.setBounds(r);
                                    d.setGravity(Gravity.CENTER);
                                    d.draw(canvas);
                          } else super.onDraw(canvas);
                }
        }
        
        @Override protected void onDestroy() {
                  super.onDestroy();
                  // Closes the database opened in onCreate; db is null when onCreate finished
                  // early.
                  if(db != null) db.close();
        }
        
        @Override public boolean onCreateOptionsMenu(Menu menu){
                  getMenuInflater().inflate(R.menu.contacts, menu);
                  return true;
        }
        
        @Override public boolean onOptionsItemSelected(MenuItem item) {
        	  boolean b = false;
                  switch(item.getItemId()) {
	                  case R.id.MENU_ID_REFRESH: {
	                  		ContactService.force_refresh(this);
	                  		b = true;
	                  	} break;
                  }
                  return b;
        }
        
        private static class ContactRow extends ContactView {
                /**
                 * Column order matters because set_cursor reads name, type and avatar URL by index
                 * 1 to 3, and CursorAdapter needs the _id column.
                 */
                public static String[] PROJECTION = {
                        "_id", "display_name", "type",
                        "avatar_url"
                };
  
                /**
                 * Set on each bind and cleared by update_avatars, so each binding triggers at most
                 * one download.
                 */
                boolean update_me = false;
                String avatar_url = null;
                
                public ContactRow(Context context) {
                        super(context);
                        load_avatar = false;
                        this.set_horizontal_orientation();
                }
                
                public void set_cursor(Cursor cursor) {
                          tv.setText(cursor.getString(1));

                          this.set_service_smallicon(cursor.getInt(2));
                          this.avatar_url = cursor.getString(3);
                          
                          this.update_me = true;
                          // The avatar stays hidden until a bitmap for this exact URL is posted
                          // back, so a recycled row never shows the previous contact's picture.
                          fiv.setVisibility(View.INVISIBLE);
                }

        }
        
        private static class ContactsAdapter extends CursorAdapter {
                public ContactsAdapter(Context context, Cursor c, boolean autoRequery) {
                          super(context, c, autoRequery);
                }
                @Override public void bindView(View view, Context context, Cursor cursor) {
                          ContactRow cr = (ContactRow)view;
                                    if(cr != null) 
                                           cr.set_cursor(cursor);
                }

                @Override public View newView(Context context, Cursor cursor, ViewGroup parent) { 
                          return new ContactRow(parent.getContext());
                }
        }
        
        @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	long now = System.currentTimeMillis();
        	// Example: if the last pass ran at 0 ms, a scroll at 300 ms is skipped and one at 600
        	// ms runs, since 600 - 0 > 500.
        	if(now - last_scroll_refresh > 500) {
        		last_scroll_refresh = now;
        		update_avatars();
        	}
        }
        
        private void update_avatars() {
        	new Thread() {
        		@Override public void run() {
        			// Only the current child views, which are the rows on screen, are visited.
        			final int n = listview.getChildCount();
        			for(int i=0; i < n; i++) {
        				final ContactRow cr = (ContactRow)listview.getChildAt(i);
        				if(cr != null && cr.update_me == true) {
        					// The flag is cleared before the blocking download, so a pass started
        					// meanwhile skips this row.
        					cr.update_me = false;
        					final String url = cr.avatar_url;
        					// This blocks the worker thread until the image is fetched; a null
        					// result leaves the avatar hidden.
        					final Bitmap bitmap = ImageCache.download_synchronously(url, false);
        					if(bitmap != null)
	        					cr.post(new Runnable() { public void run() {
	        						// The row may have been rebound to another contact during the
	        						// download, so the bitmap is applied only if its avatar_url
	        						// still equals the URL fetched.
	        						if(cr.avatar_url != null && url != null && cr.avatar_url.equals(url) == true) {
	        							cr.fiv.setVisibility(View.VISIBLE);
	        							cr.fiv.setBitmap(bitmap);
	        						}
	        					}});
        				}
        			}
        		} 
        	}.start();
        }
        
    	@Override public void onScrollStateChanged(AbsListView view, int scrollState) {
    		// An idle scroll catches rows that came into view after the last throttled pass.
    		if(scrollState == SCROLL_STATE_IDLE) {
    			update_avatars();
    		}
    	}
}
