package com.solledor.net;

import com.solledor.util.Base64;

import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a request signing (HMAC-SHA1): adds the Authorization header to a request. The
 * signature covers the real URL (before any solledor.server routing) and the parameters, unless a
 * raw body is sent.
 */
final class OAuth {
	private static final SecureRandom random = new SecureRandom();

	/** token and token_secret may be null (e.g. the xAuth call that asks for them). */
	static Http sign(Http req, String consumer_key, String consumer_secret, String token, String token_secret, Map<String,String> extra) {
		// Sorted by key, the order in which both the signed parameter string and the header list
		// them.
		TreeMap<String,String> oauth = new TreeMap<String,String>();
		oauth.put("oauth_consumer_key", consumer_key);
		oauth.put("oauth_nonce", Long.toHexString(random.nextLong()));
		oauth.put("oauth_signature_method", "HMAC-SHA1");
		oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		oauth.put("oauth_version", "1.0");
		if (token != null) oauth.put("oauth_token", token);
		// Put last, so extra fields can replace the standard OAuth ones.
		if (extra != null) oauth.putAll(extra);

		// Keys are encoded before sorting. A request parameter with the same encoded name as an
		// OAuth field replaces it.
		TreeMap<String,String> all = new TreeMap<String,String>();
		for (Map.Entry<String,String> e : oauth.entrySet())
			all.put(Http.encode(e.getKey()), Http.encode(e.getValue()));
		// With a raw body, the request parameters are not signed.
		if (req.body == null)
			for (Map.Entry<String,String> e : req.params.entrySet())
				all.put(Http.encode(e.getKey()), Http.encode(e.getValue()));
		StringBuilder ps = new StringBuilder();
		for (Map.Entry<String,String> e : all.entrySet()) {
			if (ps.length() > 0) ps.append('&');
			ps.append(e.getKey()).append('=').append(e.getValue());
		}
		String base = req.method + "&" + Http.encode(req.url) + "&" + Http.encode(ps.toString());
		// Without a token the key still ends in "&", e.g. "secret&".
		String key = Http.encode(consumer_secret) + "&" + (token_secret == null ? "" : Http.encode(token_secret));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			// Added only after the base string is built, so the signature never covers itself.
			oauth.put("oauth_signature", Base64.encode(mac.doFinal(base.getBytes("UTF-8"))));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		StringBuilder h = new StringBuilder("OAuth ");
		for (Map.Entry<String,String> e : oauth.entrySet()) {
			// "OAuth " is 6 characters, so anything longer means a pair is already there.
			if (h.length() > 6) h.append(", ");
			h.append(Http.encode(e.getKey())).append("=\"").append(Http.encode(e.getValue())).append('"');
		}
		return req.header("Authorization", h.toString());
	}
}
