/*
 * Stand-in for the cjtx network framework: a Volley request that POSTs its params as JSON and
 * parses the JSON reply into the given class with Gson.
 */
package com.cjtx.framework.net.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;

public class GsonRequest<T> extends Request<T> {

	private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";
	private static final Gson GSON = new Gson();

	private final Object mParams;
	private final Class<T> mClazz;
	private final Response.Listener<Object> mListener;

	public GsonRequest(String url, Object params, Class<T> clazz,
			Response.Listener<Object> listener, Response.ErrorListener errorListener) {
		super(Method.POST, url, wrapErrorListener(errorListener));
		mParams = params;
		mClazz = clazz;
		mListener = listener;
		setShouldCache(false);
	}

	/** Hands Volley's errors on to the app's listener as this package's VolleyError. */
	private static com.android.volley.Response.ErrorListener wrapErrorListener(
			final Response.ErrorListener errorListener) {
		return new com.android.volley.Response.ErrorListener() {
			@Override
			public void onErrorResponse(com.android.volley.VolleyError error) {
				if (errorListener != null) {
					errorListener.onErrorResponse(new VolleyError(error));
				}
			}
		};
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		return GSON.toJson(mParams).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, StandardCharsets.UTF_8);
			T result = GSON.fromJson(json, mClazz);
			if (result == null) {
				// An empty body gives no object to hand on.
				return com.android.volley.Response.error(new ParseError(response));
			}
			return com.android.volley.Response.success(result,
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (JsonParseException e) {
			return com.android.volley.Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
