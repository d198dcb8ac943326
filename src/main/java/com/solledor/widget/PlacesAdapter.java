/*
 * Feeds a list of places, mostly venues, that can be narrowed by a case-insensitive substring
 * filter. Places are kept in original, where a duplicate id is ignored, and filtered is rebuilt
 * from original on every change because notifyDataSetChanged is routed through setFilter. Each row
 * is a PlacesLayout showing an icon and the name, with the matched part in bold. Icons are
 * downloaded through ImageCache into a map and pushed into visible rows as they arrive. Clicks go
 * to the Listener.
 */
package com.solledor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.app.App;
import com.solledor.foursquare2.Category;
import com.solledor.foursquare2.Venue;
import com.solledor.maps.ChirpUtils;
import com.solledor.util.ImageCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class PlacesAdapter extends BaseAdapter{
	
	public interface Listener{
		void instantClick(Place p);
		void normalClick(Place p);
	}

	Listener listener;
	/**
	 * Taken from getView's parent so that finished downloads can update rows already on screen.
	 */
	ListView listview;
	
	public static class Place implements Serializable{
		private static final long serialVersionUID = -6625905840694940092L;
		/**
		 * filterable is lowercased once here, so matching compares it against the lowercased
		 * filter.
		 */
		public Place(String f, long id, Serializable d, String image_url){filterable = f.toLowerCase(); this.id = id; this.data = d; this.image_url = image_url;}
		long id;
		String filterable;
		public Serializable data;
		String image_url;
		
		/**
		 * Returns an empty string for any data that is not a Venue.
		 */
		public String name(){
			if(data instanceof Venue) return ((Venue)data).name;
			return "";
		}
		public float lat(){
			if(data instanceof Venue){
				if(((Venue)data).location != null) return ((Venue)data).location.lat;
				return 666; // TODO: hack
			}else return 666; // TODO: hack
		}
		public float lon(){
			if(data instanceof Venue){
				if(((Venue)data).location != null) return ((Venue)data).location.lng;
				return 666; // TODO: hack
			}else return 666; // TODO: hack
		}
	}
	
	public class PlacesLayout extends LinearLayout implements View.OnClickListener{
		Place place;
		ImageView iv;
		TextView text;
		Button button;
		public PlacesLayout(){
			super(context);
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.CENTER_VERTICAL);
			this.setBackgroundColor(0xFF2A2A2A);
			iv = new ImageView(context);
			text = new TextView(context);
			text.setTextSize(18);
			text.setTextColor(0xFFFFFFFF);
			text.setGravity(Gravity.CENTER_VERTICAL);
			text.setHeight(App.dp(90));
			text.setPadding(App.dp(14), 0, App.dp(25), 0);
			text.setMaxLines(2);
			button = new Button(context);
			addView(iv, new LayoutParams(48, 48));
			((LayoutParams)iv.getLayoutParams()).leftMargin = App.dp(15);
			((LayoutParams)iv.getLayoutParams()).rightMargin = App.dp(20);
			addView(text);
			((LayoutParams)text.getLayoutParams()).weight = 1;
			addView(button);
			button.setOnClickListener(this);
			button.setVisibility(GONE);
			// A click on the row itself reaches onClick with v other than button, so it always
			// goes to normalClick.
			setOnClickListener(this);
		}
		public void setPlace(Place p){
			place = p;
			if(place.data instanceof Venue){
				Venue v = (Venue) place.data;
				// Example: name "Blue Cafe", filter "cafe": start=5, end=9, so out is "Blue " +
				// "<b>Cafe</b>", and nothing follows because end equals the length; each piece is
				// HTML-encoded so markup characters in names show as text.
				if(filter != null && filter.length() > 0 && place.filterable.contains(filter)){
					// setText highlight
					String t = v.name;
					int start = t.toLowerCase().indexOf(filter);
					int end = start+filter.length();
					String out = "";
					if(start > 0) out += TextUtils.htmlEncode(t.substring(0, start));
					out += "<b>" + TextUtils.htmlEncode(t.substring(start, end)) + "</b>";
					if(end < t.length()) out += TextUtils.htmlEncode(t.substring(end, t.length()));
					text.setText(Html.fromHtml(out));
				}else{
					text.setText(v.name);
				}
				button.setBackgroundResource(R.drawable.icon_row_checkin);
				// Before the download finishes, the map returns null, which also clears the icon
				// left over in a recycled row.
				iv.setImageBitmap(image_cache.get(place.image_url));
			}
		}
		public void onClick(View v) {
			if(listener != null){
				// When instant check-in is off, a button tap falls back to normalClick.
				if(v == button && can_instant_checkin) listener.instantClick(place);
				else listener.normalClick(place);
			}
		}
	}

	Context context;
	/**
	 * original holds every added place in insertion order, filtered holds the visible subset, and
	 * image_cache maps an icon URL to its bitmap.
	 */
	ArrayList<Place> original = new ArrayList<Place>();
	ArrayList<Place> filtered = new ArrayList<Place>();
	HashMap<String, Bitmap> image_cache = new HashMap<String, Bitmap>();
	String filter;
	
	public boolean can_instant_checkin = true;
	
	public PlacesAdapter(Context context) {this.context = context;}
	
	public int getCount(){return filtered.size();}
	public Object getItem(int position){return filtered.get(position);}
	/**
	 * Ids are positions in the filtered list, so they shift whenever the filter changes.
	 */
	public long getItemId(int position){return position;}

	public View getView(final int position, View convertView, ViewGroup parent){
		// Recycled views are assumed to be rows this adapter created.
		PlacesLayout l = (PlacesLayout) convertView;
		listview = (ListView) parent;
		if(l == null) l = new PlacesLayout();
        l.setPlace(filtered.get(position));
		return l;
	}
	
	public void addPlace(final Place p){
		// A linear scan drops any place whose id is already present, even if its other fields
		// differ.
		for(Place r : original) if(r.id == p.id) return;
		original.add(p);
		notifyDataSetChanged();
		// The callback stores the bitmap and updates any visible row with the same URL; rows
		// created later pick it up from the map in setPlace.
		if(p.image_url != null) ImageCache.get_image(p.image_url, new ImageCache.Listener() {
			protected void onDownloadComplete(Bitmap avatar) {
				image_cache.put(p.image_url, avatar);
				if(listview != null) for(int i=0;i<listview.getChildCount();i++){
					View v = listview.getChildAt(i);
					if(v instanceof PlacesLayout){
						PlacesLayout l = (PlacesLayout) v;
						if(l.place.image_url != null && l.place.image_url.equals(p.image_url)){
							l.iv.setImageBitmap(avatar);
						}
					}
				}
			}
		});
	}
	
	public void addVenue(Venue v){
		String image_url = null;
		Category c = ChirpUtils.primary_category(v);
		if(c != null) image_url = c.icon;
		// The id is the hash of the venue's id string, and the icon of its primary category, if
		// any, serves as the image.
		addPlace(new Place(v.name, v.id.hashCode(), v, image_url));
	}
	
	public void setFilter(String f){
		// update filter
		filter = f;
		// A null filter stays null, which matchesFilter treats as no filter.
		if(filter != null) filter = filter.toLowerCase();
		// apply filter
		filtered.clear();
		for(Place p : original) if(matchesFilter(p)) filtered.add(p);
		// Calls the superclass directly because this class's notifyDataSetChanged calls setFilter,
		// which would recurse.
		super.notifyDataSetChanged();
	}
	
	public void setListener(Listener l){listener = l;}
	
	public boolean matchesFilter(Place p){
		// A blank or whitespace-only filter shows everything, but a non-blank filter is matched
		// untrimmed: "cafe " does not match "blue cafe".
		return filter == null || filter.trim().length() == 0 || p.filterable.contains(filter);
	}

	/**
	 * Every change notification first rebuilds filtered from original.
	 */
	public void notifyDataSetChanged(){setFilter(filter);}

}
