/*
 * Reports the event's real pointer count, on API levels from Eclair up.
 */
package com.solledor.compatibility;

import android.view.MotionEvent;

public class EclairPointerCountDetector extends PointerCountDetector{
	@Override
	public int getPointerCount(MotionEvent event){
		return event.getPointerCount();
	}
}
