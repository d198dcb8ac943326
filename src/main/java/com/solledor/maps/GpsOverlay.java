/*
 * Draws the device's position as a pin bitmap rotated by the compass heading. A LocationHelper
 * subclass passes only fixes under FIX_ACCURACY metres to onLocationChanged, which stores the
 * location on the map view and the GeoPoint that draw reads. The first such fix also runs the
 * runOnFirstFix callback once. enableMyLocation and disableMyLocation start and stop both location
 * updates and the orientation listener that sets compass_angle.
 */
package com.solledor.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.dorrozo.android.app.R;
import com.solledor.util.LocationHelper;

public class GpsOverlay extends Overlay {
  protected BetterMapView map_view;
  protected LocationHelper location_helper;
  GeoPoint geo_location;
  
  /**
   * Metres; fixes that report no accuracy, or 1000 or more, are ignored.
   */
  public static int FIX_ACCURACY = 1000;

  protected Runnable runnable;
  protected Bitmap current_pin = null;
  private boolean first_fix = false;


  // Sensor orientation
  SensorManager sensor_manager;
  /**
   * Azimuth in degrees from the orientation sensor, written by the sensor callback and read by
   * draw.
   */
  public float compass_angle = 0;

  private final SensorEventListener compass_listener = new SensorEventListener() {
    public void onSensorChanged(SensorEvent se) {
      compass_angle = se.values[0];
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
  };
  
  public GpsOverlay(Context context, BetterMapView map) {
    this.map_view = map;
    current_pin = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_pin_spinner);
    
    location_helper = new LocationHelper(context) {
      @Override
      protected void locationFetched(Location location) {
        // The first accepted fix runs the callback before the location is stored, and first_fix
        // keeps that to a single run.
        if (location.hasAccuracy() && (location.getAccuracy() < FIX_ACCURACY)) {
          if (!first_fix && (runnable != null)) {
            first_fix = true;
            runnable.run();
          }
          GpsOverlay.this.onLocationChanged(location);
        }   
      }
    };
    location_helper.setRefreshParams(500, 15000);

    sensor_manager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
  }
  
  /**
   * Must be set before the first accepted fix, because that is the only time the callback runs.
   */
  public void runOnFirstFix(Runnable runnable) {
    this.runnable = runnable;    
  }
  
  @SuppressWarnings("deprecation")
  public synchronized void onLocationChanged(Location l) {
    map_view.current_location = l;
    geo_location = LocationHelper.locationToGeoPoint(l);
  }
  
  public void disableMyLocation() {
    location_helper.stopListening();
    sensor_manager.unregisterListener(compass_listener);
  }

  @SuppressWarnings("deprecation")
  public void enableMyLocation() {
    location_helper.startListening();
    sensor_manager.registerListener(compass_listener, sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
        SensorManager.SENSOR_DELAY_UI);
  }
  
  /**
   * Reads LocationHelper's current location directly, so it may differ from geo_location, which
   * holds only accepted fixes.
   */
  public GeoPoint getMyLocation() {
    return LocationHelper.locationToGeoPoint(location_helper.getCurrentLocation());
  }
  
  static final Paint p_aaf = new Paint(Paint.ANTI_ALIAS_FLAG);
  @Override
  public boolean draw (Canvas canvas, MapView mapView, boolean shadow, long when) {
    if ((current_pin != null) && (geo_location != null)) {
      Projection proj = mapView.getProjection();             
      Point pt = new Point();
      proj.toPixels(geo_location, pt);
      Rect r = new Rect(0, 0, map_view.getWidth(), map_view.getHeight());
      // Nothing is drawn when the position projects outside the view.
      if (r.contains(pt.x, pt.y)) {
        
        // Steps in order: move the pin's centre to the origin, rotate about it by the compass
        // angle, then move to the screen point, so the pin turns in place.
        Matrix matrix = new Matrix();
        matrix.postTranslate(-current_pin.getWidth()/2, -current_pin.getHeight()/2);
        matrix.postRotate(compass_angle);
        matrix.postTranslate(pt.x, pt.y);
        
        canvas.drawBitmap(current_pin, matrix, p_aaf);
      }
    }  
    // Returning true asks the map to draw again right away, keeping the rotation in step with the
    // compass.
    return true;
  }
}
