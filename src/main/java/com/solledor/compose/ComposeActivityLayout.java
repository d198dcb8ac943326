/*
 * Linear layout that hides the compose controls when its laid-out bottom edge is above the display
 * height less 40 pixels, and shows them otherwise.
 */
package com.solledor.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.dorrozo.android.app.R;

public class ComposeActivityLayout extends LinearLayout {
	final int fullheight;
	
	public ComposeActivityLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		fullheight = display.getHeight() - 40;
	}
	
	@Override protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		if (changed) {
			// Posted so the visibility change happens after this layout pass, not inside it; e.g.
			// a display of 800 gives fullheight 760, so a bottom of 500 hides the controls.
			post(new Runnable() {
				public void run() {
					findViewById(R.id.compose_activity_controls)
						.setVisibility(b < fullheight ? GONE : VISIBLE);
				}
			});
		}
		super.onLayout(changed, l, t, r, b);
	}
}
