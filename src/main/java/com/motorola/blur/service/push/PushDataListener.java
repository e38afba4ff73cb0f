/*
 * Callback for push data items. It is paired with an AppDataFilter, whose matches method decides
 * which items reach it.
 */
package com.motorola.blur.service.push;

import com.motorola.blur.push.PushDataParser;

/**
 * Receives the push data items whose AppDataFilter matched.
 */
public interface PushDataListener {
	public void onPushDataReceived(PushDataParser.AppData appData);

	public interface AppDataFilter {
		public boolean matches(PushDataParser.AppData appData);
	}
}
