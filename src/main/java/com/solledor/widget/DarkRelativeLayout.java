/*
 * Covers the block with a translucent dark overlay, drawn after the children while pressed and
 * redrawn on every state change.
 */
package com.solledor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A block that darkens while pressed, with rounded corners when round is set.
 */
public class DarkRelativeLayout extends RelativeLayout {
	private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static { paint.setColor(0x50000000); }

	/**
	 * Read only at draw time; changing it shows on the next redraw.
	 */
	public boolean round = false;

	public DarkRelativeLayout(Context context) {
		super(context);
	}

	public DarkRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (isPressed()) {
			// At density 2 the corners get a 16 px radius; 0 gives square corners.
			float r = round ? 8 * getResources().getDisplayMetrics().density : 0;
			canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, paint);
		}
	}
}
