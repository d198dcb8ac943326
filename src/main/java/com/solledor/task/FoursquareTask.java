/*
 * Posts a tip to a Foursquare venue through TaskService. send acts only for TIP and stores the V2
 * client's returned Tip in tip_result for the result broadcast; any other command leaves it null.
 */
package com.solledor.task;

import com.solledor.foursquare2.Tip;
import com.solledor.foursquare2.Venue;
import com.solledor.net.FailWhale;
import com.solledor.net.FoursquareRestClient;

public class FoursquareTask extends Task {
	public static final String ACTION_FOURSQUARE = "ACTION_4SQ";
	public static final int TIP = 1, REQUEST_FRIENDSHIP = 2;
	
	public Venue venue;
	public Tip tip_result;
	String tip_input;
	
	public FoursquareTask(Venue venue, String tip) {
		super(ACTION_FOURSQUARE, TIP);
		this.venue = venue;
		tip_input = tip;
	}
	
	@Override
	public void send(TaskService.Interface task_service) throws FailWhale, TaskFailure {
		switch (command) {
		case TIP: {
			// venue must be non-null, since its id is read before the call.
			tip_result = new FoursquareRestClient.V2().tips_add(venue.id, tip_input);
			break;
		}
		}
	}

	@Override
	public String error_msg() {
		switch(command) {
		case TIP:
			return "Failed adding the tip.";
		}
		return "Action failed.";
	}
}
