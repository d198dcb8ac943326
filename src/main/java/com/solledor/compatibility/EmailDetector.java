/*
 * Base email detector whose lookup does nothing and leaves the set unchanged; newInstance parses
 * the SDK level and returns this base class below Eclair, or EclairEmailDetector from Eclair up.
 */
package com.solledor.compatibility;

import android.content.Context;
import android.os.Build;

import java.util.HashSet;

public class EmailDetector{
	
	public void get_email_addresses( HashSet<String> hash_set,Context context){};
	
	public static EmailDetector newInstance(){
		
		EmailDetector current_instance = null;
		
		int version = Integer.parseInt(Build.VERSION.SDK);
		
		if (version < Build.VERSION_CODES.ECLAIR) {
			current_instance = new EmailDetector();
		}else if (version >= Build.VERSION_CODES.ECLAIR) {
			current_instance = new EclairEmailDetector();
		}
		
		return current_instance;
	}		
}
