package com.solledor.net;

/**
 * A failed call to a web service: no network, an HTTP error or an answer that does not parse.
 * fail holds the HTTP status (or the service's own error code where a client reads one, e.g. 16
 * when a Facebook token has expired), 0 when no answer came; body holds the answer text, if any.
 */
public class FailWhale extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * FacebookRestClient.call may replace the HTTP status here with Facebook's error code.
	 */
	public int fail;
	public String body;

	/** The message is the cause's, e.g. "java.net.SocketTimeoutException: Connection timed out". */
	public FailWhale(Throwable cause) {
		// fail stays 0 and body null: no answer came.
		super(cause);
	}

	/** An error answer; the message reads "HTTP 401: <body>". */
	public FailWhale(int fail, String body) {
		super("HTTP " + fail + ": " + body);
		this.fail = fail;
		this.body = body;
	}
}
