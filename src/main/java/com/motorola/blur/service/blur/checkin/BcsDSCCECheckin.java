/*
 * Collects device check-in data from the CCECheckin content provider and turns it into protocol
 * Event and Stat lists for upload. Regular check-ins read stored events within a count, size and
 * date window, then delete them by date. Stats are read per tag and later cleared by inserting
 * negated rows. update() records uptime deltas, copies new kernel event-log entries and logs a
 * wall-clock time basis. configure() swaps the shared config that gates misc and kernel logging
 * and pushes its limits to the provider as properties.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.EventLog;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Version;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;
import com.motorola.provider.checkin.CCECheckin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BcsDSCCECheckin extends BcsDSBase {
	private final ContentResolver _resolver;
	/**
	 * Volatile because configure() may replace it while other methods read it; stats, clearStats,
	 * logKernelEvents and the upload-limit string all read this field rather than a passed-in
	 * config.
	 */
	private volatile IBcsConfig _config;
	/**
	 * Baselines for updateUptime(); each call reports the time since these values, then moves them
	 * forward by the amount reported.
	 */
	private long _realtime;
	private long _uptime;

	private static final String rootStatusVersion = "1.0.0";
	private static final String rootStatusError = "unavailable ";
	private static final Map<String, String> deviceStatusRootMap = new HashMap<String, String>() {
		{
			put("qe 0/0", "1");
			put("qe 0/1", "2");
			put("qe 1/0", "3");
			put("qe 1/1", "4");
			put("qe 2/0", "5");
			put("qe 2/1", "6");
		}
	};

	public BcsDSCCECheckin(IBcsConfig config, ContentResolver r) {
		this._realtime = SystemClock.elapsedRealtime();
		this._uptime = SystemClock.uptimeMillis();
		this._resolver = r;
		this._config = config;
	}

	/**
	 * Only UPLOAD_LIMIT is handled: it logs the rule as an event in the provider, then returns a
	 * fresh two-event list. Any other type returns null.
	 */
	public IBcsDS.IEventList events(BcsCore.SpecialCheckinType ciType) {
		IBcsDS.IEventList list = null;

		switch (ciType) {
		case UPLOAD_LIMIT:
			logUploadLimitEvent();
			list = getUploadLimitRuleEvents();
			break;

		default:
			break;
		}

		return list;
	}

	/**
	 * Rows are read oldest first, ordered by date. A row outside the oldest/newest window, as
	 * EventList.inRange judges it, is skipped without using up count. The size budget is checked
	 * before each row, so the row that pushes size to zero or below is still included. Example:
	 * size 100 and values of length 60 and 50 yield both rows. Any exception makes the result null
	 * rather than a partial list.
	 */
	public IBcsDS.IEventList events(long count, long size, long oldest, long newest) {
		Cursor cursor = null;
		EventList events = null;

		try {
			cursor = _resolver.query(CCECheckin.Events.CONTENT_URI, null, null,
					null, "date");
			int tagIndex = cursor.getColumnIndex("tag");
			int valueIndex = cursor.getColumnIndex("value");
			int dateIndex = cursor.getColumnIndex("date");

			events = new EventList(oldest, newest);
			while (count-- > 0 && size > 0 && cursor.moveToNext()) {
				long date = cursor.getLong(dateIndex);
				if (!events.inRange(date)) {
					// Restores the count taken by the loop test, so skipped rows don't reduce the
					// quota.
					++count;
					continue;
				}

				CheckinProtocol.Event.Builder e = CheckinProtocol.Event.newBuilder();
				e.setTag(cursor.getString(tagIndex));
				String value = cursor.getString(valueIndex);
				size -= value.length();
				e.setValue(value);
				e.setTime(date);

				events.add(e.build());
			}
			Log.i("global frequency", "BcsDSCCECheckin.events found events "
					+ events.events().size());
		} catch (Exception e) {
			events = null;
			Log.wtf("global frequency", "BcsDSCCECheckin.events failed", e);
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return events;
	}

	/**
	 * Deletes every stored event dated at or before newest, whatever its tag.
	 */
	public void clearEvents(long newest) {
		try {
			_resolver.delete(CCECheckin.Events.CONTENT_URI,
					"date<=?", new String[] { Long
							.toString(newest) });
		} catch (Exception e) {
			Log.wtf("global frequency", "BcsDSCCECheckin.clearEvents failed", e);
		}
	}

	/**
	 * When misc logging is off this returns an empty list, not null; null means the query failed.
	 */
	public IBcsDS.IStatList stats() {
		Cursor cursor = null;
		StatList stats = null;

		try {
			stats = new StatList();
			if (!_config.reportMiscLogs()) {
				Log
						.d("global frequency",
								"BcsDSCCECheckin.stats Misc Logging disabled.");
				// The finally block still runs here, but the cursor is still null at this point.
				return stats;
			}

			cursor = _resolver.query(CCECheckin.Stats.CONTENT_URI, null, null,
					null, "tag");
			int tagIndex = cursor.getColumnIndex("tag");
			int countIndex = cursor.getColumnIndex("count");
			int sumIndex = cursor.getColumnIndex("sum");
			while (cursor.moveToNext()) {
				CheckinProtocol.Stat.Builder e = CheckinProtocol.Stat.newBuilder();
				e.setTag(cursor.getString(tagIndex));
				e.setCount(cursor.getInt(countIndex));
				e.setSum(cursor.getLong(sumIndex));
				stats.addStat(e.build());
			}
		} catch (Exception e) {
			Log.wtf("global frequency", "BcsDSCCECheckin.stats failed", e);
			stats = null;
		} finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
		}

		return stats;
	}

	/**
	 * Uses the same misc-logging gate as stats(), so stats are never cleared when they were not
	 * reported.
	 */
	public void clearStats(IBcsDS.IStatList list) {
		if (list == null) {
			return;
		}

		if (!_config.reportMiscLogs()) {
			Log
					.d("global frequency",
							"BcsDSCCECheckin.clearStats Reporting of misc logs disabled. Not clearing stats");
			return;
		}

		List<CheckinProtocol.Stat> stats = list.stats();
		if (stats == null || stats.isEmpty()) {
			return;
		}

		// Clears by bulk-inserting each reported stat with its count and sum negated, rather than
		// deleting rows. For example, a reported stat with count 3 and sum 120 is written as -3
		// and -120.
		try {
			final ContentValues[] output = new ContentValues[stats.size()];
			int i = 0;
			for (CheckinProtocol.Stat s : stats) {
				final ContentValues v = new ContentValues();
				v.put("tag", s.getTag());
				v.put("count", -s.getCount());
				v.put("sum", -s.getSum());
				output[i++] = v;
			}
			_resolver.bulkInsert(CCECheckin.Stats.CONTENT_URI, output);
		} catch (Exception e) {
			Log.wtf("global frequency", "BcsDSCCECheckin.clearStats failed", e);
		}
	}

	/**
	 * Order: uptime stats first, then kernel events, then the time-basis event.
	 */
	public void update(IBcsConfig config) {
		updateUptime();
		logKernelEvents(config.kernelEventTagsToLog(), config.tagsSentinel());
		logTimeBasis();
	}

	public String toString() {
		return "BcsDSCheckin";
	}

	/* ----------------------------------------------------- */

	private static final String PROPERTIES_TAG = "DEVICE_PROPERTIES";
	private static final String TIME_TAG = "DEVICE_TIME";
	private static final String DEV_ATTRIBS_TAG = "DEV_ATTRIBS";
	
	/**
	 * The properties string may be null, which string concatenation turns into
	 * "DEVICE_PROPERTIES:null".
	 */
	public String metaData() {
		String properties = getPropertiesString();
        String metaData = PROPERTIES_TAG + ":" + properties;
        return metaData;
    }

	private void updateUptime() {
		try {
			// Deltas since the last successful call, narrowed to int milliseconds. Example: base
			// 10000 and now 25000 give 15000 ms, reported as 15.0 seconds.
			int realtime = (int) (SystemClock.elapsedRealtime() - _realtime);
			int uptime = (int) (SystemClock.uptimeMillis() - _uptime);

			CCECheckin.updateStats(
					_resolver,
					CCECheckin.Stats.Tag.ELAPSED_REALTIME_SEC,
					0,
					(double) realtime / 1000.0f);
			CCECheckin.updateStats(
					_resolver,
					CCECheckin.Stats.Tag.ELAPSED_UPTIME_SEC,
					0,
					(double) uptime / 1000.0f);

			// Advances each base by exactly the delta reported, so the next call covers only new
			// time. If an exception is thrown first, the bases stay put and the time is counted on
			// a later call.
			_realtime += realtime;
			_uptime += uptime;
		} catch (Exception e) {
			Log.w("global frequency", "BcsDSCCECheckin.updateUptime failed", e);
		}
	}

	/**
	 * Replaces the shared config first, then writes the event limit, log level and tag lists to
	 * the provider as properties.
	 */
	public void configure(IBcsConfig config) {
		_config = config;
		set(CCECheckin.Properties.Tag.EVENT_LIMIT, Integer.toString(config.events()));
		set(CCECheckin.Properties.Tag.LOG_LEVEL, Integer.toString(config.logLevel()));
		set(CCECheckin.Properties.Tag.PROCESS_TAGS, config.processTagsToLog());
		set(CCECheckin.Properties.Tag.EVENT_TAGS, config.checkinEventTagsToLog());
	}

	/**
	 * Always returns true; a failure inside setProperty is not caught here.
	 */
	private boolean set(CCECheckin.Properties.Tag name, String value) {
		Log.d("global frequency", String.format(
				"BcsDSCCECheckin:set Tag: %s, Value: %s", name.toString(),
				value));
		CCECheckin.setProperty(_resolver, name, value);
		return true;
	}

	/**
	 * Writes a sentinel event carrying the current time as a marker, then reads every event for
	 * the given tags. Rows are collected only after the latest older sentinel and before this
	 * call's marker.
	 */
	private void logKernelEvents(int[] tags, final int sentinel) {
		if (tags == null) {
			Log.e("global frequency", "no tags to log");
			return;
		}

		try {
			if (_config.reportKernelLogs()) {
				final long marker = System.currentTimeMillis();
				EventLog.writeEvent(sentinel, marker);

				ArrayList<EventLog.Event> events = new ArrayList<EventLog.Event>();
				EventLog.readEvents(tags, events);
				Log.v("global frequency",
						"BcsDSCCECheckin.logKernelEvents: found events : "
								+ events.size());

				ArrayList<ContentValues> mapList = new ArrayList<ContentValues>();
				for (EventLog.Event event : events) {
					int tag = event.getTag();
					// A sentinel whose data equals this call's marker ends the scan. Any other
					// sentinel comes from an earlier call, so the rows gathered before it are
					// dropped.
					if (tag == sentinel) {
						Object data = event.getData();
						if (data != null && data.equals(marker)) {
							break;
						}
						Log
								.v("global frequency",
										"BcsDSCheckin.logKernelEvents: tossing events already logged "
												+ mapList.size());
						mapList.clear();
						continue;
					}

					// Falls back to the numeric tag when the event log has no name for it.
					String tagName = EventLog.getTagName(tag);
					if (tagName == null) {
						tagName = Integer.toString(tag);
					}

					Log
							.v("global frequency",
									"BcsDSCCECheckin.logKernelEvents: logging event "
											+ tagName);

					ContentValues row = new ContentValues();
					row.put("tag", tagName);
					// Event time is converted from nanoseconds to milliseconds, the unit the
					// check-in rows use.
					row.put("date", event.getTimeNanos() / 1000000);

					Object value = event.getData();
					if (value != null) {
						StringBuilder buffer = new StringBuilder();
						formatKernelEvent(value, buffer);
						row.put("value", buffer.toString());
					}
					mapList.add(row);
				}
				// The tagType=eventTags query parameter is added to the events URI for these
				// inserts only.
				Uri.Builder builder = CCECheckin.Events.CONTENT_URI.buildUpon();
				builder
						.appendQueryParameter(
								"tagType",
								"eventTags");

				_resolver.bulkInsert(builder.build(), mapList
						.toArray(new ContentValues[0]));
			} else {
				Log
						.i("global frequency",
								"BcsDSCCECheckin.logKernelEvents: Reporting of kernel logs is disabled");
			}
		} catch (Exception e) {
			Log.wtf("global frequency",
					"BcsDSCCECheckin.logKernelEvents", e);
		}
	}

	/**
	 * Writes the data as JSON-like text: arrays recurse into brackets with commas, numbers are
	 * bare and anything else is quoted. Example: Object[]{1, "a"} becomes [1,"a"].
	 */
	private void formatKernelEvent(Object event, StringBuilder buffer) {
		try {
			if (event == null) {
				buffer.append("null");
			} else if (event instanceof Object[]) {
				Object[] list = (Object[]) event;
				buffer.append("[");
				for (int i = 0; i < list.length; ++i) {
					if (i > 0) {
						buffer.append(",");
					}
					formatKernelEvent(list[i], buffer);
				}
				buffer.append("]");
			} else if (event instanceof Number) {
				buffer.append(event.toString());
			} else {
				buffer.append("\"");
				buffer.append(event.toString());
				buffer.append("\"");
			}
		} catch (Exception e) {
			Log.wtf("global frequency", "BcsDSCCECheckin.formatKernelEvent", e);
		}
	}

	private void logUploadLimitEvent() {

		String uploadLimitProperties = getUploadLimitEventString();
		if (uploadLimitProperties != null) {
			CCECheckin.logEvent(_resolver, BcsCore.SpecialCheckinType.UPLOAD_LIMIT
					.toString(), uploadLimitProperties);
		} else {
			Log
					.e(
							"global frequency",
							"BcsDSCCECheckin.logUploadLimitEvent failed to log UPLOAD_LIMIT event");
		}
	}

	/**
	 * Example: period 86400, size 1000 and uploaded 200 give "[ID=rule;ver=1.0;86400,1000,200;]".
	 */
	private String getUploadLimitEventString() {
		return "[ID=rule;ver=1.0;" + _config.uploadLimitRulePeriod() + ","
				+ _config.uploadLimitRuleSize() + ","
				+ _config.uploadLimitCurrentUploadedSize() + ";" + "]";
	}

	// Returns the properties string, or null if there is no blur id

	private String getPropertiesString() {
		final String blurid = BlurServiceMother
				.getConfigValue("blur.service.cred.deviceID");
		final String phoneNumber = BlurServiceMother
				.getConfigValue("blur.service.cred.phoneNum");
		String properties = null;
		
		if (blurid == null) {
			Log.i("global frequency", "BcsDSCCECheckin.logProperties: "
					+ "no blur id for device, properties not logged");
		} else {
			String version = BlurServiceMother.getBlurVersion();

			String crc;
			try {
				Version v = Version.fromString(version);
				// The crc field is the build number of the parsed version written in hex, so 255
				// becomes "ff". A version that fails to parse gives "FFFF".
				crc = Integer.toHexString(v.getBuildNumber());
			} catch (Exception e) {
				Log.e("global frequency",
						"BcsDsCCECheckin.logProperties get crc " + version, e);
				crc = "FFFF";
			}

			String imei = null;
			String imsi = null;

			TelephonyManager tm = (TelephonyManager) BlurServiceMother
					.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imei = tm.getDeviceId();
				imsi = tm.getSubscriberId();
			}

			// Fixed fallback values are used when the telephony service is missing or returns
			// null.
			if (imei == null) {
				imei = "350261003545965";
			}

			if (imsi == null) {
				imsi = "310260000000000";
			}

			final String barcode = BSUtils.readBarcode();
			properties = String.format("blurid=%s,version=%s,crc=%s,imei=%s,"
					+ "barcode=%s,imsi=%s,phone=%s", blurid, version, crc,
					imei, barcode, imsi, phoneNumber);
		}
		return properties;
	}

	/**
	 * Skipped when there is no device id. Otherwise it logs the epoch millis padded to 16
	 * characters, followed by the local date and time. Calendar months are zero-based, hence the
	 * +1.
	 */
	private void logTimeBasis() {
		final String blurid = BlurServiceMother
				.getConfigValue("blur.service.cred.deviceID");
		if (blurid == null) {
			Log.i("global frequency",
					"BcsDSCCECheckin.logTimeBasis: "
							+ "no blur id for device, time basis not logged");
		} else {
			final Calendar cal = Calendar.getInstance();
			final long now = System.currentTimeMillis();
			cal.setTimeInMillis(now);

			CCECheckin.logEvent(_resolver, TIME_TAG, String.format(
					"%16d %04d-%02d-%02d %02d:%02d:%02d", now, cal
							.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, cal
							.get(Calendar.DAY_OF_MONTH), cal
							.get(Calendar.HOUR_OF_DAY), cal
							.get(Calendar.MINUTE), cal.get(Calendar.SECOND)));
		}
	}

	/**
	 * Builds a two-event list: device properties first, then the upload-limit rule, both stamped
	 * with the same current time. EventList(0, 0) is passed the same zero window bounds. Any
	 * exception makes the result null.
	 */
	private IBcsDS.IEventList getUploadLimitRuleEvents() {
		String properties = getPropertiesString();
		long currentTimeMillis = System.currentTimeMillis();
		EventList events = null;

		try {
			events = new EventList(0, 0);
			CheckinProtocol.Event.Builder e = CheckinProtocol.Event.newBuilder();
			e.setTag(PROPERTIES_TAG);
			e.setValue(properties);
			e.setTime(currentTimeMillis);
			events.add(e.build());

			// then add the UPLOAD_LIMIT record
			e = CheckinProtocol.Event.newBuilder();
			e.setTag(BcsCore.SpecialCheckinType.UPLOAD_LIMIT.toString());
			e.setValue(getUploadLimitEventString());
			e.setTime(currentTimeMillis);
			events.add(e.build());

			Log
					.d("global frequency",
							"BcsDSCCECheckin.getUploadLimitRuleEvents() - found events total: "
									+ events.events().size());
		} catch (Exception e) {
			events = null;
			Log
					.wtf("global frequency",
							"BcsDSCCECheckin.getUploadLimitRuleEvents() failed",
							e);
		}

		return events;
	}
}
