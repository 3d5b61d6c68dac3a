/* Stand-in for the cjtx network framework: the error handed to a Response.ErrorListener. */
package com.cjtx.framework.net.volley;

public class VolleyError extends Exception {

	private static final long serialVersionUID = 1L;

	public VolleyError(Throwable cause) {
		super(cause);
	}
}
