/*
 * Gives pointer counts across API levels: below Eclair the base class returns 1 for any event, and
 * new_instance returns EclairPointerCountDetector from Eclair up, which asks the event itself.
 */
package com.solledor.compatibility;

import android.os.Build;
import android.view.MotionEvent;

public class PointerCountDetector{
	
	PointerCountDetector(){};
	
	public int getPointerCount(MotionEvent event){
		return 1;
	}
	
	public static PointerCountDetector new_instance(){
		
		PointerCountDetector current_instance = null;
		
		int version = Integer.parseInt(Build.VERSION.SDK);
		
		if (version < Build.VERSION_CODES.ECLAIR) {
			current_instance = new PointerCountDetector();
		}else if (version >= Build.VERSION_CODES.ECLAIR) {
			current_instance = new EclairPointerCountDetector();
		}
		
		return current_instance;
	}		
}
