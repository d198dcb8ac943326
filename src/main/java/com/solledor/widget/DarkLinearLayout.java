/*
 * Covers the whole row with a translucent dark rectangle while pressed. Every drawable state
 * change forces a redraw, so the overlay appears and clears with the press.
 */
package com.solledor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A row that darkens while pressed.
 */
public class DarkLinearLayout extends LinearLayout {
	private static final Paint paint = new Paint();
	static { paint.setColor(0x50000000); }

	public DarkLinearLayout(Context context) {
		super(context);
	}

	public DarkLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	@Override protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children so the overlay sits on top of them.
		if (isPressed()) canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
