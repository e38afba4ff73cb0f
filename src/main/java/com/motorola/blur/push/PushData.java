/*
 * An immutable holder for one string from a push's pushData array.
 */
package com.motorola.blur.push;

/**
 * One data item of an app's push.
 */
public class PushData {
	private final String data;

	public PushData(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
