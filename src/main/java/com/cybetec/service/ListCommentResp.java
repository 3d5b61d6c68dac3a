/*
 * The reply holding PersonMessageBean entries under data, the same shape ListMessageResp uses.
 * Either data or its list stays null when the reply omits it.
 */
package com.cybetec.service;

import java.io.Serializable;
import java.util.List;

import com.cjtx.framework.net.volley.BaseResponse;

public class ListCommentResp extends BaseResponse {

	private static final long serialVersionUID = -3694891758723939577L;

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 4263862597268821456L;

		private List<PersonMessageBean> list;

		public List<PersonMessageBean> getList() {
			return list;
		}

		public void setList(List<PersonMessageBean> list) {
			this.list = list;
		}

	}

}
