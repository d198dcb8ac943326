/*
 * Draws a two-state toggle itself: a lamp bar at the top, an optional centred icon, a label near
 * the bottom and optional one-pixel dividers at the edges. The height is fixed dp gaps plus the
 * icon's intrinsic height, and the width follows the parent. A click flips on through setOn, which
 * redraws, and then reports the view id and the new state to the listener if one is set. Press
 * changes also redraw, so the dark overlay follows the finger.
 */
package com.solledor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dorrozo.android.app.R;

/**
 * A toggle showing a lamp, an icon (android:src) and a label (android:text), with a divider at
 * either side. A tap flips it, redraws it and tells the listener.
 */
public class BlinkyButton extends View {
	public interface Listener {
		public void onClick(int id, boolean on);
	}

	/**
	 * Writing this field directly changes the state but not the picture; only setOn calls
	 * invalidate.
	 */
	public boolean on = false;
	public boolean divider_left = true;
	public boolean divider_right = true;
	public Listener listener;

	private final Drawable icon;
	private final String text;
	private final float dp = getResources().getDisplayMetrics().density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BlinkyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BlinkyButton);
		icon = a.getDrawable(R.styleable.BlinkyButton_android_src);
		CharSequence t = a.getText(R.styleable.BlinkyButton_android_text);
		// A missing android:text becomes an empty string, so drawText in onDraw never gets null.
		text = t == null ? "" : t.toString();
		a.recycle();
		paint.setTextSize(13 * dp);
		paint.setTextAlign(Paint.Align.CENTER);
		setClickable(true);
	}

	public void setOn(boolean on) {
		this.on = on;
		invalidate();
	}

	/**
	 * The state is flipped before the listener runs, so it sees the new value.
	 */
	@Override public boolean performClick() {
		setOn(!on);
		if (listener != null) listener.onClick(getId(), on);
		return super.performClick();
	}

	@Override protected void drawableStateChanged() {
		super.drawableStateChanged();
		invalidate();
	}

	private int icon_height() {
		return icon == null ? 0 : icon.getIntrinsicHeight();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A 14 dp band for the lamp, then the icon, then 24 dp for the label; at density 2 with a
		// 48 px icon that gives 28 + 48 + 48 = 124 px.
		int h = (int) (14 * dp) + icon_height() + (int) (24 * dp);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override protected void onDraw(Canvas canvas) {
		final int W = getWidth(), H = getHeight();
		// the lamp
		paint.setColor(on ? 0xFFFDDB3D : 0x33FFFFFF);
		canvas.drawRoundRect(W * 0.3f, 5 * dp, W * 0.7f, 9 * dp, 2 * dp, 2 * dp, paint);
		if (icon != null) {
			int iw = icon.getIntrinsicWidth(), top = (int) (14 * dp);
			// The icon is centred at its intrinsic size from the same 14 dp top used in onMeasure;
			// with W 100 and iw 40 it spans 30 to 70.
			icon.setBounds((W - iw) / 2, top, (W + iw) / 2, top + icon_height());
			icon.setAlpha(on ? 255 : 150);
			icon.draw(canvas);
		}
		paint.setColor(on ? 0xFFFFFFFF : 0x99FFFFFF);
		canvas.drawText(text, W / 2f, H - 8 * dp, paint);
		paint.setColor(0x50000000);
		if (divider_left) canvas.drawRect(0, 0, 1, H, paint);
		if (divider_right) canvas.drawRect(W - 1, 0, W, H, paint);
		// Drawn last, so the pressed overlay covers the lamp, icon, label and dividers.
		if (isPressed()) canvas.drawRect(0, 0, W, H, paint);
	}
}
