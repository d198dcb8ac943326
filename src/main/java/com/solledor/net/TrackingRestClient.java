package com.solledor.net;

/**
 * Usage tracking: each call sends one event on a thread of its own and returns at once; whatever
 * happens to the request (no network, an error answer) is dropped, so tracking never disturbs the
 * app.
 */
public class TrackingRestClient {
	static final String API = "http://stats.deck.ly/1/track/";

	public void track_app_open() {
		send("app_open", null);
	}

	public void track_ping() {
		send("ping", null);
	}

	public void track_android_exception(Throwable e) {
		send("android_exception", null, "exception", android.util.Log.getStackTraceString(e));
	}

	public void track_post(AccountManager.Account account) {
		send("post", account);
	}

	/** service: "tp" twitpic, "yf" yfrog. */
	public void track_image_upload(AccountManager.Account account, String service) {
		send("image_upload", account, "photo_service", service);
	}

	public void track_retweet(AccountManager.Account account, long uid, long id) {
		send("retweet", account, "user_id", String.valueOf(uid), "status_id", String.valueOf(id));
	}

	public void track_favourite(AccountManager.Account account, long uid, long id) {
		send("favourite", account, "user_id", String.valueOf(uid), "status_id", String.valueOf(id));
	}

	public void track_unfavourite(AccountManager.Account account, long uid, long id) {
		send("unfavourite", account, "user_id", String.valueOf(uid), "status_id", String.valueOf(id));
	}

	/** more: name, value, name, value... */
	private static void send(String event, AccountManager.Account account, String... more) {
		try {
			// The request is built on the caller's thread; only run() happens on the new thread.
			// Errors from either are dropped.
			final Http req = new Http("POST", API + event);
			if (account != null) req.param("service", account.type_title()).param("uid", account.uid);
			// An odd last name without a value is ignored, e.g. three strings send one pair.
			for (int i = 0; i + 1 < more.length; i += 2) req.param(more[i], more[i + 1]);
			Thread t = new Thread("tracking") {
				@Override
				public void run() {
					try {
						req.run();
					} catch (Throwable e) {
						// dropped
					}
				}
			};
			// Daemon, so an unfinished tracking request never keeps the process from exiting.
			t.setDaemon(true);
			t.start();
		} catch (Throwable e) {
			// dropped
		}
	}
}
