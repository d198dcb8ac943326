package com.solledor.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stands in for the app's usage tracking at stats.deck.ly/1/track/EVENT: records each call (its
 * event and parameters) and answers how many of that event it has had. While down (the "tracking"
 * section of seed.json, or set by a test), it refuses every call with a 503.
 */
public class TrackingStub extends Service {

	public static class Call {
		public String event;
		public JSONObject params;
	}

	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public boolean down;

	public TrackingStub() {
		super("tracking", "stats.deck.ly");
	}

	@Override
	protected void seed(JSONObject s) throws Exception {
		down = s.optBoolean("down");
	}

	@Override
	protected Response handle(Request r) throws Exception {
		Call c = new Call();
		c.event = r.path.replaceFirst("^/1/track/", "");
		c.params = new JSONObject(r.params);
		calls.add(c);
		if (down) return Response.error(503, "Tracking is down.");
		int n = 0;
		for (Call x : calls)
			if (x.event.equals(c.event)) n++;
		return Response.json(new JSONObject().put("event", c.event).put("count", n));
	}
}
