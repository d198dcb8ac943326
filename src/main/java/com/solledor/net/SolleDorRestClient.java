package com.solledor.net;

import com.solledor.solledor.Longer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own service at deck.ly: long posts (a status ends in "(cont) http://deck.ly/~id", the
 * whole text is kept there) and its e-mail sign-in. With a Twitter account, calls carry the
 * account's credentials as OAuth Echo, so the service knows whose post it is.
 */
public class SolleDorRestClient {
	static final String API = "http://deck.ly/api/";

	/**
	 * Null means calls go out without OAuth Echo headers.
	 */
	final AccountManager.Account account;

	public SolleDorRestClient() {
		this(null);
	}

	public SolleDorRestClient(AccountManager.Account account) {
		this.account = account;
	}

	/** The long post with that id ("~xxxx"): long_text and its author's uid. */
	public Longer longer(String id) throws FailWhale {
		return Longer.one(call(new Http("GET", API + "longer.json").param("id", id)));
	}

	/**
	 * Keeps a long post by that Twitter user; the answer holds truncated (the text to tweet, ending
	 * in its "(cont)" link), id, token and short_url.
	 */
	public Longer longer(long uid, String text) throws FailWhale {
		return Longer.one(call(new Http("POST", API + "longer.json").param("uid", uid).param("text", text)));
	}

	/** Tells the long post which status carries it; token is the one longer(uid, text) gave. */
	public void link(String longer_id, long status_id, String token) throws FailWhale {
		// Ties the long post to the status that carries its truncated text.
		call(new Http("POST", API + "link.json").param("id", longer_id).param("status_id", status_id).param("token", token));
	}

	/** Deletes the account's long post with that id. */
	public void longer_delete(String id) throws FailWhale {
		call(new Http("POST", API + "delete.json").param("id", id));
	}

	/** Signs in to the service with an e-mail address; returns its token. A refused password is a FailWhale with fail 401. */
	public static String sign_in(String email, String password) throws FailWhale {
		try {
			// Static and not sent through call(), so it never carries Echo headers. An answer
			// without "token" throws JSONException, which becomes a FailWhale.
			return new JSONObject(new Http("POST", API + "sign_in.json").param("email", email).param("password", password).run()).getString("token");
		} catch (JSONException e) {
			throw new FailWhale(e);
		}
	}

	/**
	 * Each call signs a new Echo header, with a fresh nonce and timestamp.
	 */
	private String call(Http req) throws FailWhale {
		if (account != null)
			req.header("X-Auth-Service-Provider", TwitterRestClient.VERIFY_CREDENTIALS)
				.header("X-Verify-Credentials-Authorization", TwitterRestClient.echo_header(account));
		return req.run();
	}
}
