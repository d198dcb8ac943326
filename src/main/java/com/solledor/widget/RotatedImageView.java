package com.solledor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image drawn turned about the view's centre; the view itself, its bounds and touches, stay
 * upright.
 */
public class RotatedImageView extends ImageView {
	private float degrees;

	public RotatedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Clockwise, in degrees. */
	@Override public void setRotation(float degrees) {
		this.degrees = degrees;
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		// save/restore keeps the rotation from reaching anything drawn after the image.
		canvas.save();
		canvas.rotate(degrees, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
