/*
 * Horizontal bar of icon buttons, each starting a given activity class when tapped. While a button
 * is pressed, a translucent black overlay darkens it.
 */
package com.solledor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorrozo.android.app.R;
import com.solledor.app.App;

public final class ToolBar extends LinearLayout{
	
	/**
	 * One LayoutParams object is shared by every button and finished in the constructor; with
	 * weight 1 each, the space beyond the 80dp widths is split evenly.
	 */
	final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.dp(80), LinearLayout.LayoutParams.FILL_PARENT); 
	
	public ToolBar(Activity activity){
		super(activity);
		setBackgroundResource(R.drawable.toolbar_bg);
		lp.topMargin = 1;
		lp.weight = 1;
	}
	
	public void add_button(int rid, final Class<?> cls){
		Button b = new Button(rid, getContext());
		b.setOnClickListener(new View.OnClickListener() {
			// The activity is started from the toolbar's context, which is the activity passed to
			// the constructor.
			public void onClick(View v) {getContext().startActivity(new Intent(getContext(), cls));}
		});
		addView(b, lp);
	}
	
	private static final class Button extends ImageView{
		
		private final Paint paint;
		
		Button(int icon_id, Context context){
			super(context);
			setScaleType(ScaleType.CENTER);
			setImageResource(icon_id);
			paint = new Paint();
			paint.setColor(0x50000000);
			// The bottom padding moves the centered icon up by half of 4dp.
			setPadding(0, 0, 0, App.dp(4));
		}
		
		private boolean touched;
		
		private boolean has_finger(){
			int attrs[] = getDrawableState();
			for(int i=0; i<attrs.length; i++) if(attrs[i] == android.R.attr.state_pressed) return true;
			return false;
		}
		
		/**
		 * Keeps touched in step with the pressed state, so the overlay also follows presses that
		 * do not pass through onTouchEvent; redraws only when the state flips.
		 */
		protected void drawableStateChanged() {
			super.drawableStateChanged();
			boolean has_finger = has_finger();
			if(touched != has_finger()){
				touched = has_finger;
				invalidate();
			}
		}
		
		public boolean onTouchEvent(MotionEvent event) {
			boolean v = super.onTouchEvent(event);
			// Touches update the overlay right away: down sets it, and up or cancel clears it.
			if(isClickable()) switch(event.getAction()){
				case MotionEvent.ACTION_DOWN: if(!touched){touched = true; invalidate();} break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: touched = false; invalidate();
			}
			return v;
		}
		
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if(touched) canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		}
	}
}
