/*
 * One map marker for a chirp, whose data type (status, check-in or venue) fixes its theme, whether
 * it may appear at the screen edge and which Specification sizes it. The overlay loads its avatars
 * once, then calls draw_self each frame and draw_self_at_edge for off-screen check-ins; the
 * returned rectangles serve for hit testing. Two flags stop drawing: hidden, toggled by the
 * overlay per frame, and gone, set for grouped check-ins and hidden venues.
 */
package com.solledor.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;

import com.google.android.maps.GeoPoint;
import com.solledor.app.App;
import com.solledor.column.Chirp;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.Venue;
import com.solledor.twitter.Status;
import com.solledor.util.ImageCache;

import java.util.HashMap;

public class ChirpOverlayItem{
	public Context context;
	public GeoPoint geo_point;
	public Chirp chirp;
	StaticLayout sl;
	/**
	 * Pixel sizes of a marker kind; dx and dy move the draw origin from the geo point to the
	 * marker's top-left corner.
	 */
	static public class Specification{
		public int w,h,dx,dy,edge_w,edge_h,avatar_size,edge_avatar_size;
	};
	static final Specification fsq_checkin;
	static final Specification tweet_venue;
	static{
		// Anchored at bottom center, so the pin tip sits on the point.
		fsq_checkin  = new Specification();
		fsq_checkin.w = App.dp(81); fsq_checkin.h = App.dp(101);  fsq_checkin.edge_w = App.dp(81); fsq_checkin.edge_h = App.dp(101);
		fsq_checkin.dx = -fsq_checkin.w/2;  fsq_checkin.dy = -fsq_checkin.h;
		fsq_checkin.avatar_size = App.dp(68);  fsq_checkin.edge_avatar_size = App.dp(68);
	}
	static{
		// Centered on the point. Edge sizes stay zero because these kinds never show on the edge.
		tweet_venue = new Specification();
		tweet_venue.w = App.dp(45);  tweet_venue.h = App.dp(40);
		tweet_venue.dx = -tweet_venue.w/2;  tweet_venue.dy = -tweet_venue.h/2;
		tweet_venue.avatar_size = App.dp(32);  
	}
	Specification s;
	public boolean show_on_edge = false;
	public int theme = DrawUtils.THEME_4SQ;
	public boolean is_status = false;
	public boolean is_checkin = false;
	public boolean is_venue = false;
	public boolean selected = false;
	/**
	 * Set by the overlay while the item is off screen and drawn at the edge instead.
	 */
	boolean hidden;
	public int multiple_checkins = 0;
	public Bitmap avatar;
	public Bitmap edge_avatar;
	public boolean gone = false;
    public ChirpOverlayItem(final GeoPoint point,Chirp chirp,Context context){
    	this.chirp = chirp;
    	this.geo_point = point;
    	this.context = context;
		if(chirp.data instanceof Status){
			theme = DrawUtils.THEME_GRAY;
			show_on_edge = false;
			is_status = true;
		}
		else if (chirp.data instanceof Checkin){
			theme = DrawUtils.THEME_4SQ; 
			show_on_edge = true;
			is_checkin = true;
		} 
		else if(chirp.data instanceof Venue){
			theme = DrawUtils.THEME_4SQ; 
			show_on_edge = false;
			is_venue = true;
		}
    	set_dimensions();
        
    }

	void set_dimensions() {
		// Data of any other type gets the check-in sizes.
		if(is_venue || is_status)
			s = tweet_venue;
		else
			s = fsq_checkin;
	}
    /**
     * A cache miss downloads synchronously, blocking the caller; the edge avatar loads only for
     * items that can show on the edge.
     */
    public void allocate_bitmap(HashMap<String, Bitmap> bitmap_cache, HashMap<String, Bitmap> edge_bitmap_cache){
    	avatar = get_bitmap(chirp.avatar_url(),bitmap_cache,false);
    	if(show_on_edge) edge_avatar = get_bitmap(chirp.avatar_url(),edge_bitmap_cache,true);
    }
    public void hide(){
    	hidden = true;
    }
    public void unhide(){
    	hidden = false;
    }
    public void draw_self_at_edge(Canvas canvas,int type,float x,float y){
    	if(!show_on_edge) return;
    	canvas.translate(x, y);
		DrawUtils.drawEdgePinpointer(canvas, edge_avatar, type, theme, s);
		canvas.translate(-x, -y);
    }
    public Rect draw_self(Canvas canvas,int x,int y,int w,int h){
		if(selected && !is_checkin)
			return draw_self_selected(canvas, x, y, w, h);
		else
			return draw_self_normal( canvas, x, y, w, h);
    }
    /**
     * The test rectangle is the screen widened by the marker size, so a marker partly on screen
     * still draws; edge-capable items skip that test. Example: dx -40 on a 400-wide screen allows
     * x from -40 to 440. Returns the drawn rectangle, or null when nothing was drawn.
     */
    public Rect draw_self_normal(Canvas canvas,int x,int y,int w,int h){
		Rect r = new Rect(s.dx,s.dy,w-s.dx,h-s.dy);
		Rect ret_r = null;
		if(!hidden && !gone && (r.contains(x, y) || show_on_edge)){
			x += s.dx;
			y += s.dy;
			canvas.translate(x, y);
			if(is_checkin) DrawUtils.drawDownPinpointer(canvas, avatar, theme, s,multiple_checkins);
			else DrawUtils.drawSquare(canvas, avatar, theme, s);
			canvas.translate(-x, -y);
			ret_r = new Rect(x,y,s.w+x,s.h+y);
		}
		return ret_r;
    }
    public int selected_w,selected_h;
    /**
     * The text layout is built once and kept until unselect. A venue name wider than the view
     * minus 72dp is cut to that width and its last 50dp fade out through a gradient set on the
     * shared venue paint; a name that fits clears that shader. The bubble size is kept in
     * selected_w and selected_h for the overlay's touch test.
     */
    public Rect draw_self_selected(Canvas canvas,int x,int y,int w,int h){
    	if(sl==null){
    		if(is_venue){
    			int measured_width = (int) Math.ceil(DrawUtils.fsq_venue_paint.measureText(chirp.text));
    			Shader text_shader = null;
    			if(measured_width>w-App.dp(72)){
    				measured_width = w-App.dp(72);
    				text_shader =  new LinearGradient(measured_width-App.dp(50), 0, measured_width, 0, new int[] {-1, 0x00ffffff},new float[] { 0, 1}, Shader.TileMode.CLAMP);
    			}
    			int break_index = DrawUtils.fsq_venue_paint.breakText(chirp.text, true,measured_width, null);
    			DrawUtils.fsq_venue_paint.setShader(text_shader);
    			sl = new StaticLayout(chirp.text.substring(0,break_index), DrawUtils.fsq_venue_paint, measured_width, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
    		}
    		else
    			sl = chirp.layout(DrawUtils.text_paint,w - App.dp(8));
    	}
    	if(!is_checkin)
    		draw_self_normal(canvas,x,y,w,h);
		
    	canvas.translate(x,y);
		Rect r = DrawUtils.drawBubble(context, canvas, this);
		selected_w = r.right;
		selected_h = r.bottom;
		canvas.translate(-x,-y);
		// Bubble rectangle centered over the point and ending at it.
		return new Rect(x - r.right/2,y - r.bottom,r.right/2 + x,y);
    }
    
    public void select(){
    	selected = true;
    }
    public void unselect(){
    	selected = false;
    	sl = null;
    }
    /**
     * Returns a copy scaled to this item's avatar or edge size and stores it under the URL. A
     * cached bitmap is scaled again, since items of different sizes share one cache. Returns null
     * when the download yields nothing.
     */
    protected Bitmap get_bitmap(final String url,final HashMap<String, Bitmap> bitmap_cache,boolean edge){
    	Bitmap bitmap;
		if(bitmap_cache.containsKey(url))
			bitmap = bitmap_cache.get(url);
		else
			bitmap = ImageCache.download_synchronously(url, false);
		if(bitmap != null){
	    	Bitmap scaled = null;
	    	if(edge)
	    		scaled = Bitmap.createScaledBitmap(bitmap, s.edge_avatar_size, s.edge_avatar_size, true);
	    	else
	    		scaled = Bitmap.createScaledBitmap(bitmap, s.avatar_size, s.avatar_size, true);
	 		if(scaled != null){
	    		bitmap_cache.put(url, scaled);
	    		return scaled;
	    	}
		}
		return null;
    }
	/**
	 * Unlike hidden, lasts across frames until visible is called.
	 */
	public void gone() {
		gone = true;
	}
	public void visible() {
		gone = false;
	}
}
