/*
 * The reply shape whose data holds a plain list of strings, alongside the common BaseResponse
 * fields. Either data or its list stays null when the reply omits it.
 */
package com.cybetec.service;

import java.io.Serializable;
import java.util.List;

import com.cjtx.framework.net.volley.BaseResponse;

public class GetDBKeyResp extends BaseResponse {

	private static final long serialVersionUID = -2572024171614735723L;

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 2009951776492342013L;

		private List<String> list;

		public List<String> getList() {
			return list;
		}

		public void setList(List<String> list) {
			this.list = list;
		}

	}

}
