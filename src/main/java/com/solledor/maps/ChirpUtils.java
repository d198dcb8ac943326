/*
 * Converts chirp payloads to map GeoPoints and picks a venue's main category; each conversion
 * returns null instead of throwing when coordinates are absent or unparsable.
 */
package com.solledor.maps;

import com.google.android.maps.GeoPoint;
import com.solledor.column.Chirp;
import com.solledor.foursquare2.Category;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.Venue;
import com.solledor.twitter.Status;

import org.json.JSONArray;
import org.json.JSONException;

public class ChirpUtils {
  
  public static GeoPoint to_geo(final Chirp chirp) {
    // Dispatches on the payload's runtime type; any other type yields null.
    return (chirp.data instanceof Status ? to_geo((Status)chirp.data) : (chirp.data instanceof Checkin ? to_geo( (Checkin)chirp.data) : ( chirp.data instanceof Venue ? to_geo((Venue)chirp.data) : null)));
  }
  
  public static GeoPoint to_geo(final Status t) {
    GeoPoint geo = null;
    if ((t.geo != null) && (t.geo.coordinates != null)) {
      try {
        // The coordinates string is parsed as a JSON array of latitude then longitude; a parse or
        // index failure leaves geo null.
        JSONArray coordinates = new JSONArray(t.geo.coordinates);
        double lat = coordinates.getDouble(0);
        geo = new GeoPoint((int) (lat*1E6), (int) (coordinates.getDouble(1)*1E6) );
      } catch (JSONException e) {}
    }
    return geo;    
  }
  
  public static GeoPoint to_geo(final Checkin ci) {
    return to_geo(ci.venue);
  }

  public static GeoPoint to_geo(final Venue venue) {
    GeoPoint geo = null;
    if ((venue != null) && (venue.location != null)) {
      // Degrees to E6 integers, truncated toward zero: 12.5 becomes 12500000.
      int lat = (int) ( venue.location.lat * 1E6 );
      int lon = (int) ( venue.location.lng * 1E6 );
      geo = new GeoPoint(lat, lon);
    }  
    return geo;
  }
  
  
  public static Category primary_category(Venue venue) {
    
    if ((venue.categories == null) || (venue.categories.size() == 0)) {
      return null;
    }
    
    // Falls back to the first category when none is flagged primary; when several are flagged, the
    // earliest one wins.
    Category c = venue.categories.get(0);

    for (Category _c : venue.categories) {
      if (_c.primary) {
        c = _c;
        break;
      }
    }
    
    return c;
  }
  
  
}
