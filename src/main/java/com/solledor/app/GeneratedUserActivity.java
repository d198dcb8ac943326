/*
 * Inflates user_activity on creation and exposes its views through typed public accessors,
 * covering the profile header, the scrolling content, the comment box with its send controls, and
 * two progress indicators. No view is cached: each accessor searches the current content view and
 * casts on every call, so repeated calls in a loop pay for repeated lookups. If setup throws a
 * RuntimeException, it is logged and the screen finishes.
 */
package com.solledor.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorrozo.android.app.R;
import com.solledor.util.Log;
import com.solledor.widget.FramedImageView;

public class GeneratedUserActivity extends Activity {

	/**
	 * Wrapping super.onCreate too means any RuntimeException in either step is sent to Log.track
	 * and ends the screen with finish(), and a failure in super.onCreate leaves no layout set.
	 */
	@Override protected void onCreate(Bundle icicle) {
		try {
			super.onCreate(icicle);
			setContentView(R.layout.user_activity);
		} catch(java.lang.RuntimeException e) {
			Log.track(e);
			finish();
		}
	}
	
	public EditText comment_box				() { return (EditText		) findViewById(R.id.user_activity_comment_box); }
	/**
	 * progress_bar_text is a TextView paired by name with progress_bar, which below is a
	 * LinearLayout rather than a ProgressBar.
	 */
	public TextView progress_bar_text		() { return (TextView		) findViewById(R.id.user_activity_progress_bar_text); }
	public TextView location				() { return (TextView		) findViewById(R.id.user_activity_location); }
	public Button send_button				() { return (Button			) findViewById(R.id.user_activity_send_button); }
	public RelativeLayout profile_layout	() { return (RelativeLayout	) findViewById(R.id.user_activity_profile_layout); }
	/**
	 * inline_progress_bar and send_bar are real ProgressBar widgets; progress_bar is a
	 * LinearLayout, so calling ProgressBar methods on it will not compile.
	 */
	public ProgressBar inline_progress_bar	() { return (ProgressBar	) findViewById(R.id.user_activity_inline_progress_bar); }
	public LinearLayout background			() { return (LinearLayout	) findViewById(R.id.user_activity_background); }
	public LinearLayout progress_bar		() { return (LinearLayout	) findViewById(R.id.user_activity_progress_bar); }
	public ImageView reply					() { return (ImageView		) findViewById(R.id.user_activity_reply); }
	public ScrollView scroller				() { return (ScrollView		) findViewById(R.id.user_activity_scroller); }
	public LinearLayout tweet_layout		() { return (LinearLayout	) findViewById(R.id.user_activity_tweet_layout); }
	public TextView fullname				() { return (TextView		) findViewById(R.id.user_activity_fullname); }
	/**
	 * my_avatar and avatar are two separate views of the custom FramedImageView type under
	 * different ids.
	 */
	public FramedImageView my_avatar		() { return (FramedImageView) findViewById(R.id.user_activity_my_avatar); }
	public FramedImageView avatar			() { return (FramedImageView) findViewById(R.id.user_activity_avatar); }
	public LinearLayout scrolled_content	() { return (LinearLayout	) findViewById(R.id.user_activity_scrolled_content); }
	public ImageView follow					() { return (ImageView		) findViewById(R.id.user_activity_follow); }
	public ProgressBar send_bar				() { return (ProgressBar	) findViewById(R.id.user_activity_send_bar); }
	public LinearLayout chirps				() { return (LinearLayout	) findViewById(R.id.user_activity_chirps); }
	public TextView bio						() { return (TextView		) findViewById(R.id.user_activity_bio); }
	public LinearLayout toolbar				() { return (LinearLayout	) findViewById(R.id.user_activity_toolbar); }
	public ImageView dm						() { return (ImageView		) findViewById(R.id.user_activity_dm); }
	/**
	 * comment_box_layout is the RelativeLayout around the comment box; the send control inside it
	 * is a Button here, and its cast fails if the layout holds another type.
	 */
	public RelativeLayout comment_box_layout() { return (RelativeLayout	) findViewById(R.id.user_activity_comment_box_layout); }
	public ImageView more					() { return (ImageView		) findViewById(R.id.user_activity_more); }
	public TextView following				() { return (TextView		) findViewById(R.id.user_activity_following); }
	public TextView screen_name				() { return (TextView		) findViewById(R.id.user_activity_screen_name); }
}
