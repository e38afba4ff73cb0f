/*
 * Turns a push JSON string into a list of AppData, one per appData entry. Along the way it checks
 * and records the push's sequence id through the injected store and listeners. createAppData
 * builds an AppData for raw stanza data instead.
 */
package com.motorola.blur.push;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the text of a push data extension, a JSON object such as
 * {"seq":12,"appData":[{"appId":"Sync","dataType":"APP","pushData":["10","20"]}]}.
 * "seq" is the push's sequence id: the last one is kept in the SequenceDataStore, and a push
 * whose id does not follow it is reported to the OutOfSequenceListeners.
 */
public class PushDataParser {
	private final SequenceDataStore store;
	/**
	 * Listeners are only added, never removed, and they are called on the thread that runs parse.
	 */
	private final ArrayList<OutOfSequenceListener> outOfSequenceListeners = new ArrayList<OutOfSequenceListener>();

	public interface SequenceDataStore {
		public int retrieve();
		public void store(int sequenceId);
	}

	public interface OutOfSequenceListener {
		public void onOutOfSequence();
	}

	public static class ParsingException extends Exception {
		public ParsingException(Throwable cause) {
			super(cause);
		}
	}

	public static class AppData {
		public String appId;
		public String dataType;
		/**
		 * The whole stanza, for data that did not come as push data.
		 */
		public String xmppdata;
		public List<PushData> pushDataList = new ArrayList<PushData>();
	}

	public PushDataParser(SequenceDataStore store) {
		this.store = store;
	}

	public void registerOutOfSequenceListener(OutOfSequenceListener listener) {
		outOfSequenceListeners.add(listener);
	}

	public ArrayList<AppData> parse(String data) throws ParsingException {
		ArrayList<AppData> result = new ArrayList<AppData>();
		try {
			JSONObject push = new JSONObject(data);
			if (push.has("seq")) {
				int seq = push.getInt("seq");
				int last = store.retrieve();
				// A stored id of 0 or less counts as no earlier push; after a stored 12, a seq of
				// 13 passes and a seq of 14 tells every listener.
				if (last > 0 && seq != last + 1) {
					for (OutOfSequenceListener listener : outOfSequenceListeners) {
						listener.onOutOfSequence();
					}
				}
				// The new id is stored even when out of sequence, so the next check follows from
				// it. It is stored before appData is read, so a push that then fails still
				// advances the id.
				store.store(seq);
			}
			JSONArray apps = push.getJSONArray("appData");
			for (int i = 0; i < apps.length(); i++) {
				JSONObject app = apps.getJSONObject(i);
				AppData appData = new AppData();
				appData.appId = app.getString("appId");
				// A missing dataType stays null, and a missing pushData array leaves the list
				// empty.
				appData.dataType = app.optString("dataType", null);
				JSONArray items = app.optJSONArray("pushData");
				for (int j = 0; items != null && j < items.length(); j++) {
					appData.pushDataList.add(new PushData(items.getString(j)));
				}
				result.add(appData);
			}
		} catch (JSONException e) {
			// Malformed JSON, or a missing appData or appId, fails the whole push with no partial
			// result.
			throw new ParsingException(e);
		}
		return result;
	}

	public AppData createAppData(int appID, String xml) {
		AppData appData = new AppData();
		appData.appId = Integer.toString(appID);
		appData.xmppdata = xml;
		return appData;
	}
}
