/*
 * The reply holding NviDataBean position records under data. Either data or its list stays null
 * when the reply omits it, so callers check both levels before iterating.
 */
package com.cybetec.service;

import java.io.Serializable;
import java.util.List;

import com.cjtx.framework.net.volley.BaseResponse;

public class GetNviDataResp extends BaseResponse {

	private static final long serialVersionUID = 7893788405184598860L;

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = 6890707648131396650L;

		private List<NviDataBean> list;

		public List<NviDataBean> getList() {
			return list;
		}

		public void setList(List<NviDataBean> list) {
			this.list = list;
		}

	}

}
