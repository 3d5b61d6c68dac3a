/*
 * The reply holding PersonTalkBean entries under data. Either data or its list stays null when the
 * reply omits it.
 */
package com.cybetec.service;

import java.io.Serializable;
import java.util.List;

import com.cjtx.framework.net.volley.BaseResponse;

public class ListTalkResp extends BaseResponse {

	private static final long serialVersionUID = -6120373630236679771L;

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 8941522276725922151L;

		private List<PersonTalkBean> list;

		public List<PersonTalkBean> getList() {
			return list;
		}

		public void setList(List<PersonTalkBean> list) {
			this.list = list;
		}

	}

}
