/*
 * Places a batch of chirps on a map overlay in the background. doInBackground splits the list by
 * payload type (checkins, Twitter statuses, venues) and keeps only items that resolve to a
 * GeoPoint. It then optionally filters each group, sorts each group nearest-first from start_geo,
 * and publishes one overlay item per chirp. onProgressUpdate runs on the UI thread and adds each
 * item to the shared ChirpOverlay. It attaches the overlay to the map the first time it holds
 * items.
 */
package com.solledor.maps;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.solledor.column.Chirp;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.Venue;
import com.solledor.twitter.Status;
import com.solledor.util.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;

public class ChirpOverlayTask extends AsyncTask<ArrayList<Chirp>, ChirpOverlayItem, Void> {

  /**
   * Three hours in milliseconds: 3 * 60 * 60 * 1000 = 10,800,000.
   */
  public static final long CHECKIN_TIME_FRAME = 3 * 60 * 60 * 1000; // 180 mins
  public static final double REASONABLE_WALKING_DISTANCE = 5.0; // km
  public static final double AVG_WALKING_SPEED = 5.0; // km/h
  
  /**
   * Fixed when the task is constructed, not when it runs; filter_checkins drops checkins created
   * before this instant.
   */
  Date acceptable_time = new Date(System.currentTimeMillis() - CHECKIN_TIME_FRAME);
  /**
   * Type switches read by doInBackground, so set them before execute; a chirp whose type is
   * switched off is skipped entirely.
   */
  public boolean handle_fsq_checkins = true;
  public boolean handle_fsq_venues = true;
  public boolean handle_twitter_statuses = true;
  public boolean enable_filtering = true;
  
  BetterMapView map_view;
  ChirpOverlay chirp_overlay;
  /**
   * Reference point for the distance filter and the sort; when null, checkins are filtered only by
   * time and no group is sorted.
   */
  public GeoPoint start_geo;
  
  public ChirpOverlayTask(BetterMapView map, ChirpOverlay overlay, final GeoPoint initial_geo) {
    map_view = map;
    chirp_overlay = overlay;
    start_geo = initial_geo;
  }
  
  @Override
  protected Void doInBackground(ArrayList<Chirp>... params) {
    
    final ArrayList<Chirp> chirps = params[0];
    // If the list is modified during the scan, the exception ends the scan, and the chirps
    // collected so far are still filtered and published.
    try {
      for (Chirp ci : chirps) {
        // Each chirp lands in at most one list; those without coordinates are dropped here, which
        // DistanceComparator relies on since it dereferences the GeoPoint.
        if ((handle_fsq_checkins) && (ci.data instanceof Checkin)) {
          if (ChirpUtils.to_geo(ci) != null)
            checkin_chirps.add(ci);
        } else if ((handle_twitter_statuses) && (ci.data instanceof com.solledor.twitter.Status)) {
          if (ChirpUtils.to_geo(ci) != null)
            status_chirps.add(ci);
        } else if ((handle_fsq_venues) && (ci.data instanceof Venue)) {
          if (ChirpUtils.to_geo(ci) != null)
            venue_chirps.add(ci);
        }
      }
    } catch (ConcurrentModificationException ce) {
         
    }

    if (enable_filtering) {
      filter_checkins();
      filter_statuses();
      filter_venues();
    }
    
    // Groups are published in this order, checkins first, each sorted on its own.
    pipe_to_map(checkin_chirps);
    pipe_to_map(status_chirps);
    pipe_to_map(venue_chirps);
    
    return null;
  }
  
  @Override
  protected void onProgressUpdate(ChirpOverlayItem... values) {
    // A null item from create_chirp is ignored.
    ChirpOverlayItem coi = values[0];
    if (coi != null) {
      chirp_overlay.add_chirp_overlay_item(coi);
      
      chirp_overlay.refresh();
      // The overlay is attached once, and only after it holds at least one item, so an empty
      // overlay is never added to the map.
      if (!map_view.getOverlays().contains(chirp_overlay) && (chirp_overlay.size() > 0)) {
        map_view.getOverlays().add(chirp_overlay);
      }
      map_view.invalidate();
    }
    super.onProgressUpdate(values);
  }
  
  ArrayList<Chirp> venue_chirps = new ArrayList<Chirp>();
  ArrayList<Chirp> checkin_chirps = new ArrayList<Chirp>();
  ArrayList<Chirp> status_chirps = new ArrayList<Chirp>();
  
  /**
   * Runs on the background thread; publishProgress hands each item to onProgressUpdate on the UI
   * thread, one call per chirp.
   */
  public void pipe_to_map(ArrayList<Chirp> chirps) {
    sort_by_distance(chirps);
    for (Chirp ci : chirps) {
      ChirpOverlayItem coi = chirp_overlay.create_chirp(ci);
      publishProgress(coi);
    }
  }
  
  public void filter_checkins() {
    
    // First pass keeps only the first checkin seen per user id, in input order; if that checkin is
    // later rejected by time or distance, the user's later checkins are already gone.
    ArrayList<Chirp> no_duplicates = new ArrayList<Chirp>();
    ArrayList<String> idset = new ArrayList<String>();
    for (Chirp ci : checkin_chirps) {
      Checkin checkin = ci.checkin();
      if (!idset.contains(checkin.user.id)) {
        no_duplicates.add(ci);
        idset.add(checkin.user.id);
      }
    }
    
    // Second pass removes checkins older than acceptable_time and, when start_geo is set, those
    // whose venue is more than 5 km away; a one-hour-old checkin 3 km away stays, one 6 km away is
    // removed.
    ListIterator<Chirp> i = no_duplicates.listIterator();
    while (i.hasNext()) {
      Checkin checkin = (Checkin) i.next().data;
      boolean interesting = checkin.createdAt.after(acceptable_time);      
      if (interesting && (start_geo != null)) {
        // E6 integers to degrees: 52500000 / 1E6 = 52.5.
        double center_lat = ((double)start_geo.getLatitudeE6())/1E6;
        double center_lon = ((double)start_geo.getLongitudeE6())/1E6;
        double d = LocationHelper.distance(center_lat, center_lon, checkin.venue.location.lat, checkin.venue.location.lng);
        interesting = (interesting) && (d <= REASONABLE_WALKING_DISTANCE);
      }      
      if (!interesting) {
        i.remove();
      }
    }
    // Refills the existing list instead of replacing it, so the reference pipe_to_map later reads
    // is the same object.
    checkin_chirps.clear();
    checkin_chirps.addAll(no_duplicates);
  }
  
  public void filter_statuses() {
    // Statuses with a null source are kept; only those whose source text mentions foursquare are
    // removed.
    ListIterator<Chirp> i = status_chirps.listIterator();
    while (i.hasNext()) {
      Chirp ci = i.next();
      if ((((com.solledor.twitter.Status)ci.data).source != null) && (((com.solledor.twitter.Status)ci.data).source.contains("foursquare"))) {
        i.remove();
      }
    }
  }
  
  public void filter_venues() {
  }
  
  public void sort_by_distance(ArrayList<Chirp> chirps) {
    // Skipped when start_geo is null because DistanceComparator reads it in its field
    // initializers.
    if (start_geo != null) {
      Collections.sort(chirps, new DistanceComparator());
    }
  }

  /**
   * Orders chirps by LocationHelper.distance from start_geo; each sort call builds a new
   * comparator and so starts with an empty cache.
   */
  public class DistanceComparator implements Comparator<Chirp> {
    
    /**
     * Keyed by chirp.id so each distance is computed once per sort rather than on every
     * comparison; chirps sharing an id share one cached distance.
     */
    public HashMap<Long, Double> distance_cache = new HashMap<Long, Double>();
    double center_lat = ((double)start_geo.getLatitudeE6())/1E6;
    double center_lon = ((double)start_geo.getLongitudeE6())/1E6;
    
    @Override
    public int compare(Chirp object1, Chirp object2) {
      // Sorts nearest first.
      return Double.compare(distance(object1), distance(object2));
    }
    
    public double distance(Chirp chirp) {

      double d;
      if (distance_cache.containsKey(chirp.id)) {
        d = distance_cache.get(chirp.id);
      } else {
        // Non-null here because only chirps with coordinates enter the lists.
        GeoPoint geo = ChirpUtils.to_geo(chirp);      
        double geo_lat = ((double)geo.getLatitudeE6())/1E6;
        double geo_lon = ((double)geo.getLongitudeE6())/1E6;
        d = LocationHelper.distance(center_lat, center_lon, geo_lat, geo_lon);
        distance_cache.put(chirp.id, d);
      }
      return d;
    }
    
  }
  
}
