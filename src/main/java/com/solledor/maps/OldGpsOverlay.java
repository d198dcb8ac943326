/*
 * Extends the library MyLocationOverlay with its own LocationHelper, whose fixes are wrapped as
 * BetterLocation and passed to onLocationChanged. Its fixes must report accuracy above 0.0001 and
 * below LOCATION_ACCURACY metres. The first accepted fix runs the stored callback once.
 * enableMyLocation and disableMyLocation start and stop the helper alongside the superclass's own
 * updates.
 */
package com.solledor.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.solledor.util.LocationHelper;

public class OldGpsOverlay extends MyLocationOverlay {
  protected LocationHelper location_helper;
  public static int LOCATION_ACCURACY = 1000;
  
  public OldGpsOverlay(Context c, MapView m) {
    this(c, m, null);
  }

  protected Runnable runnable;
  public OldGpsOverlay(Context context, MapView mapView, Runnable run_on_first_fix) {
    super(context, mapView);
    runnable = run_on_first_fix;
    location_helper = new LocationHelper(context) {
      @Override
      protected void locationFetched(Location location) {
        if ((location.getAccuracy() > 0.0001) && (location.getAccuracy() < LOCATION_ACCURACY)) {
          if (!first_fix && (runnable != null)) {
            first_fix = true;
            runnable.run();
          }
          // Wrapping marks the fix as coming from this helper, which onLocationChanged checks for.
          OldGpsOverlay.this.onLocationChanged(new BetterLocation(location));
        }   
      }
    };
    location_helper.VERBOSE = true;
    location_helper.setRefreshParams(500, 15000);
  }

  @Override
  public synchronized void disableMyLocation() {
    location_helper.stopListening();
    super.disableMyLocation();
  }

  @Override
  public synchronized boolean enableMyLocation() {
    location_helper.startListening();
    return super.enableMyLocation();
  }
  
  /**
   * Set by the first BetterLocation received and never cleared; until then every location,
   * including the superclass's own, is ignored, and afterwards any location with accuracy under
   * the limit passes through.
   */
  boolean had_better_location_instance = false;
  private boolean first_fix = false;
  @Override
  public synchronized void onLocationChanged(Location location) {
    if (location != null) {
      had_better_location_instance = had_better_location_instance || (location instanceof BetterLocation);
      if (had_better_location_instance && location.hasAccuracy() && (location.getAccuracy() < LOCATION_ACCURACY)) {
        // The callback runs here or in locationFetched, whichever accepts a fix first; the shared
        // first_fix flag keeps it to one run.
        if ((runnable != null) && !first_fix) {
          first_fix = true;
          runnable.run();
        }
        super.onLocationChanged(location);
      } 
    }
  }

  @Override
  protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
    // A ClassCastException from the superclass drawing is caught, so that frame goes without the
    // location marker.
    try {
      super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
    } catch (ClassCastException e) {
    }
  }
  
  class BetterLocation extends Location {
    BetterLocation(Location location) {
      super(location);
    }
  }
  
  /**
   * Does not call the superclass: the callback is only stored for this class's first-fix logic,
   * and true is always returned.
   */
  public synchronized boolean runOnFirstFix(Runnable runnable) {
    this.runnable = runnable;
    return true;
  }
  
}
