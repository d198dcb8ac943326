/*
 * Task service named "PostalService" whose posting notification id is one above the base
 * service's.
 */
package com.solledor.compose;

import com.solledor.task.TaskService;

public final class PostalService extends TaskService 
{
	@Override protected int POSTING_NOTIFICATION() { return super.POSTING_NOTIFICATION() + 1; }  
	
	public PostalService() { super("PostalService"); }
}
