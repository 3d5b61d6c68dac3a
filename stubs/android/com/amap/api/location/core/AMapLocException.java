/* Stand-in for the AMap location SDK: the error state of a location fix (code 0: no error). */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int ERROR_CODE_NONE = 0;

	private final int mErrorCode;

	public AMapLocException(int errorCode) {
		super("error code " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
