/*
 * Text field that switches the web links in its own text between long and bit.ly short forms.
 * Enabling or disabling shortening, typing a single space while an unshortened link is present, or
 * pasting starts a BitlyTask. The task reads the links on the UI thread, resolves each through the
 * inner caching client in the background, and swaps results into the text as they arrive.
 * bitly_wip stops a new task starting while one runs, and shortening_cache, mapping long to short
 * URLs, is shared by every client and can be restored through set_shortening_cache.
 */
package com.solledor.compose;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.solledor.util.TextUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ComposeEditText extends EditText{
	protected boolean shortening_enabled = false;
	protected boolean urls_present = false;
	Object bitly_lock = new Object();
	boolean bitly_wip = false;
	
	/**
	 * The PictureTextWatcher last added as a listener, locked while BitlyTask rewrites the text.
	 */
	PictureTextWatcher ptw = null;

	HashMap<String, String> shortening_cache = new HashMap<String, String>();
	
	public ComposeEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ComposeEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ComposeEditText(Context context) {
		super(context);
	}
	
	class BitlyRestClient extends com.solledor.net.BitlyRestClient{
		
		/**
		 * Returns the cached short URL when it differs from the long one; otherwise asks the
		 * service and caches a result that differs, while a null result is returned without
		 * caching.
		 */
		public String shorten(String longUrl){
			String bitly_url;
			if (shortening_cache.containsKey(longUrl) && !shortening_cache.get(longUrl).equals(longUrl)) {
				bitly_url = shortening_cache.get(longUrl);
			} else {
				bitly_url = super.shorten(longUrl);
				
				if (bitly_url != null) {
					if (longUrl.equals(bitly_url)) {
						shortening_cache.remove(longUrl);
						new BitlyRestClient().expand(longUrl);
					} else {
						shortening_cache.put(longUrl, bitly_url);
					}
				}
			}
			return bitly_url;
		}
		
		/**
		 * Reverse lookup: finds a cached long URL whose short form is shortUrl, skipping entries
		 * that map a URL to itself, before asking the service; a service result that contains
		 * shortUrl is not cached.
		 */
		public String expand(String shortUrl){
			String url = null;

			boolean found = false;
			if (shortening_cache.containsValue(shortUrl)) {
				for (Map.Entry<String, String> e : shortening_cache.entrySet()) {
					if (e.getValue().equals(shortUrl) && !e.getValue().equals(e.getKey())) {
						url = e.getKey();
						found = true;
						break;
					}
				}
			}

			if (!found) {
				url = super.expand(shortUrl);
				if (url != null && !url.contains(shortUrl)) {
					shortening_cache.put(url, shortUrl);
				}
			}
			return url;
		}
		
	}
	
	public void set_shortening_enabled(boolean value) {
		shortening_enabled = value;
		if (shortening_enabled) {
			shorten_all();
		} else {
			expand_all();
		}
	}
	
	/**
	 * True once any link in the text neither contains bit.ly nor is a cached short URL.
	 */
	protected boolean unshortened_links_available(){
		HashSet<String> urls = links(getText().toString());
		boolean result = false;
		
		for (String url : urls) {
			if (!url.contains("bit.ly") && !shortening_cache.containsValue(url)) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	

	protected void onTextChanged(CharSequence s, int start, int before, int count){
		boolean urls_present = unshortened_links_available();
		
		try {
			// Fires when exactly one space was inserted: typing a space gives before 0 and count
			// 1, with the space at start.
			if (shortening_enabled && urls_present && count - before == 1
				&& s.charAt(start + before) == ' ') {
				shorten_all();
			}
		} catch (IndexOutOfBoundsException e) {
			;
		}
		super.onTextChanged(s, start, before, count);
	}
	
	public boolean onTextContextMenuItem(int id) {
		if (id == android.R.id.paste && shortening_enabled) {
			// Delayed by 250 ms so the pasted text is in the field before the links are collected.
			postDelayed(new Runnable() {
				public void run() {
					shorten_all();
				}
			}, 250);
		}
		return super.onTextContextMenuItem(id);
	}
	
	private void shorten_all() {
		if (!bitly_wip) {
			new BitlyTask().execute();
		}
	}
	
	private void expand_all() {
		if (!bitly_wip) {
			BitlyTask b = new BitlyTask();
			b.shorten = false;
			b.execute();
		}
	}
	
	/**
	 * Publishes each old and new URL pair from the background thread so the text is rewritten on
	 * the UI thread; setting shorten to false makes it expand instead.
	 */
	private class BitlyTask extends AsyncTask<Void, String, Void> {
		boolean shorten = true;
		HashSet<String> urls;
		
		@Override
		protected void onPreExecute() {
			bitly_wip = true;
			// Links are read here, on the UI thread, so doInBackground does not touch the view.
			urls = links(getText().toString());
			super.onPreExecute();
		}

		@Override
		protected void onCancelled() {
			bitly_wip = false;
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			bitly_wip = false;
			super.onPostExecute(result);
		}
		
		@Override
		protected Void doInBackground(Void... params) {

			for (String url : urls) {
				if (shorten) {
					publishProgress(url, new BitlyRestClient().shorten(url));
				} else if (!shorten) {
					publishProgress(url, new BitlyRestClient().expand(url));
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			if (values.length == 2 && values[0] != null && values[1] != null) {
				String old_url = values[0];
				String new_url = values[1];

				// Skips results that contain the old URL, including one returned unchanged, so the
				// text is rewritten only when the link actually changes.
				if (!new_url.contains(old_url)) {
					synchronized (bitly_lock) {
						// Locked across the clear and setText below, which both fire text-change
						// callbacks.
						if (ptw != null) {
							ptw.lock();
						}
						String text = getText().toString();
						text = text.replaceAll(TextUtils.forRegex(old_url), new_url);
						getText().clear();
						setText(text);
						if (ptw != null) {
							ptw.unlock();
						}
						if (text.length() > 0) {
							setSelection(text.length());
						}
					}
					super.onProgressUpdate(values);
				}
			}
		}
	}
	 
	
	private HashSet<String> links(String s) {
		HashSet<String> links = new HashSet<String>();
		// Finds http, https and ftp URLs regardless of case; exact matches of the placeholder
		// links in Composition.PIC_LINKS are dropped, and the set merges repeated links.
		Pattern p = Pattern.compile("(http|ftp|https):\\/\\/[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#!]*[\\w\\-\\@?^=%&amp;/~\\+#!])?", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(s);
		while (m.find()) {
			String url = m.group();
			boolean valid_url = (url != null && url.trim().length() > 0);
			if(valid_url){
				for(String dummy_link : Composition.PIC_LINKS){
					if(url.equals(dummy_link)){
						valid_url = false;
						break;
					}
				}
			}
			if (valid_url) {
				links.add(url);
			}
		}
		return links;
	}
	
	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		if(watcher instanceof PictureTextWatcher){
			ptw = (PictureTextWatcher)watcher;
		}
		super.addTextChangedListener(watcher);
	}
	
	public void set_shortening_cache(Serializable cache) {
		if (cache != null) {
			// Unchecked cast, so the restored object must be a HashMap of strings; null keeps the
			// current cache.
			shortening_cache = (HashMap<String, String>) cache;
		}
	}
}
