/* Stand-in for the cjtx network framework: the common part of every JSON reply (subclasses add data). */
package com.cjtx.framework.net.volley;

import java.io.Serializable;

public class BaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private int status;
	private String message;
	private String version;

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public String getVersion() {
		return version;
	}
}
