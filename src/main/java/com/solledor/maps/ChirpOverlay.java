/*
 * Keeps the map markers built from chirps, draws them each frame and turns taps into selection
 * callbacks. Items are made by create_chirp, which loads their avatars, and join through
 * add_chirp_overlay_item, which drops ids already in idset and regroups check-ins at one venue.
 * The list is re-sorted after each change, so later entries draw on top and win taps. draw_stuff
 * projects every item, moves off-screen check-ins to the screen border along the line from the
 * center, and records each drawn rectangle in position_cache or edge_position_cache. The tap and
 * touch handlers hit-test those rectangles from the last frame.
 */
package com.solledor.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.solledor.column.Chirp;
import com.solledor.compatibility.PointerCountDetector;
import com.solledor.foursquare2.Checkin;
import com.solledor.util.LocationHelper;
import com.solledor.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

public class ChirpOverlay extends Overlay{
	/**
	 * Edge codes returned by selectEdge and read by generalForm(int); they are distinct from the
	 * DrawUtils edge types passed to the item.
	 */
	private static final int EDGE_TOP = 0;
	private static final int EDGE_BOTTOM = 1;
	private static final int EDGE_LEFT = 2;
	private static final int EDGE_RIGHT = 3;
	/**
	 * chirp_preselected fires on every select call, with null when the selection is cleared;
	 * chirp_selected fires when the current item is selected again or an on-screen check-in is
	 * tapped.
	 */
	public interface Listener {
		public void chirp_selected(ChirpOverlayItem coi);
		public void chirp_preselected(ChirpOverlayItem coi);
	}
	/**
	 * Passed to Overlay.draw in place of the shadow argument that draw receives.
	 */
	public boolean shadows=false;
	public BetterMapView map_view;
	public Listener listener;
	public Context context;
	public ChirpOverlayItem selected_coi = null;
	/**
	 * Sorted by order_muss_sein after each add, removal and selection change; draw order and tap
	 * priority both follow list order, later entries on top.
	 */
	private ArrayList<ChirpOverlayItem> overlay_items = new ArrayList<ChirpOverlayItem>();
	/**
	 * Avatar caches keyed by URL, holding scaled copies; edge avatars get their own cache because
	 * they use their own size.
	 */
	protected HashMap<String, Bitmap> bitmap_cache = new HashMap<String, Bitmap>();
	protected HashMap<String, Bitmap> edge_bitmap_cache = new HashMap<String, Bitmap>();
	/**
	 * Chirp ids of added items, used to drop duplicates in create_chirp and
	 * add_chirp_overlay_item.
	 */
	protected ArrayList<Long> idset = new ArrayList<Long>();
	/**
	 * Only add_chirp_overlay_item synchronizes on it.
	 */
	public  Object add_lock = new Object();
	GestureDetector gesture_detector;
	/**
	 * While set, venues added later are marked gone on arrival.
	 */
	boolean venues_gone = false;
	/**
	 * Screen size and h/w ratio from the last draw_stuff, read by the edge geometry helpers and
	 * drawOverlayItemAtPoint.
	 */
	public int h;
	public int w;
	public double tangent;
	
	public ChirpOverlay(Context context,BetterMapView map_view){
		this.context = context;
		this.map_view = map_view;
		gesture_detector = new GestureDetector(tap_listener);
		
	}
	public int size(){
		return overlay_items.size();
	}
	
	private GestureDetector.SimpleOnGestureListener tap_listener = new GestureDetector.SimpleOnGestureListener(){
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Multi-finger taps are not handled here, so they fall through to the map.
			int pointer_count = PointerCountDetector.new_instance().getPointerCount(e);
			if(pointer_count <=1){
				int x = (int) e.getX();
				int y = (int) e.getY();
				ChirpOverlayItem coi = null;
				// Across both caches the hit with the highest index in overlay_items wins,
				// matching the marker drawn last.
				Iterator<Entry<Rect, ChirpOverlayItem>> rect_iterator;
				rect_iterator  = edge_position_cache.entrySet().iterator();
				while(rect_iterator.hasNext()){
					Entry<Rect, ChirpOverlayItem> entry = rect_iterator.next();
					if(entry.getKey().contains(x,y)){
						if(coi == null)
							coi = entry.getValue();
						else{
							int a_index = overlay_items.indexOf(entry.getValue());
							int coi_index = overlay_items.indexOf(coi);
							if(a_index>coi_index)
								coi = entry.getValue();
						}
					}
				}
				rect_iterator  = position_cache.entrySet().iterator();
				while(rect_iterator.hasNext()){
					Entry<Rect, ChirpOverlayItem> entry = rect_iterator.next();
					if(entry.getKey().contains(x,y)){
						if(coi == null)
							coi = entry.getValue();
						else{
							int a_index = overlay_items.indexOf(entry.getValue());
							int coi_index = overlay_items.indexOf(coi);
							if(a_index>coi_index)
								coi = entry.getValue();
						}
					}
				}
				// An on-screen check-in also reports chirp_selected at once; for other hits select
				// alone decides the callbacks. A tap on empty space passes null and clears the
				// selection.
				if(coi != null && coi.is_checkin ){
					if(edge_position_cache.containsValue(coi))
						select(coi);
					else{ 
						select(coi);
						if(listener !=null)
							listener.chirp_selected(coi);
					}
				}
				else
					select(coi);
				return true;
			}
			return false;
		}
		
	};
	/**
	 * Returns null for a chirp id already added or one with no map position. It does not add the
	 * item. If loading avatars runs out of memory, the item is still returned with whatever
	 * avatars were loaded before the failure.
	 */
	public ChirpOverlayItem create_chirp(Chirp chirp){
		ChirpOverlayItem coi;
		if(idset.contains(chirp.id)) return null;
		GeoPoint point = ChirpUtils.to_geo(chirp);
		if(point==null) return null;
		coi = new ChirpOverlayItem(point,chirp,context);
		try{
			coi.allocate_bitmap(bitmap_cache,edge_bitmap_cache);
		}
		catch(OutOfMemoryError oom){
			memory_problem_occured();
		}
		return coi;
	}
	public void add_chirp_overlay_item(ChirpOverlayItem overlay_item){
		synchronized(add_lock){
			if(idset.contains(overlay_item.chirp.id)) return;
			if(overlay_item.is_venue && venues_gone){
				overlay_item.gone();
			}
			idset.add(overlay_item.chirp.id);
			overlay_items.add(overlay_item);
			// Adding a check-in can change which check-in at its venue is shown, so the group is
			// regrouped before sorting.
			if(overlay_item.is_checkin)
				multiple_checkin_check((Checkin) overlay_item.chirp.data);
			order_muss_sein();
		}
	}
	/**
	 * Among check-ins with the same venue id only the newest stays visible, the rest are marked
	 * gone, and each records the group size. Example: times 5, 9 and 7 sort to 9, 7, 5; time 9
	 * shows and all three get multiple_checkins = 3. A check-in without a venue id is left alone.
	 */
	public void	multiple_checkin_check(Checkin new_checkin){
		if(new_checkin.venue==null || new_checkin.venue.id==null) return;
		final ArrayList<ChirpOverlayItem> checkins_at_one_venue = new ArrayList<ChirpOverlayItem>();
		for(ChirpOverlayItem item :overlay_items){
			if(item.is_checkin){
				Checkin checkin = (Checkin) item.chirp.data;
				if(checkin.venue!=null && checkin.venue.id != null && checkin.venue.id.equals(new_checkin.venue.id)) 
					checkins_at_one_venue.add(item);
			}
		}
		Collections.sort(checkins_at_one_venue,new Comparator<ChirpOverlayItem>(){
            public int compare(ChirpOverlayItem object1, ChirpOverlayItem object2) {
                // Newest first.
                return object2.chirp.time - object1.chirp.time;
            }
        });
		for(int i=0;i<checkins_at_one_venue.size();i++){
			if(i==0) checkins_at_one_venue.get(i).visible();
			else checkins_at_one_venue.get(i).gone();
			checkins_at_one_venue.get(i).multiple_checkins = checkins_at_one_venue.size();
		}
	}
	/**
	 * Ascending sort by rank: other kinds 0, venues 1, statuses 2, check-ins 3, the selected item
	 * 10, so the selected item draws and hit-tests on top. Check-ins go oldest first, leaving the
	 * newest above. Collections.sort is stable, so other ties keep their order.
	 */
	protected void order_muss_sein(){
		Comparator<ChirpOverlayItem> comparator = new Comparator<ChirpOverlayItem>(){
			private int value(ChirpOverlayItem object){
				if(object.selected) return 10;
				if(object.is_venue) return 1;
				if(object.is_status) return 2;
				if(object.is_checkin) return 3;
				return 0;
			}
            public int compare(ChirpOverlayItem object1, ChirpOverlayItem object2) {
            	 Integer val1 = value(object1);
            	 Integer val2 = value(object2);
            	 int ret_val = val1.compareTo(val2);
            	 if(ret_val ==0 && object1.is_checkin && object2.is_checkin)
            		 return object1.chirp.time - object2.chirp.time;
            	 else
            		 return ret_val;
            }
         };
		Collections.sort(overlay_items,comparator);
	}
	/**
	 * Acts only on a change of state; the flag also reaches venues added later.
	 */
	public void venues_gone(){
		if(!venues_gone){
			for(ChirpOverlayItem item:overlay_items)
				if(item.is_venue) item.gone();
			map_view.invalidate();
			venues_gone=true;
		}
	}
	/**
	 * Makes every venue visible again, including ones marked gone on arrival.
	 */
	public void venues_visible(){
		if(venues_gone){
			for(ChirpOverlayItem item:overlay_items)
				if(item.is_venue) item.visible();
			map_view.invalidate();
			venues_gone=false;
		}
	}
	public ArrayList<ChirpOverlayItem> venues(){
		ArrayList<ChirpOverlayItem> venues = new ArrayList<ChirpOverlayItem>();
		for(ChirpOverlayItem item:overlay_items){
			if(item.is_venue) venues.add(item);
		}
		return venues;		
	}
	/**
	 * Collects each item's chirp data in list order, hidden and gone items included.
	 */
	public ArrayList<Serializable> serializables(){
		ArrayList<Serializable> chirps = new ArrayList<Serializable>();
		for(ChirpOverlayItem item:overlay_items)
			chirps.add(item.chirp.data);
		return chirps;		
	}
	/**
	 * Rebuilds the list without the given items instead of removing in place, then re-sorts and
	 * redraws. Their ids leave idset, so the same chirps can be added again.
	 */
	public void remove(ArrayList<ChirpOverlayItem> remove_list){
		ArrayList<ChirpOverlayItem> commit_list = new ArrayList<ChirpOverlayItem>();
		ArrayList<ChirpOverlayItem> recycle_list = new ArrayList<ChirpOverlayItem>();
		for(ChirpOverlayItem coi:overlay_items){
			if(remove_list.contains(coi))
				recycle_list.add(coi);
			else 
				commit_list.add(coi);
		}
		overlay_items = commit_list;
		order_muss_sein();
		populate();
		for(ChirpOverlayItem coi:recycle_list){
			if(idset.contains(coi.chirp.id))
				idset.remove(idset.indexOf(coi.chirp.id));
			// The check-ins left at its venue are grouped again, so the newest of them shows.
			if(coi.is_checkin)
				multiple_checkin_check((Checkin) coi.chirp.data);
		}
	}
	/**
	 * The previous item is unselected and the list re-sorted before the new one is marked, then
	 * sorted again so the new selection moves to the end. A non-null item also pans the map to its
	 * point.
	 */
	public void select(ChirpOverlayItem coi){
		if(selected_coi != null){
			// Selecting the current item a second time confirms it through chirp_selected and
			// skips the preselect callback.
			if(selected_coi == coi){
				if(listener != null)
					listener.chirp_selected(coi);
				return;
			}
			selected_coi.unselect();
			order_muss_sein();
		}
		selected_coi = coi;
		if(coi != null){
			coi.select();

			order_muss_sein();
			map_view.getController().animateTo(coi.geo_point);
		}
		if(listener!=null)
			listener.chirp_preselected(coi);
			
	}
	public void refresh(){
		populate();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView){
		boolean handled = false;
		if( gesture_detector.onTouchEvent(e) ){
			handled= true;
		}
		else{
			int pointer_count = PointerCountDetector.new_instance().getPointerCount(e);
			if(selected_coi!=null && selected_coi.selected){
				int w = selected_coi.selected_w;
				int h = selected_coi.selected_h;
				Projection p = map_view.getProjection();
				Point coi_point = new Point();
				p.toPixels(selected_coi.geo_point, coi_point);
				Rect bounds = new  Rect(coi_point.x - w/2,coi_point.y-h,coi_point.x + w/2,coi_point.y);
				int x = (int)e.getX();
				int y = (int)e.getY();
				if(!bounds.contains(x, y) && pointer_count ==1){
					select(null);
				}
			}
			handled =super.onTouchEvent(e, mapView);
		}
		return handled;
	}

	@Override
	public void draw(Canvas canvas,MapView map_view,boolean shadow) {
		super.draw(canvas, map_view, shadows);
		draw_stuff(canvas,  map_view);
	}
	
	/**
	 * Screen rectangles of edge markers from the last frame, mapped to their item; cleared at the
	 * start of each draw.
	 */
	public HashMap<Rect,ChirpOverlayItem> edge_position_cache = new HashMap<Rect, ChirpOverlayItem>();
	
	/**
	 * Screen rectangles of on-screen markers from the last frame.
	 */
	public HashMap<Rect,ChirpOverlayItem> position_cache = new HashMap<Rect, ChirpOverlayItem>();
	/**
	 * Walks items in list order so later ones paint over earlier ones. An off-screen check-in that
	 * is not gone is hidden, so its own draw_self paints nothing, and its border point is kept for
	 * a second pass that paints the edge markers, in no set order, above all others. Items back on
	 * screen are unhidden.
	 */
	protected void draw_stuff(Canvas canvas, MapView map_view) {
		Rect position;
		position_cache.clear();
		edge_position_cache.clear();
		int x_p,y_p;
		int count = size();
		w = map_view.getMeasuredWidth();
		h = map_view.getMeasuredHeight();
		// Slope of the screen diagonals used by diag1 and diag2.
		tangent = (double)h/(double)w;
		Point center = new Point(w/2, h/2);
		Projection projection = map_view.getProjection();
		final HashMap<ChirpOverlayItem, Point> drawLater = new HashMap<ChirpOverlayItem, Point>(); 
		for (int i = 0; i < count; i++) {
			ChirpOverlayItem item = overlay_items.get(i);
			Point point = projection.toPixels(
								  item.geo_point, 
								  null);
			boolean outside = isOutside(point);
			if(outside && item.show_on_edge && !item.gone){
				item.hide();
				x_p = point.x;
				y_p = point.y;
				// The two diagonals split the plane into four wedges around the center, one per
				// edge; the wedge holding the point names the edge that the center-to-point line
				// crosses.
				double diag1 = diag1(x_p);
				double diag2 = diag2(x_p);
				int edge = selectEdge(y_p, diag1, diag2);
				// Intersects the center-to-point line with the edge line by Cramer's rule.
				// Example: w 400, h 800, center (200, 400), point (600, 100): right edge, line1
				// 300x + 400y = 220000, line2 x = 400, det -400, detX -160000, detY -100000,
				// giving (400, 250).
				double[] line1 = generalForm(center, point);
				double[] line2 = generalForm(edge);
				double det = det(line1[0], line1[1], line2[0], line2[1]);
				double detX = det(line1[2], line1[1], line2[2], line2[1]);
				double detY = det(line1[0], line1[2], line2[0], line2[2]);
				Point edge_point = new Point((int)(detX/det), (int)(detY/det));
				drawLater.put(item, edge_point);
			}
			else if(!outside && item.show_on_edge)
				item.unhide();
			// Called even for hidden or off-screen items; draw_self decides whether anything
			// appears and returns null when not.
			position = item.draw_self(canvas,point.x,point.y,w,h);
			if(position!=null) 
				position_cache.put(position, item);
		}
		Iterator<Entry<ChirpOverlayItem, Point>> edge_iterator = drawLater.entrySet().iterator();
		while(edge_iterator.hasNext()){
			Entry<ChirpOverlayItem, Point> entry = edge_iterator.next();
			drawOverlayItemAtPoint(entry.getKey(), entry.getValue(),canvas);
		}
	}
	
	
	/**
	 * The edge is read back from the point: y 0 is top, x 0 left, x w right, anything else bottom.
	 * Along the edge the marker centers on the point when there is room and is pulled back inside
	 * near the far end; on the right and bottom it shifts inward by edge_h. Example, top, w 400,
	 * edge_w 80, x 380: offset -40, then 400 - 380 - 80 = -60, spanning 320 to 400.
	 */
	public void drawOverlayItemAtPoint(final ChirpOverlayItem item, final Point p, Canvas canvas) {
		int edge_type, x, y;
		x = p.x;
		y = p.y;
		int offset_x = 0, offset_y = 0;
		if (p.y == 0){ //top screen edge
			edge_type = DrawUtils.UP;
			if (p.x - item.s.edge_w/2 > 0) 
				offset_x = -item.s.edge_w/2;
			if (p.x + item.s.edge_w/2 > w) 
				offset_x = w - p.x - item.s.edge_w;
		} else if (p.x == 0) { //left screen edge
			edge_type = DrawUtils.LEFT;
			if (p.y -item.s.edge_w > 0) 
				offset_y = -item.s.edge_w/2;
			if (p.y + item.s.edge_w > h) 
				offset_y = h - p.y - item.s.edge_w;
		} else if (p.x == w){ //right screen edge
			edge_type = DrawUtils.RIGHT;
			offset_x = -item.s.edge_h;
			if (p.y - item.s.edge_w/2 > 0) 
				offset_y = -item.s.edge_w/2;
			if (p.y + item.s.edge_w > h) 
				offset_y = h - p.y - item.s.edge_w;
		} else { //bottom screen edge
			edge_type = DrawUtils.DOWN;
			offset_y = -item.s.edge_h;
			if (p.x - item.s.edge_w/2 > 0) 
				offset_x = -item.s.edge_w/2;
			if (p.x + item.s.edge_w/2 > w) 
				offset_x = w - p.x - item.s.edge_w;
		}
		item.draw_self_at_edge(canvas, edge_type,  x + offset_x,  y+offset_y);
		// Markers on the left and right edges lie on their side: edge_h wide, edge_w high.
		boolean side = edge_type == DrawUtils.LEFT || edge_type == DrawUtils.RIGHT;
		Rect r = new Rect(x + offset_x, y + offset_y,x + (side ? item.s.edge_h : item.s.edge_w) + offset_x,y + (side ? item.s.edge_w : item.s.edge_h) + offset_y);
		edge_position_cache.put(r, item);
	}
	/**
	 * Points exactly on the border count as inside.
	 */
	private boolean isOutside(Point p) {
		return (p.x < 0 || p.x > w || p.y < 0 || p.y > h);
		
	}
	/**
	 * Diagonal from the top-left to the bottom-right corner.
	 */
	private double diag1(double x) {
		return tangent * x;
	}
	
	/**
	 * Diagonal from the bottom-left to the top-right corner.
	 */
	private double diag2(double x) {
		return -tangent * x + h;
	}
	
	/**
	 * Compares y with both diagonals at the point's x; a point exactly on a diagonal falls to
	 * EDGE_LEFT.
	 */
	private int selectEdge(double y, double d1, double d2) {
		if (y > d1 && y > d2) {
			return EDGE_BOTTOM;
		} else if (y < d1 && y > d2) {
			return EDGE_RIGHT;
		} else if (y < d1 && y < d2) {
			return EDGE_TOP;
		} else {
			return EDGE_LEFT;
		} 
	}
	/**
	 * Edge lines as {a, b, c} for a*x + b*y = c: top y = 0, bottom y = h, left x = 0, right x = w.
	 */
	private double [] generalForm(int edgeType) {
		double a[] = null;
		switch(edgeType) {
			case EDGE_TOP: {
				a = new double [] {0, 1, 0};
				break;
			}
			case EDGE_BOTTOM: {
				a = new double [] {0, 1, h};
				break;
			}
			case EDGE_LEFT: {
				a = new double [] {1, 0, 0};
				break;
			}
			case EDGE_RIGHT: {
				a = new double [] {1, 0, w};
				break;
			}
		}
		return a;
	}
	
	
	/**
	 * Determinant of the 2x2 matrix with rows (a, b) and (c, d).
	 */
	private double det(double a, double b, double c, double d) {
		return a * d - b * c;
	}
	/**
	 * Line through both points as a*x + b*y = c; (0,0) and (2,1) give -1*x + 2*y = 0, which both
	 * satisfy.
	 */
	private double [] generalForm(Point p1, Point p2) {
		double[] a = new double[3];
		a[0] = p1.y - p2.y;
		a[1] = p2.x - p1.x;
		a[2] = p1.y * a[1] + p1.x * a[0];
		return a;
		
	}
	/**
	 * Logs a warning and notifies the map view through need_memory_bitch.
	 */
	public void memory_problem_occured() {
		Log.w("ChirpOverlay.memory_problem_occured");
		map_view.need_memory_bitch();
	}
	/**
	 * Only requests a redraw; the next draw reads the current item list.
	 */
	public void populate() {
		map_view.invalidate();
	} 
	
	
	/**
	 * Orders items farthest first from a fixed center. Degrees come from the E6 fields, so
	 * 52500000 becomes 52.5. The distance cache is never cleared, so a comparator keeps the first
	 * distance it computed for each chirp id.
	 */
	public class DistanceComparator implements Comparator<ChirpOverlayItem> {
		double center_lat,center_lon;
		public HashMap<Long,Double> distance_cache = new HashMap<Long,Double>();
		public DistanceComparator(GeoPoint center_geo){
			center_lat = center_geo.getLatitudeE6() / 1E6; center_lon = center_geo.getLongitudeE6() / 1E6;
		}
		public int compare(ChirpOverlayItem object1, ChirpOverlayItem object2) {
            // Farther items sort first.
            return Double.compare(distance(object2.chirp), distance(object1.chirp));
        }
		
		public double distance(Chirp chirp) {
			double distance_value;
			if(distance_cache.containsKey(chirp.id))
				distance_value = distance_cache.get(chirp.id);
			else{
				GeoPoint geo = ChirpUtils.to_geo(chirp);
				double geo_lat = geo.getLatitudeE6() / 1E6; double geo_lon = geo.getLongitudeE6() / 1E6;
				distance_value = LocationHelper.distance(center_lat, center_lon, geo_lat, geo_lon);
				distance_cache.put(chirp.id, distance_value);
			}
			return distance_value;
		}
	}
	
}
