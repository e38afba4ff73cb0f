/*
 * Holds a request made of a list of entries, each pairing an app id with a stored message id and a
 * page size, and turns it to and from JSON with Gson. Gson works by reflection over the instance
 * fields, so each field name becomes a JSON key.
 */
package com.motorola.globalnotificationservice.client.json;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GetNotificationRequestData {

	/**
	 * Static, so Gson leaves it out of the JSON; only getVersion exposes it.
	 */
	private static final int VERSION = 1;

	List<AppidNotifStoreMessageid> appidNotifStoreMessageidPageSizeList;

	/**
	 * Gson uses this no-argument constructor, so JSON that lacks the list field deserializes to an
	 * empty list rather than null.
	 */
	public GetNotificationRequestData() {
		appidNotifStoreMessageidPageSizeList = new ArrayList<AppidNotifStoreMessageid>();

	}

	public static class AppidNotifStoreMessageid {
		private String appid;

		public AppidNotifStoreMessageid() {
		}

		/**
		 * Primitive fields like this one and pageSize read back as 0 when the JSON omits them.
		 */
		private long notifStoreMessageid;

		private int pageSize;

		@Override
		public String toString() {
			return "AppidNotifStoreMessageid [appid=" + appid + ", notifStoreMessageid="
					+ notifStoreMessageid + ", pageSize=" + pageSize + "]";
		}

		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

		public long getNotifStoreMessageid() {
			return notifStoreMessageid;
		}

		public void setNotifStoreMessageid(long notifStoreMessageid) {
			this.notifStoreMessageid = notifStoreMessageid;
		}

		public int getPageSize() {
			return pageSize;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

	}

	@Override
	public String toString() {
		return "GetNotificationRequestData [appidNotifStoreMessageidPageSizeList="
				+ appidNotifStoreMessageidPageSizeList + "]";
	}

	public List<AppidNotifStoreMessageid> getAppidNotifStoreMessageidPageSizeList() {
		return appidNotifStoreMessageidPageSizeList;
	}

	/**
	 * Stores the given list itself, not a copy, so later changes by the caller show up here and in
	 * toJson.
	 */
	public void setAppidNotifStoreMessageidPageSizeList(
			List<AppidNotifStoreMessageid> appidNotifStoreMessageidPageSizeList) {
		this.appidNotifStoreMessageidPageSizeList = appidNotifStoreMessageidPageSizeList;
	}

	public static int getVersion() {
		return VERSION;
	}

	public String toJson() {
		Gson gson = new Gson();
		String jsonOutput = gson.toJson(this);
		return jsonOutput;
	}

	/**
	 * Calls toString on the input, so a null argument throws NullPointerException before Gson is
	 * reached.
	 */
	public static GetNotificationRequestData fromJson(String jsonInput) {
		Gson gson = new Gson();
		GetNotificationRequestData msg = gson.fromJson(jsonInput.toString(),
				GetNotificationRequestData.class);
		return msg;
	}

}
