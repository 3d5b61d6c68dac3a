/*
 * A reply type adding no fields or methods to BaseResponse.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.BaseResponse;

public class SendFeatureResp extends BaseResponse {

	private static final long serialVersionUID = 7976412956960638048L;

}
