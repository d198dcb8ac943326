// Stand-in of the Google Maps add-on (com.google.android.maps), which no registry serves.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws a plain background and no tiles, then its overlays. Points are placed as on a
 * Web-Mercator map of 256px tiles at a fixed zoom level (the world is 256 * 2^ZOOM px wide),
 * around the centre that the MapController sets. A clickable map gives each touch to its
 * overlays, the last one first; a drag that none of them takes pans the map. android:apiKey is
 * accepted and ignored.
 */
public class MapView extends View {
	static final int ZOOM = 14;
	static final int BACKGROUND = 0xFFE8E4DC;

	GeoPoint center = new GeoPoint(0, 0);
	private final List<Overlay> overlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController controller = new MapController(this);
	private float last_x, last_y;

	/**
	 * Accepts any Context, unlike the add-on's MapView, which throws when not created inside a
	 * MapActivity.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() { return controller; }
	public List<Overlay> getOverlays() { return overlays; }
	public Projection getProjection() { return projection; }

	@Override protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		boolean again = false;
		for (Overlay o : overlays.toArray(new Overlay[0])) {
			// This is the only pass, with shadow false; the add-on first draws each overlay with
			// shadow true.
			again |= o.draw(canvas, this, false, getDrawingTime());
		}
		if (again) postInvalidate();
	}

	@Override public boolean onTouchEvent(MotionEvent e) {
		if (!isClickable()) return false;
		float dx = e.getX() - last_x, dy = e.getY() - last_y;
		last_x = e.getX();
		last_y = e.getY();
		Overlay[] list = overlays.toArray(new Overlay[0]);
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i].onTouchEvent(e, this)) return true;
		}
		if (e.getAction() == MotionEvent.ACTION_MOVE) {
			center = projection.fromPixels(getWidth() / 2 - (int) dx, getHeight() / 2 - (int) dy);
			invalidate();
		}
		return true;
	}

	private static double world() {
		return 256.0 * (1 << ZOOM);
	}

	private static double x(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 / 360 + 0.5) * world();
	}

	private static double y(GeoPoint p) {
		double s = Math.sin(Math.toRadians(p.getLatitudeE6() / 1E6));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world();
	}

	private final Projection projection = new Projection() {
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) out = new Point();
			out.x = (int) Math.round(x(in) - x(center)) + getWidth() / 2;
			out.y = (int) Math.round(y(in) - y(center)) + getHeight() / 2;
			return out;
		}

		public GeoPoint fromPixels(int px, int py) {
			double x = x(center) + px - getWidth() / 2;
			double y = y(center) + py - getHeight() / 2;
			double lon = x / world() * 360 - 180;
			double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world()))));
			return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
		}
	};
}
