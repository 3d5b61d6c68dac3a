/* Stand-in for the cjtx network framework: the callback types its requests report to. */
package com.cjtx.framework.net.volley;

public class Response {

	private Response() {
	}

	/** Receives the parsed response of a request, on the main thread. */
	public interface Listener<T> {
		void onResponse(T response);
	}

	/** Receives the error of a failed request, on the main thread. */
	public interface ErrorListener {
		void onErrorResponse(VolleyError error);
	}
}
