package com.solledor.stub;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** An answer of a stand-in: status, content type and body. */
public final class Response {
	public final int status;
	public final String type;
	public final byte[] body;

	public Response(int status, String type, byte[] body) {
		this.status = status;
		this.type = type;
		this.body = body;
	}

	/** A JSON answer; json is a JSONObject, a JSONArray or JSON text. */
	public static Response json(Object json) {
		return json(200, json);
	}

	public static Response json(int status, Object json) {
		return new Response(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	public static Response text(int status, String text) {
		return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** {"error": message}, the shape most of the services use. */
	public static Response error(int status, String message) {
		try {
			return json(status, new JSONObject().put("error", message));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
