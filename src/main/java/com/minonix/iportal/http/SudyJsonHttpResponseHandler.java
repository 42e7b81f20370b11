/*
 * Turns the raw byte callbacks of AsyncHttpResponseHandler into JSONObject callbacks, which
 * subclasses override instead. Both paths share parse, which decodes the body as UTF-8.
 */
package com.minonix.iportal.http;

import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Reads the server's answer as a JSON object. An empty body arrives as null; a body that is not
 * JSON turns a success into a failure with the parse error.
 */
public class SudyJsonHttpResponseHandler extends AsyncHttpResponseHandler {

	/**
	 * Final, so subclasses cannot skip the JSON step; they override the JSONObject overloads below
	 * instead.
	 */
	@Override
	public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			onSuccess(statusCode, headers, parse(responseBody));
		} catch (JSONException e) {
			// The parse error replaces the success. For a 200 response with body [1], the subclass
			// sees onFailure with status 200, the JSONException and a null error response.
			onFailure(statusCode, headers, e, null);
		}
	}

	@Override
	public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		JSONObject json = null;
		try {
			json = parse(responseBody);
		} catch (JSONException e) {
			// the error body is not JSON: the handler gets null
		}
		// The original network error is always passed on; only the body may turn into null.
		onFailure(statusCode, headers, error, json);
	}

	/**
	 * The default does nothing, so a subclass needs to override only the callbacks it uses.
	 */
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	}

	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
	}

	private static JSONObject parse(byte[] body) throws JSONException {
		if (body == null || body.length == 0) {
			return null;
		}
		// Decodes as UTF-8 whatever charset the response headers name.
		return new JSONObject(new String(body, StandardCharsets.UTF_8));
	}
}
