package com.solledor.stub;

import org.json.JSONObject;

/**
 * One stand-in of a web service: answers the requests for its hosts from its in-memory state,
 * which seed() fills from its section of stubs/server/seed.json.
 */
public abstract class Service {
	/** The section of seed.json, e.g. "twitter". */
	public final String section;
	/** The real hosts it answers for, e.g. "api.twitter.com". */
	public final String[] hosts;

	protected Service(String section, String... hosts) {
		this.section = section;
		this.hosts = hosts;
	}

	/** Fills the state from this service's seed section (an empty object when there is none). */
	protected abstract void seed(JSONObject seed) throws Exception;

	/** Answers one request; called one at a time. An exception is answered with a 500. */
	protected abstract Response handle(Request req) throws Exception;
}
