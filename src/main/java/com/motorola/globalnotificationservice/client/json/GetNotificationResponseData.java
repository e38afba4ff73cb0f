/*
 * Carries the answer to a notification fetch and converts it to and from JSON with Gson, which
 * maps each instance field by its Java name. The top level holds an overall error code, URL and
 * text plus a list of per-app-id blocks. Each block repeats the error fields for its own app id,
 * holds a boolean named more, and lists message entries with campaign, locale, ids, a tag and a
 * payload. Lists start empty in the constructors and are handed out and replaced by reference, so
 * callers either fill them in place or swap them wholesale.
 */
package com.motorola.globalnotificationservice.client.json;

import com.google.gson.Gson;
import com.motorola.globalnotificationservice.common.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class GetNotificationResponseData {

	/**
	 * Static, so Gson omits it from the JSON; it is read through getVersion.
	 */
	private static final int version = 1;

	private List<AppidMessageDetails> appidMessageDetails;

	/**
	 * Status for the whole response; each AppidMessageDetails also has its own code, so a caller
	 * may need to check both levels.
	 */
	private ErrorCode code;

	private String errorUrl;

	private String errorText;

	/**
	 * Gson calls this no-argument constructor, so JSON that lacks appidMessageDetails yields an
	 * empty list, not null.
	 */
	public GetNotificationResponseData() {
		appidMessageDetails = new ArrayList<AppidMessageDetails>();
	}

	public static int getVersion() {
		return version;
	}

	public String toJson() {
		Gson gson = new Gson();
		String jsonOutput = gson.toJson(this);
		return jsonOutput;
	}

	/**
	 * A null input throws NullPointerException from toString before any parsing.
	 */
	public static GetNotificationResponseData fromJson(String jsonInput) {
		Gson gson = new Gson();
		GetNotificationResponseData msg = gson.fromJson(jsonInput.toString(),
				GetNotificationResponseData.class);
		return msg;
	}

	public List<AppidMessageDetails> getAppidMessageDetails() {
		return appidMessageDetails;
	}

	public void setAppidMessageDetails(List<AppidMessageDetails> appidMessageDetails) {
		this.appidMessageDetails = appidMessageDetails;
	}

	/**
	 * One message entry under an app id; with no explicit constructor, Gson uses the implicit one,
	 * and any string the JSON leaves out stays null.
	 */
	public static class NotificationMessageDetails {
		private String campaignid;
		private String locale;
		private String messageid;
		private String extraStringTag;
		private String campaignMessageid;
		/**
		 * Zero when absent from the JSON, since the field is a primitive.
		 */
		private long notifStoreMessageid;

		/**
		 * Also printed in full by toString, so logging an instance writes out the whole payload.
		 */
		private String payload;

		public long getNotifStoreMessageid() {
			return notifStoreMessageid;
		}

		public void setNotifStoreMessageid(long notifStoreMessageid) {
			this.notifStoreMessageid = notifStoreMessageid;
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

		public String getExtraStringTag() {
			return extraStringTag;
		}

		public void setExtraStringTag(String extraStringTag) {
			this.extraStringTag = extraStringTag;
		}

		@Override
		public String toString() {
			return "NotificationMessageDetails [campaignMessageid=" + campaignMessageid
					+ ", campaignid=" + campaignid + ", extraStringTag=" + extraStringTag
					+ ", locale=" + locale + ", messageid=" + messageid + ", notifStoreMessageid="
					+ notifStoreMessageid + ", payload=" + payload + "]";
		}

		public String getPayload() {
			return payload;
		}

		public void setPayload(String payload) {
			this.payload = payload;
		}

	}

	public static class AppidMessageDetails {
		public AppidMessageDetails() {
		}

		/**
		 * Gson uses this capitalised field name as the JSON key, so renaming the field changes the
		 * wire format; although it is package-private, Gson still serializes it.
		 */
		List<NotificationMessageDetails> NotificationMessageDetails = new ArrayList<NotificationMessageDetails>();

		private String appid;

		private ErrorCode code;

		private String errorUrl;

		private String errorText;

		/**
		 * Defaults to false when the JSON omits it.
		 */
		private boolean more;

		public ErrorCode getCode() {
			return code;
		}

		public void setCode(ErrorCode code) {
			this.code = code;
		}

		public String getErrorText() {
			return errorText;
		}

		public void setErrorText(String errorText) {
			this.errorText = errorText;
		}

		public String getErrorUrl() {
			return errorUrl;
		}

		public void setErrorUrl(String errorUrl) {
			this.errorUrl = errorUrl;
		}

		public boolean isMore() {
			return more;
		}

		public void setMore(boolean more) {
			this.more = more;
		}

		public List<NotificationMessageDetails> getNotificationMessageDetails() {
			return NotificationMessageDetails;
		}

		/**
		 * Replaces the list with the caller's own instance; no copy is made.
		 */
		public void setNotificationMessageDetails(
				List<NotificationMessageDetails> notificationMessageDetails) {
			NotificationMessageDetails = notificationMessageDetails;
		}

		@Override
		public String toString() {
			return "AppidMessageDetails [NotificationMessageDetails=" + NotificationMessageDetails
					+ ", appid=" + appid + ", code=" + code + ", errorText=" + errorText
					+ ", errorUrl=" + errorUrl + ", more=" + more + "]";
		}

		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

	}

	@Override
	public String toString() {
		// Labels errorText as text in this output rather than by its field name.
		return "GetNotificationResponseData [appidMessageDetails=" + appidMessageDetails + ""
				+ ", code=" + code + ", errorUrl=" + errorUrl + ", text=" + errorText + "]";
	}

	public ErrorCode getCode() {
		return code;
	}

	public void setCode(ErrorCode code) {
		this.code = code;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorText(String text) {
		this.errorText = text;
	}

	public String getErrorUrl() {
		return errorUrl;
	}

	public void setErrorUrl(String errorUrl) {
		this.errorUrl = errorUrl;
	}

}
