/*
 * Flat request that records a status text for one notification, which it identifies by device,
 * app, message, campaign and stored message ids plus a locale, and converts to and from JSON with
 * Gson. Every instance field maps to a JSON key of the same name. Because there is no explicit
 * constructor, unset strings are null and the stored message id is 0.
 */
package com.motorola.globalnotificationservice.client.json;

import com.google.gson.Gson;

public class SetNotificationStatusRequestData {

	private String messageid;

	private String deviceid;

	/**
	 * A primitive long, so it serializes as 0 when never set and reads back as 0 when the JSON
	 * omits it.
	 */
	private long notifStoreMessageid;

	private String campaignid;

	private String campaignMessageid;

	private String appid;

	private String statusText;

	private String locale;

	/**
	 * Static, so Gson skips it; only getVersion exposes it.
	 */
	private static final int VERSION = 1;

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

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getCampaignid() {
		return campaignid;
	}

	public void setCampaignid(String campaignid) {
		this.campaignid = campaignid;
	}

	public String getCampaignMessageid() {
		return campaignMessageid;
	}

	public void setCampaignMessageid(String campaignMessageid) {
		this.campaignMessageid = campaignMessageid;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public static int getVersion() {
		return VERSION;
	}

	@Override
	public String toString() {
		// Prints the label SetStatusRequestData, not the class name.
		return "SetStatusRequestData [appid=" + appid + ", campaignMessageid=" + campaignMessageid
				+ ", campaignid=" + campaignid + ", deviceid=" + deviceid + ", locale=" + locale
				+ ", messageid=" + messageid + ", notifStoreMessageid=" + notifStoreMessageid
				+ ", statusText=" + statusText + "]";
	}

	/**
	 * Each call builds a new Gson; by Gson's default, fields that are null are left out of the
	 * output.
	 */
	public String toJson() {
		Gson gson = new Gson();
		String jsonOutput = gson.toJson(this);
		return jsonOutput;
	}

	/**
	 * Parses into a new instance; a null input throws NullPointerException at toString.
	 */
	public static SetNotificationStatusRequestData fromJson(String jsonInput) {
		Gson gson = new Gson();
		SetNotificationStatusRequestData msg = gson.fromJson(jsonInput.toString(),
				SetNotificationStatusRequestData.class);
		return msg;
	}

}
