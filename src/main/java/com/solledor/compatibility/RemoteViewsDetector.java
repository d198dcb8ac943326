/*
 * Lets callers nest RemoteViews on any API level: below ECLAIR_MR1 the base methods do nothing,
 * and from ECLAIR_MR1 up newInstance parses the SDK level and returns EclairRemoteViewsDetector,
 * which makes the real calls.
 */
package com.solledor.compatibility;

import android.os.Build;
import android.widget.RemoteViews;

public class RemoteViewsDetector {
	
	public void addView(RemoteViews rv, int viewId, RemoteViews nestedView){};
	public void removeAllViews(RemoteViews rv, int root_id){};
	
	public static RemoteViewsDetector newInstance(){
		RemoteViewsDetector current_instance = null;
		
		int  version = Integer.parseInt(Build.VERSION.SDK);

		if (version < Build.VERSION_CODES.ECLAIR_MR1) {
			current_instance = new RemoteViewsDetector();
		}else if (version >= Build.VERSION_CODES.ECLAIR_MR1) {
			current_instance = new EclairRemoteViewsDetector();
		}
		return current_instance;
	}
	
}
