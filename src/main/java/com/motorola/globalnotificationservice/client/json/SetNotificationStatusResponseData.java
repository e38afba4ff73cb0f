/*
 * Reply to a status update that holds an error code, error URL, error text and a tag string,
 * converted to and from JSON with Gson by field name. It has no constructor or lists, so every
 * field starts null and is set either through its setter or by parsing.
 */
package com.motorola.globalnotificationservice.client.json;

import com.google.gson.Gson;
import com.motorola.globalnotificationservice.common.ErrorCode;

public class SetNotificationStatusResponseData {

	private String extraStringTag;

	/**
	 * Static, so it never appears in the JSON; it is read through getVersion.
	 */
	private static final int version = 1;

	private ErrorCode code;

	private String errorUrl;

	private String errorText;

	@Override
	public String toString() {
		return "SetNotificationStatusResponseData [code=" + code + ", errorText=" + errorText
				+ ", errorUrl=" + errorUrl + ", extraStringTag=" + extraStringTag + "]";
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

	public String getExtraStringTag() {
		return extraStringTag;
	}

	public void setExtraStringTag(String extraStringTag) {
		this.extraStringTag = extraStringTag;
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
	 * A null input throws NullPointerException at toString, and by Gson's default any unknown JSON
	 * keys are ignored.
	 */
	public static SetNotificationStatusResponseData fromJson(String jsonInput) {
		Gson gson = new Gson();
		SetNotificationStatusResponseData msg = gson.fromJson(jsonInput.toString(),
				SetNotificationStatusResponseData.class);
		return msg;
	}

}
