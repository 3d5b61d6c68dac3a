/*
 * The reply to login, friend, list-anyone and search requests: data holds one page of
 * PersonInfoBean entries and a Page with the total page count. Either level may be null when the
 * reply omits it.
 */
package com.cybetec.service;

import java.io.Serializable;
import java.util.List;

import com.cjtx.framework.net.volley.BaseResponse;

public class LoginResp extends BaseResponse {

	private static final long serialVersionUID = -6907145164057095462L;

	private Data data;

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data implements Serializable {

		private static final long serialVersionUID = -776448854689784673L;

		private List<PersonInfoBean> list;
		private Page page;

		public List<PersonInfoBean> getList() {
			return list;
		}

		public void setList(List<PersonInfoBean> list) {
			this.list = list;
		}

		public Page getPage() {
			return page;
		}

		public void setPage(Page page) {
			this.page = page;
		}

	}

	public static class Page implements Serializable {

		private static final long serialVersionUID = -7973436077787560320L;

		/**
		 * A primitive int, so a reply without this field reads as 0.
		 */
		private int pagecount;

		public int getPagecount() {
			return pagecount;
		}

		public void setPagecount(int pagecount) {
			this.pagecount = pagecount;
		}

	}

}
