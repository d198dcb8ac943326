/*
 * Passes nested-view adding and clearing straight to RemoteViews, on API levels from ECLAIR_MR1
 * where RemoteViewsDetector.newInstance picks this class.
 */
package com.solledor.compatibility;

import android.widget.RemoteViews;

public class EclairRemoteViewsDetector extends RemoteViewsDetector {
	@Override
	public void addView(RemoteViews rv, int viewId, RemoteViews nestedView){
		rv.addView(viewId, nestedView);
	}
	
	@Override
	public void removeAllViews(RemoteViews rv, int root_id){
		rv.removeAllViews(root_id);
	}
}
