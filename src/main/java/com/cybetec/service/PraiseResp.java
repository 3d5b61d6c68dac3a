/*
 * A reply with no fields beyond BaseResponse, shared by the requests here whose answers carry no
 * data of their own.
 */
package com.cybetec.service;

import com.cjtx.framework.net.volley.BaseResponse;

public class PraiseResp extends BaseResponse {

	private static final long serialVersionUID = 3953534150356888952L;

}
