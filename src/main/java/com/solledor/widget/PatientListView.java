/*
 * Draws the black logo centered in the list area instead of the normal content when the list has
 * no items, and otherwise draws like a plain ListView.
 */
package com.solledor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import com.dorrozo.android.app.R;

public class PatientListView extends ListView{
	public PatientListView(Context context, AttributeSet attrs) {super(context, attrs);}
	public PatientListView(Context context, AttributeSet attrs, View header_view) {super(context, attrs);}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// getCount includes header and footer views, so the logo appears only when the list holds
		// nothing at all.
		if(getCount() == 0){
			// draw our logo on an empty canvas
			Rect rect = new Rect();
			getDrawingRect(rect);
			BitmapDrawable d = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.black_logo);
			d.setBounds(rect);
			// With center gravity, the bitmap keeps its own size and is centered in the bounds
			// rather than stretched to them.
			d.setGravity(Gravity.CENTER);
			d.draw(canvas);
		}else super.onDraw(canvas);
	}
	
}
