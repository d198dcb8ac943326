/*
 * Shows one venue's screen: its name and icon, the people checked in there, its tips and its
 * mayor, with a compass pin and distance to it, and actions to check in, post a tip, compose or
 * open a map. onCreate reads the venue from the launching intent, then a background
 * VenueDetailTask fetches the full venue through FoursquareRestClientV2, which keeps the result in
 * the saved-state object so a recreated activity reuses it instead of fetching again. Receivers
 * and the location and compass listeners are registered in onResume and removed in onPause.
 * Check-in broadcasts and finished tip tasks update both the rows on screen and that cached venue.
 */
package com.solledor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrozo.android.app.R;
import com.solledor.column.Chirp;
import com.solledor.compose.ComposeIntent;
import com.solledor.compose.Composition;
import com.solledor.compose.CompositionTask;
import com.solledor.foursquare2.Checkin;
import com.solledor.foursquare2.CheckinGroup;
import com.solledor.foursquare2.HereNow;
import com.solledor.foursquare2.Tip;
import com.solledor.foursquare2.TipGroup;
import com.solledor.foursquare2.Tips;
import com.solledor.foursquare2.User;
import com.solledor.foursquare2.Venue;
import com.solledor.net.AccountManager;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;
import com.solledor.task.FoursquareTask;
import com.solledor.task.Task;
import com.solledor.task.TaskReceiver;
import com.solledor.util.ImageCache;
import com.solledor.util.LocationHelper;
import com.solledor.widget.DarkLinearLayout;
import com.solledor.widget.FramedImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class VenueDetailsActivity extends GeneratedVenueDetailsActivity {

	// instance state
	static class SavedStuff implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String comment;
	}

	/**
	 * Adds the fetched venue to the saved state so FoursquareRestClientV2 can serve it again after
	 * a rotation without another request.
	 */
	static class FoursquareSavedStuff extends SavedStuff
	{
		private static final long serialVersionUID = 1L;
		Venue venue;
	}

	SavedStuff saved_stuff;

	/**
	 * Called from onCreate before setupUI; a non-null saved comment reopens the comment box with
	 * that text, and a missing key or null object leaves the box as it is.
	 */
	protected void restoreStuff(Bundle icicle)
	{
		if (icicle != null && icicle.containsKey("saved_stuff")) {
			saved_stuff = (SavedStuff)icicle.getSerializable("saved_stuff");
			if (saved_stuff != null)
			{
				if (saved_stuff.comment != null) {
					comment_box_layout().setVisibility(View.VISIBLE);
					comment_box().setText(saved_stuff.comment);
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Nothing is stored until fsq_saved_stuff has created the object, so an activity that
		// never fetched or cached anything saves no state.
		if (saved_stuff != null)
		{
			outState.putSerializable("saved_stuff", saved_stuff);
			if (comment_box_layout().getVisibility() == View.VISIBLE) {
				saved_stuff.comment = comment_box().getText().toString();
			} else {
				saved_stuff.comment = null;
			}
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * NaN coordinates mean no known position; lat and lon stay NaN until the location helper
	 * reports a fix, and until then the distance and compass pin stay hidden.
	 */
	static public Intent intent(Context context, Venue venue)
	{
		return intent(context, venue, Double.NaN, Double.NaN);
	}

	static public Intent intent(Context context, Venue venue, double gps_lat, double gps_lon)
	{
		Intent intent = new Intent(context, VenueDetailsActivity.class);
		intent.putExtra("venue", venue);
		intent.putExtra("lat", gps_lat);
		intent.putExtra("lon", gps_lon);
		return intent;
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		// The task receiver's handler is created here, before onResume registers the receiver for
		// the first time.
		task_receiver.create_handler();
		restoreStuff(icicle);
		// Check-in stays disabled until VenueDetailTask finishes and onPostExecute enables it.
		checkin().setEnabled(false);
		handler = new Handler();
		here().setLayoutAnimation(animation());
		tips().setLayoutAnimation(animation());
		// handleIntent and setupUI both return true to mean the screen cannot be shown, so a
		// launch without a venue extra closes the activity at once.
		if (handleIntent())
			finish();
		else
			if (setupUI())
				finish();
	}

	/**
	 * Undoes exactly what onResume registered; receivers and listeners are active only while the
	 * activity is in the foreground.
	 */
	@Override
	protected void onPause()
	{
		location_helper.stopListening();
		sensor_manager.unregisterListener(compass_listener);
		unregisterReceiver(checkin_receiver);
		unregisterReceiver(task_receiver);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_4SQ");
		registerReceiver(task_receiver, filter);
		location_helper.startListening();
		sensor_manager.registerListener(compass_listener,
		sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
		SensorManager.SENSOR_DELAY_UI);
		registerReceiver(checkin_receiver, new IntentFilter("com.solledor.app.BROADCAST_CHECKED_IN"));
		super.onResume();
	}

	Venue venue;
	Handler handler;
	double lat;
	double lon;
	/**
	 * Display density, set in setupUI and read by CheckinProgress to centre its hour label.
	 */
	Float scale;
	LocationHelper location_helper;
	SensorManager sensor_manager;

	/**
	 * Reacts only to a check-in broadcast for this venue's id; any other action, a missing vid or
	 * a different vid returns without changes. The UI update is posted to the activity's handler.
	 */
	BroadcastReceiver checkin_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null ||
			!intent.getAction().equals("com.solledor.app.BROADCAST_CHECKED_IN") ||
			intent.getStringExtra("vid") == null ||
			!intent.getStringExtra("vid").equals(venue.id))
			{
				return;
			}
			final Checkin ci = (Checkin)intent.getSerializableExtra("checkin");
			handler.post(
			new Runnable() {
				@Override
				public void run() {
					notify_checked_in(ci);
				}
			});
		}
	};

	/**
	 * Returns true when the activity should finish because the intent carries no venue. Otherwise
	 * it shows the name and icon at once and starts the detail fetch.
	 */
	private boolean handleIntent()
	{
		Intent i = getIntent();
		if (i != null && i.getSerializableExtra("venue") != null)
		{
			venue = (Venue)i.getSerializableExtra("venue");
			lat = i.getDoubleExtra("lat", Double.NaN);
			lon = i.getDoubleExtra("lon", Double.NaN);
			setVenueInfo(venue);
			new VenueDetailTask().execute(venue.id);
		}
		else
		{
			return true;
		}
		return false;
	}

	private final SensorEventListener compass_listener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Without both our position and the venue's position there is no bearing, so the pin
			// is left as it is.
			if ( Double.isNaN(lat) || Double.isNaN(lon) ||
			venue.location == null )
				return;
			// Treats longitude as x and latitude as y on a flat plane. atan2 gives the angle from
			// east, counter-clockwise, and subtracting 90 makes it relative to north. Example: a
			// venue due east gives 0°, so cor_angle is -90; with the phone facing north (azimuth
			// 0) the rotation is 90, so the pin turns clockwise to point right.
			double h_x = lon;
			double h_y = lat;
			double t_x = venue.location.lng;
			double t_y = venue.location.lat;
			// bearing
			float cor_angle = 180f * (float)(Math.atan2(t_y - h_y,t_x - h_x) / Math.PI);
			cor_angle -= 90f;
			pin_spinner().setRotation( -(event.values[0] + cor_angle ));
		}
	};

	/**
	 * Used as the layout animation for the here-now and tips lists. Each row fades in over 50 ms
	 * while sliding down from one row-height above over 100 ms, and each row starts half an
	 * animation duration after the one before it.
	 */
	private static LayoutAnimationController animation()
	{
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(50);
		set.addAnimation(animation);
		animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
		0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
		0.0f);
		animation.setDuration(100);
		set.addAnimation(animation);
		return new LayoutAnimationController(set, 0.5f);
	}

	/**
	 * Overrides venue lookup so that a venue already held in the saved state is returned without a
	 * request; only the first call, or one after a fresh start, hits the network.
	 */
	class FoursquareRestClientV2 extends FoursquareRestClient.V2 {
		@Override
		public Venue venue(String vid) throws FailWhale {
			if (fsq_saved_stuff().venue == null)
				fsq_saved_stuff().venue = super.venue(vid);
			return fsq_saved_stuff().venue;
		}
	}

	/**
	 * Wires the location updates and button listeners and always returns false. Check-in, tip and
	 * compose actions first require a configured account through no_fsq.
	 */
	private boolean setupUI()
	{
		scale = this.getResources().getDisplayMetrics().density;
		location_helper = new LocationHelper(this) {
			@Override
			protected void locationFetched(Location location) {
				lat = location.getLatitude();
				lon = location.getLongitude();
				setDistance();
			}
		};
		location_helper.setRefreshParams(2500f, 60*1000L);
		sensor_manager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		checkin().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (no_fsq())
					return;
				checkin_task();
			}
		});
		tip().setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (no_fsq())
					return;
				// The tip button toggles the comment box and shows or hides the soft keyboard to
				// match.
				boolean show = comment_box_layout().getVisibility() == View.GONE;
				comment_box_layout().setVisibility(show ? View.VISIBLE : View.GONE);
				if (show) {
					comment_box().requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					imm.showSoftInput(comment_box(), InputMethodManager.SHOW_IMPLICIT);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		send_button().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendTip(comment_box().getText().toString());
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(comment_box().getWindowToken(), 0);
			}
		});
		shout().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (no_fsq())
					return;
				startActivity(ComposeIntent.checkin(VenueDetailsActivity.this, venue));
			}
		});
		map().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(VenueDetailsActivity.this, MapActivity.class);
				i.putExtra("venue", venue);
				startActivity(i);
			}
		});
		return false;
	}

	/**
	 * Returns true, after showing a toast, when no account is set up; callers return early in that
	 * case.
	 */
	private boolean no_fsq() {
		if (!AccountManager.can_4sq())
		{
			Toast.makeText(this, "You need to setup foursquare account to perform this action.", Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * Builds one here-now row: a check-in age dial, the user's photo and name. first=true inserts
	 * the row at the top, used for a fresh check-in; the two-pixel divider is always appended to
	 * the end of the list.
	 */
	private void add_herenow(Chirp here, boolean first)
	{
		final Checkin ci = (Checkin)here.data;
		CheckinProgress cp = new CheckinProgress(this, ci);
		FramedImageView iv = new FramedImageView(this);
		iv.load(ci.user.photo);
		TextView user = new TextView(this);
		user.setText(ci.user.firstName + " " + ci.user.lastName);
		user.setTextSize(19);
		View divider = new View(this);
		divider.setBackgroundColor(0x22ffffff);
		LinearLayout ll = new DarkLinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setPadding(0, 0, 0, 0);
		ll.setMinimumHeight(App.dp(75));
		ll.addView(cp, App.dp(37), App.dp(37));
		ll.addView(iv, App.dp(55), App.dp(55));
		ll.addView(user);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		((LinearLayout.LayoutParams)cp.getLayoutParams()).leftMargin = App.dp(19); 
		((LinearLayout.LayoutParams)cp.getLayoutParams()).rightMargin = App.dp(19); 
		((LinearLayout.LayoutParams)user.getLayoutParams()).leftMargin = App.dp(20);
		here().addView(divider, LinearLayout.LayoutParams.MATCH_PARENT, 2);
		if (first)
			here().addView(ll, 0);
		else
			here().addView(ll);
		ll.setOnClickListener(
		new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(VenueDetailsActivity.this, FoursquareUserActivity.class);
				i.putExtra("user", ci.user);
				startActivity(i);
			}
		});
	}

	/**
	 * Appends one tip row with its photo, text and author name. The row's tag is the tip id, which
	 * task_receiver uses to find the "temp" placeholder row.
	 */
	private void add_tip(Chirp c)
	{
		final Tip tip = (Tip)c.data;
		TextView comment = new TextView(this);
		comment.setText(tip.text);
		comment.setTextColor(Color.WHITE);
		comment.setTextSize(18);
		TextView info = new TextView(this);
		final String txt = tip.user.firstName + " " + tip.user.lastName;
		info.setTextColor(0x99ffffff);
		info.setText( Html.fromHtml(txt));
		info.setTextSize(15.3f);
		LinearLayout v = new LinearLayout(this);
		v.setOrientation(LinearLayout.VERTICAL);
		v.setPadding(App.dp(20), 0, 0, 0);
		v.addView(comment);
		v.addView(info);
		FramedImageView iv = new FramedImageView(this);
		iv.load(tip.user.photo);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.dp(75), App.dp(75));
		lp.topMargin = App.dp(7);
		LinearLayout h = new DarkLinearLayout(this);
		h.setOrientation(LinearLayout.HORIZONTAL);
		h.setPadding(App.dp(20), App.dp(9), App.dp(15), App.dp(9));
		h.addView(iv, lp);
		h.addView(v);
		h.setTag(tip.id);
		tips().addView(h);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(VenueDetailsActivity.this, FoursquareUserActivity.class);
				i.putExtra("user", tip.user);
				startActivity(i);
			}
		};
		h.setOnClickListener(listener);
	}

	/**
	 * Each list is rebuilt only when the fetch returned at least one entry, so an empty or missing
	 * list keeps whatever rows are already shown.
	 */
	private void setVenueDetails(VenueDetail vd)
	{
		if (vd.herenow != null && vd.herenow.size() > 0)
		{
			here().removeAllViews();
			for (Chirp here : vd.herenow)
			{
				add_herenow(here, false);
				// Disables check-in when the user checked in here within three hours (chirp times
				// are in seconds).
				if (here.checkin().user.id.equals(AccountManager.fsq.uid) &&
				System.currentTimeMillis()/1000L - here.time < 60*60*3)
				{
					Animation a = new AlphaAnimation(1.0f, 0.2f);
					a.setFillAfter(true);
					checkin().startAnimation(a);
					checkin().setEnabled(false);
				}
			}
			here().scheduleLayoutAnimation();
		}
		if (vd.tips != null && vd.tips.size() > 0)
		{
			tips().removeAllViews();
			// Iterates backwards while add_tip appends, so the last tip in the fetched list ends
			// up at the top.
			for (int i = vd.tips.size() - 1;i >= 0;i--)
			{
				add_tip(vd.tips.get(i));
			}
			tips().scheduleLayoutAnimation();
		}
		// A missing mayor shows "No Mayor" and sets no click listener.
		if (vd.mayor != null)
		{
			mayor_icon().setImageResource(R.drawable.icon_mayor);
			mayor().setText(vd.mayor.firstName + " " + vd.mayor.lastName);
			mayor().setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(VenueDetailsActivity.this, FoursquareUserActivity.class);
					i.putExtra("user", vd.mayor);
					startActivity(i);
				}
			});
		}
		else
		{
			mayor().setText("No Mayor");
		}
	}

	private void setDistance()
	{
		// distance() is assumed to be in km, as the labels below show: below 0.1 it is shown in
		// metres (0.05 -> "50 m"), below 1 with one decimal ("0.4 km"), and otherwise rounded ("3
		// km"). A non-null walking time takes priority over all of these. A venue without a location
		// has no distance.
		if (venue.location == null)
			return;
		// Called on each location fix, so the label and directions link always use the latest lat
		// and lon.
		double d = LocationHelper.distance(lat, lon, venue.location.lat, venue.location.lng);
		Integer walk_min = LocationHelper.distance_to_minutes(d);
		if (walk_min != null)
		{
			Drawable walkicon  = getResources().getDrawable(R.drawable.icon_walking_man);
			// The walking icon is sized to the pin view minus 4 pixels, so the pin must already be
			// laid out for the icon to have a size.
			walkicon.setBounds( 0, 0, pin_spinner().getWidth() - 4, pin_spinner().getHeight() - 4 );
			distance().setText(walk_min + " min");
			distance().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The directions link is built at click time from the lat and lon fields, so
					// it reflects the newest fix.
					Uri uri = Uri.parse("http://maps.google.com/maps?saddr="+lat+","+lon+"&daddr="+venue.location.lat + "," + venue.location.lng);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			});
			distance().setCompoundDrawables(walkicon, null, null, null);
			distance().setCompoundDrawablePadding(App.dp(5));
		}
		else if (d < 0.1)
		{
			distance().setText(((int)(d * 1000)) + " m");
		}
		else if (d < 1.0)
		{
			distance().setText(String.format("%.1f", d) + " km");
		}
		else
		{
			distance().setText(Math.round(d) + " km");
		}
		// The label and pin are hidden while there is no fix. They fade in only on the change from
		// hidden to visible, so later fixes do not replay the animation.
		if ( Double.isNaN(lat) || Double.isNaN(lon)) {
			distance().setVisibility(View.GONE);
			pin_spinner().setVisibility(View.GONE);
		} else {
			if (distance().getVisibility() == View.GONE) {
				distance().setVisibility(View.VISIBLE);
				pin_spinner().setVisibility(View.VISIBLE);
				distance().startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				pin_spinner().startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
			}
		}
	}

	/**
	 * The category icon loads asynchronously and is set in the callback; a venue with no
	 * categories or no first icon keeps its default icon.
	 */
	private void setVenueInfo(Venue v) {
		if ( v.categories != null && !v.categories.isEmpty() && v.categories.get(0).icon != null)
			ImageCache.get_image(v.categories.get(0).icon, new ImageCache.Listener() {
				@Override
				protected void onDownloadComplete(Bitmap bmp) {
					venue_icon().setImageBitmap(bmp);
				}
			});
		venue().setText(v.name);
	}

	/**
	 * Sends the comment box text as a tip in the background and shows it right away as a
	 * placeholder row, clearing the box. The posted tip is matched back to that row by
	 * task_receiver.
	 */
	private void sendTip(String text)
	{
		send_bar().setVisibility(View.VISIBLE);
		send_button().setEnabled(false);
		comment_box_layout().setVisibility(View.GONE);
		send_bar().setVisibility(View.GONE);
		send_button().setEnabled(true);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(comment_box().getWindowToken(), 0);
		String tip = comment_box().getText().toString();
		new FoursquareTask(venue, tip).execute();
		Tip placeholder = new Tip();
		placeholder.createdAt = new Date(System.currentTimeMillis());
		// This "temp" placeholder is shown right away; task_receiver gives its row the posted
		// tip's id, or takes it away when the tip fails.
		placeholder.id = "temp";
		placeholder.text = tip;
		placeholder.user = FoursquareRestClientV2.cached_myself();
		comment_box().setText("");
		add_tip(new Chirp(placeholder));
	}

	/**
	 * Starts the check-in in the background and dims and disables the button; the matching
	 * broadcast later arrives at checkin_receiver and calls notify_checked_in.
	 */
	void checkin_task()
	{
		Composition.FoursquareCheckin comp = new Composition.FoursquareCheckin(venue);
		(new CompositionTask(comp)).execute();
		checkin().setEnabled(false);
		Animation a = new AlphaAnimation(1.0f, 0.2f);
		a.setStartOffset(100);
		a.setDuration(600);
		a.setFillAfter(true);
		checkin().startAnimation(a);
	}

	/**
	 * Round dial showing how old a check-in is. It draws a translucent disc, then a pie slice that
	 * fills the circle over three hours, opaque white during the first hour, and the number of
	 * whole hours once more than an hour has passed.
	 */
	public class CheckinProgress extends View
	{
		Checkin c;
		public CheckinProgress(Context context, Checkin c) {
			super(context);
			this.c = c;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			long passed_time = System.currentTimeMillis() - c.createdAt.getTime();
			long three_hours = 3 * 60 * 60 * 1000;
			float progress_angle;
			if (passed_time > three_hours)
			{
				progress_angle = 360;
			}
			else
			{
				// Example: 90 minutes passed is 5,400,000 of 10,800,000 ms, so the slice spans
				// 180°, starting at 12 o'clock because of the -90 start angle; the label then
				// reads "1".
				progress_angle = ((float)passed_time / three_hours) * 360;
			}
			int w = getWidth();
			int h = getHeight();
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setColor(0x40ffffff);
			canvas.drawCircle(w/2, h/2, w/2, p);
			if (passed_time < 60*60*1000)
			{
				p.setColor(0xffffffff);
			}
			RectF oval = new RectF(0, 0, w, h);
			canvas.drawArc(oval, -90, progress_angle, true, p);
			if (passed_time > 60*60*1000)
			{
				// draw hours
				TextPaint tp = new TextPaint();
				tp.setColor(0xffffffff);
				tp.setTextSize(21);
				tp.setAntiAlias(true);
				tp.setTypeface(Typeface.DEFAULT_BOLD);
				int hours = (int) (passed_time / (60*60*1000));
				StaticLayout s = new StaticLayout(String.valueOf(hours), tp, w, Layout.Alignment.ALIGN_CENTER, 0, 0, true);
				// Shifts the canvas down so that the text, whose size is scaled by the display
				// density, sits roughly centred vertically.
				canvas.translate(0,h/2 - tp.getTextSize() * scale / 2);
				s.draw(canvas);
			}
			super.onDraw(canvas);
		}
	}

	/**
	 * Result of VenueDetailTask; a null list means the venue had no such entries, and
	 * setVenueDetails then leaves that section untouched.
	 */
	public class VenueDetail
	{
		// latest checkins for now
		ArrayList<Chirp> herenow;

		// latest tips
		ArrayList<Chirp> tips;

		// current mayor
		User mayor;
	}

	public class VenueDetailTask extends AsyncTask<String, Void, VenueDetail>
	{
		String vid;
		@Override
		protected VenueDetail doInBackground(String... params)
		{
			vid = params[0];
			VenueDetail vd = null;
			try {
				Venue result = (new FoursquareRestClientV2()).venue(vid);
				vd = dissect(result);
			} catch (FailWhale e) {
				e.printStackTrace();
			}
			return vd;
		}

		protected void onPostExecute(VenueDetail result)
		{
			// Check-in is enabled before the details are applied, so setVenueDetails can turn it
			// off again for a recent check-in by the current user.
			checkin().setEnabled(true);
			if (result != null)
			{
				VenueDetailsActivity.this.setVenueDetails(result);
			}
			super.onPostExecute(result);
		}

		/**
		 * Flattens the grouped check-ins and tips into one Chirp list each, in group order.
		 * Here-now is read only when its count is above zero; a null venue gives an empty detail.
		 */
		public VenueDetail dissect( Venue result )
		{
			VenueDetail detail = new VenueDetail();
			if (result != null)
			{
				if (result.hereNow != null && result.hereNow.count > 0)
				{
					ArrayList<Chirp> chirps = new ArrayList<Chirp>();
					for (CheckinGroup group : result.hereNow.groups)
					{
						for (Checkin checkin : group.items)
						{
							chirps.add(new Chirp(checkin));
						}
					}
					detail.herenow = chirps;

				}
				if (result.tips != null)
				{
					ArrayList<Chirp> chirps = new ArrayList<Chirp>();
					for (TipGroup group : result.tips.groups)
					{
						for (Tip tip : group.items)
						{
							chirps.add(new Chirp(tip));
						}
					}
					detail.tips = chirps;
				}

				if (result.stats != null && result.mayor != null && result.mayor.user != null)
				{
					detail.mayor = result.mayor.user; 
				}
			}
			return detail;
		}

	}

	/**
	 * Handles finished background tasks sent with ACTION_4SQ; tasks for another venue are ignored,
	 * and only the TIP command is handled.
	 */
	TaskReceiver task_receiver = new TaskReceiver() {

		@Override
		public void onReceive(Task t) throws Exception
		{
			FoursquareTask task = (FoursquareTask)t;
			if (!task.venue.id.equals(venue.id))
				return;
			switch(task.command)
			{
			case FoursquareTask.TIP:
				// the placeholder tip added by sendTip is tagged "temp": a failed tip takes it away,
				// a posted one takes over its row
				View temp = tips().findViewWithTag("temp");
				if (!task.success) {
					if (temp != null) tips().removeView(temp);
					break;
				}
				// A posted tip gets the current user attached and is put first in the cached
				// venue's first tip group, creating the group if needed, so a recreated screen
				// shows it without refetching.
				Tip tip = task.tip_result;
				tip.user = FoursquareRestClientV2.cached_myself();
				if (saved_stuff != null && fsq_saved_stuff().venue != null) {
					if (fsq_saved_stuff().venue.tips == null)
						fsq_saved_stuff().venue.tips = new Tips();
					if (fsq_saved_stuff().venue.tips.groups == null)
						fsq_saved_stuff().venue.tips.groups = new ArrayList<TipGroup>();
					if (fsq_saved_stuff().venue.tips.groups.size() == 0)
						fsq_saved_stuff().venue.tips.groups.add(new TipGroup());
					fsq_saved_stuff().venue.tips.groups.get(0).items.add(0, tip);
				}
				if (temp != null)
					temp.setTag(tip.id);
				else
					add_tip(new Chirp(tip));
				break;
			}
		}

	};

	/**
	 * Creates the saved-state object on first use. It is synchronized, so two first calls through
	 * this method from the fetch thread and the UI thread get the same instance.
	 */
	synchronized FoursquareSavedStuff fsq_saved_stuff()
	{
		if (saved_stuff == null)
			saved_stuff = new FoursquareSavedStuff();
		return (FoursquareSavedStuff)saved_stuff;
	}

	/**
	 * Records a new check-in at the front of the cached venue's first here-now group and raises
	 * the count. A row is added on screen only when the cached list had no earlier check-in by the
	 * current user; with no cached venue, the row is always added.
	 */
	void notify_checked_in(Checkin ci)
	{
		ci.venue = venue;
		boolean already_here = false;
		if (saved_stuff != null && fsq_saved_stuff().venue != null) {
			if (fsq_saved_stuff().venue.hereNow == null)
				fsq_saved_stuff().venue.hereNow = new HereNow();
			if (fsq_saved_stuff().venue.hereNow.groups == null)
				fsq_saved_stuff().venue.hereNow.groups = new ArrayList<CheckinGroup>();
			if (fsq_saved_stuff().venue.hereNow.groups.size() == 0)
				fsq_saved_stuff().venue.hereNow.groups.add(new CheckinGroup());
			for(CheckinGroup group : fsq_saved_stuff().venue.hereNow.groups) {
				for(Checkin cn : group.items) {
					try {
						// Once found, already_here stays true through the later groups. A
						// NullPointerException from missing user data is ignored.
						already_here |= cn.user.id.equals(AccountManager.fsq.uid);
						if (already_here)
							break;
					} catch (NullPointerException e) { }
				}
			}
			fsq_saved_stuff().venue.hereNow.groups.get(0).items.add(0, ci);
			fsq_saved_stuff().venue.hereNow.count++;
		}
		if (!already_here) {
			add_herenow(new Chirp(ci), true);
		}
	}
}
