package com.solledor.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP core of the clients: one request (method, URL, parameters, headers), sent on
 * HttpURLConnection. GET and DELETE send the parameters in the query, POST and PUT as a form body
 * unless a raw body is set. Any failure (no network, HTTP status >= 300, unreadable answer) is a
 * FailWhale keeping the status and the body. With the system property solledor.server set, a
 * request for http(s)://HOST/PATH goes to SERVER/HOST/PATH.
 */
public final class Http {
	final String method;
	final String url;
	final LinkedHashMap<String,String> params = new LinkedHashMap<String,String>();
	final LinkedHashMap<String,String> headers = new LinkedHashMap<String,String>();
	byte[] body;
	String content_type;

	Http(String method, String url) {
		this.method = method;
		this.url = url;
	}

	/** A null value is left out. */
	Http param(String name, Object value) {
		if (value != null) params.put(name, String.valueOf(value));
		return this;
	}

	Http params(Map<String,String> more) {
		params.putAll(more);
		return this;
	}

	Http header(String name, String value) {
		headers.put(name, value);
		return this;
	}

	/** A raw body (e.g. multipart); the parameters then go in the query. */
	Http body(byte[] body, String content_type) {
		this.body = body;
		this.content_type = content_type;
		return this;
	}

	/** Whether the parameters travel in the query (and so in an OAuth signature). */
	boolean params_in_query() {
		// Once a raw body is set, the parameters can only travel in the query.
		return body != null || method.equals("GET") || method.equals("DELETE");
	}

	/** Sends the request and returns the answer's body. */
	String run() throws FailWhale {
		String q = query(params);
		boolean in_query = params_in_query();
		// Joins with "&" when the URL already carries a query.
		String u = in_query && q.length() > 0 ? url + (url.indexOf('?') < 0 ? "?" : "&") + q : url;
		try {
			HttpURLConnection c = open(method, u);
			for (Map.Entry<String,String> h : headers.entrySet())
				c.setRequestProperty(h.getKey(), h.getValue());
			// POST and PUT without a raw body always send a form body, an empty one when there are
			// no parameters.
			byte[] out = in_query ? body : q.getBytes("UTF-8");
			if (out != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", in_query ? content_type : "application/x-www-form-urlencoded");
				OutputStream os = c.getOutputStream();
				os.write(out);
				os.close();
			}
			return answer(c);
		} catch (IOException e) {
			throw new FailWhale(e);
		}
	}

	/** A connection for the URL, routed to solledor.server when it is set. */
	static HttpURLConnection open(String method, String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(route(url)).openConnection();
		c.setRequestMethod(method);
		// 30 s to connect and 60 s to read, in milliseconds.
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		return c;
	}

	/** The URL the request goes to: SERVER/HOST/PATH while solledor.server is set, unless it is there already. */
	public static String route(String url) {
		String server = System.getProperty("solledor.server");
		int i = url.indexOf("://");
		if (server == null || server.length() == 0 || i < 0) return url;
		while (server.endsWith("/")) server = server.substring(0, server.length() - 1);
		// A URL that already points at the server is not routed twice.
		if (url.startsWith(server + "/")) return url;
		return server + "/" + url.substring(i + 3);
	}

	/** Reads the answer of a sent request; a status >= 300 throws it as a FailWhale. */
	static String answer(HttpURLConnection c) throws FailWhale {
		try {
			int status = c.getResponseCode();
			// Error statuses carry their text on the error stream, which may be null and then
			// reads as "". A 3xx status is read from the normal stream and still throws.
			String s = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
			if (status >= 300) throw new FailWhale(status, s);
			return s;
		} catch (IOException e) {
			throw new FailWhale(e);
		} finally {
			// The connection is released on success and on failure alike.
			c.disconnect();
		}
	}

	static String read(InputStream in) throws IOException {
		if (in == null) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		// The answer is decoded as UTF-8 whatever charset the server names.
		return out.toString("UTF-8");
	}

	/** RFC 3986 percent-encoding, as OAuth needs it. */
	static String encode(String s) {
		try {
			// URLEncoder's form encoding is turned into RFC 3986 encoding. For example, "a b*~"
			// first becomes "a+b*%7E" and ends as "a%20b%2A~".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	static String query(Map<String,String> params) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String,String> p : params.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			sb.append(encode(p.getKey())).append('=').append(encode(p.getValue()));
		}
		return sb.toString();
	}
}
