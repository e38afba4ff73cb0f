/*
 * Gathers device checkin data for upload and clears it afterwards. The events and stats methods
 * read rows from framework content providers into protocol-buffer Event and Stat lists.
 * clearEvents deletes events up to a time, and clearStats writes back a returned stat list with
 * its values negated. update records new data on the device side: uptime deltas as stats, and
 * kernel event-log entries, device properties, root status and a time stamp as events. configure
 * swaps the volatile config that gates stats and kernel logging and pushes limits and tag lists
 * out as framework properties.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.EventLog;
import android.util.Log;

import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.checkin.BcsCore.SpecialCheckinType;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps.CheckinSelector;
import com.motorola.infrastructure.globalcheckinservice.proto.CheckinProtocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class BcsDSCheckin extends BcsDSBase {
    public static final String PROPERTIES_TAG = "DEVICE_PROPERTIES";
    private static final String DEV_ATTRIBS_TAG = "DEV_ATTRIBS";
    private static final String TIME_TAG = "DEVICE_TIME";

    /**
     * Used for every content-resolver call and framework helper call below.
     */
    private final Context _context;
    private IBcsPlatform _platform;
    /**
     * Volatile so that a config replaced by configure is seen by later reads of the reporting
     * flags.
     */
    private volatile IBcsConfig _config;
    /**
     * Baselines for updateUptime, in elapsedRealtime and uptimeMillis units; each call advances
     * them by the delta it just reported.
     */
    private long _realtime;
    private long _uptime;
    private static final String rootStatusVersion = "1.0.0";
    /**
     * Keyed by the raw persist.qe property value; logProperties reports the mapped code as RTST.
     */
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
    /**
     * Prefix for RTST when persist.qe holds a value not in the map, for example "qe 3/0" is
     * reported as "unavailable qe 3/0"; the trailing space separates the two.
     */
    private static final String rootStatusError = "unavailable ";

    public BcsDSCheckin(IBcsConfig config, Context context, IBcsPlatform platform) {
        // Captures the starting baselines, so the first update reports time since this object was
        // built.
        _realtime = SystemClock.elapsedRealtime();
        _uptime = SystemClock.uptimeMillis();

        _config = config;
        _platform = platform;
        _context = context;
    }

    @Override
    public IBcsDS.IEventList events(SpecialCheckinType ciType) {
        IBcsDS.IEventList eventList = null;
        switch (ciType) {
            case UPLOAD_LIMIT:
                logUploadLimitEvent();
                eventList = getUploadLimitRuleEvents();
        }

        return eventList;
    }

    @Override
    public IBcsDS.IEventList events(long count, long maxSize, long minTime, long maxTime) {

        int bytes = 0;
        Cursor cursor = null;
        try {
            String uri = BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_CONTENT_URI);
            cursor = _context
                    .getContentResolver()
                    .query(
                            Uri.parse(uri),
                            null,
                            null,
                            null,
                            BlurMotherFrameworkDeps
                                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_DATE));

            int eventsTag = cursor.getColumnIndex(BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_TAG));
            int eventsValue = cursor.getColumnIndex(BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_VALUE));
            int eventsDate = cursor.getColumnIndex(BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_DATE));

            EventList eventList = new EventList(minTime, maxTime);
            // count is decremented before moveToNext, so count 0 reads no rows. The bytes check
            // runs before a row is added, so the last value taken can push the total past maxSize.
            // For example, with maxSize 100 and 90 bytes so far, a 30-character value is still
            // added, giving 120.
            while (count-- > 0 && bytes < maxSize && cursor.moveToNext()) {
                long tmsp = cursor.getLong(eventsDate);
                // Out-of-range rows give back the count spent on them, so only events inside the
                // list's time range use up the count limit.
                if (!eventList.inRange(tmsp)) {
                    count++;
                    continue;
                }

                CheckinProtocol.Event.Builder builder = CheckinProtocol.Event.newBuilder();
                builder.setTag(cursor.getString(eventsTag));
                String value = cursor.getString(eventsValue);
                if (null != value) {
                    // Only value characters are counted toward maxSize; tag and time are not. A
                    // null value leaves the event without a value field.
                    bytes += value.length();
                    builder.setValue(value);
                }
                builder.setTime(tmsp);
                eventList.add(builder.build());
            }
            Log.i("global frequency", "BcsDSCheckin.events found events "
                    + eventList.events().size());
            return eventList;
        } catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.events failed", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    @Override
    public void clearEvents(long timeBefore) {
        try {
            String uri = BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_CONTENT_URI);
            _context.getContentResolver().delete(
                    Uri.parse(uri),
                    BlurMotherFrameworkDeps.getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_DATE)
                            + "<=?",
                    new String[] {
                        Long.toString(timeBefore)
                    });
        } catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.clearEvents failed", e);
        }
    }

    @Override
    public IBcsDS.IStatList stats() {

        Cursor cursor = null;
        try {
            BcsDSBase.StatList stats = new BcsDSBase.StatList();

            // are stats disabled
            if (!_config.reportMiscLogs()) {
                Log.d("global frequency", "BcsDSCheckin.stats Misc Logging disabled.");
                return stats;
            }

            String uri = BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_CONTENT_URI);
            cursor = _context.getContentResolver().query(
                    Uri.parse(uri),
                    null,
                    null,
                    null,
                    BlurMotherFrameworkDeps
                            .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_TAG));

            int statTag = cursor.getColumnIndex(BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_TAG));
            int statCount = cursor.getColumnIndex(BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_COUNT));
            int statSum = cursor.getColumnIndex(BlurMotherFrameworkDeps
                    .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_SUM));

            while (cursor.moveToNext()) {
                CheckinProtocol.Stat.Builder builder = CheckinProtocol.Stat.newBuilder();
                builder.setTag(cursor.getString(statTag));
                builder.setCount(cursor.getInt(statCount));
                builder.setSum(cursor.getLong(statSum));
                stats.addStat(builder.build());
            }
            return stats;
        } catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.stats failed", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    @Override
    public void clearStats(IBcsDS.IStatList stats) {
        if (null == stats) {
            return;
        }
        // are stats disabled ?
        if (!_config.reportMiscLogs()) {
            Log.d("global frequency",
                    "BcsDSCheckin.clearStats Reporting of misc logs disabled. "
                            + "Not clearing stats");
            return;
        }
        List<CheckinProtocol.Stat> list = stats.stats();
        if (null != list && !list.isEmpty()) {
            try {
                ContentValues[] cvalues = new ContentValues[list.size()];
                int idx = 0;
                for (CheckinProtocol.Stat stat : list) {
                    ContentValues cv = new ContentValues();
                    cv.put(BlurMotherFrameworkDeps
                            .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_TAG), stat.getTag());
                    cv.put(BlurMotherFrameworkDeps
                            .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_COUNT),
                            Integer.valueOf(-stat.getCount()));
                    cv.put(BlurMotherFrameworkDeps
                            .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_SUM),
                            Double.valueOf(-stat.getSum()));
                    cvalues[idx++] = cv;
                }
                _context.getContentResolver().bulkInsert(
                        Uri.parse(BlurMotherFrameworkDeps
                                .getCheckinConstant(CheckinSelector.FRAMEWORK.STATS_CONTENT_URI)),
                        cvalues);
            } catch (Exception e) {
                Log.wtf("global frequency", "BcsDSCheckin.clearStats failed", e);
            }
        }
    }

    /**
     * Reports the time passed since the last call as two stats in seconds. For example, a baseline
     * of 10,000 ms and a current elapsedRealtime of 25,500 ms logs 15.5 for ELAPSED_REALTIME_SEC.
     */
    private void updateUptime() {
        try {
            int uptime = (int) (SystemClock.elapsedRealtime() - _realtime);
            int elapse = (int) (SystemClock.uptimeMillis() - _uptime);

            BlurMotherFrameworkDeps.updateStats(_context,
                    "ELAPSED_REALTIME_SEC", 0, uptime / 1000.0);
            BlurMotherFrameworkDeps.updateStats(_context,
                    "ELAPSED_UPTIME_SEC", 0, elapse / 1000.0);
            // The baselines move forward by the delta just logged rather than by a fresh clock
            // read, so time passing between the read and this line is counted on the next call.
            _realtime += uptime;
            _uptime += elapse;
        } catch (Exception e) {
            Log.w("global frequency", "BcsDSCheckin.updateUptime failed", e);
        }
    }

    @Override
    public void update(IBcsConfig config) {
        updateUptime();
        logKernelEvents(config.kernelEventTagsToLog(), config.tagsSentinel());
        logProperties();
        logTimeBasis();
    }

    @Override
    public String toString() {
        return "BcsDSCheckin";
    }

    @Override
    public String metaData() {
        String version = _platform.getDeviceProperties();
        return PROPERTIES_TAG + ":" + version;
    }

    @Override
    public void configure(IBcsConfig config) {
        _config = config;

        // write config
        set("EVENT_LIMIT", Integer.toString(config.events()));
        set("LOG_LEVEL", Integer.toString(config.logLevel()));
        set("PROCESS_TAGS", config.processTagsToLog());
        set("EVENT_TAGS", config.checkinEventTagsToLog());
    }

    /**
     * Always returns true; the setProperty outcome is not checked.
     */
    private boolean set(String tag, String value) {
        Log.d("global frequency", String.format(
                "BcsDSCheckin:set Tag: %s, Value: %s", tag.toString(), value));
        BlurMotherFrameworkDeps.setProperty(_context, tag, value);
        return true;
    }

    /**
     * A null tag array is logged and ignored. Kernel logging must be enabled in the stored config.
     */
    private void logKernelEvents(int[] kernelTags, final int sentinel) {
        if (null == kernelTags) {
            Log.e("global frequency", "no tags to log");
            return;
        }
        try {
            if (_config.reportKernelLogs()) {
                // A sentinel event carrying the current time is written first. While the matching
                // log is read back, it marks where this pass's snapshot ends.
                final long marker = System.currentTimeMillis();
                EventLog.writeEvent(sentinel, marker);
                ArrayList<EventLog.Event> events = new ArrayList<EventLog.Event>();
                EventLog.readEvents(kernelTags, events);
                Log.v("global frequency",
                        "BcsDSCheckin.logKernelEvents: found events : " + events.size());

                ArrayList<ContentValues> cvs = new ArrayList<ContentValues>();
                for (EventLog.Event evt : events) {
                    final int tag = evt.getTag();
                    // Sentinel-tag events only show up here if the sentinel tag is among
                    // kernelTags. Our own marker ends the loop. Any other sentinel was written by
                    // an earlier pass, so everything collected before it was already inserted then
                    // and is dropped. For example, the sequence A, old-sentinel, B, C,
                    // new-sentinel keeps only B and C.
                    if (tag == sentinel) {
                        // is this our sentinel
                        final Object obj = evt.getData();
                        if ((null != obj) && obj.equals(marker)) {
                            break;
                        }
                        // Always toss this out
                        Log.v("global frequency",
                                "BcsDSCheckin.logKernelEvents: tossing events already logged "
                                        + cvs.size());
                        cvs.clear();
                    } else {
                        String tagName = EventLog.getTagName(tag);
                        if (null == tagName) {
                            // When the tag has no registered name, its number is used as the name.
                            tagName = Integer.toString(tag);
                        }
                        Log.v("global frequency",
                                "BcsDSCheckin.logKernelEvents: logging event " + tagName);
                        ContentValues cv = new ContentValues();
                        cv.put(BlurMotherFrameworkDeps
                                .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_TAG), tagName);
                        cv.put(BlurMotherFrameworkDeps
                                .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_DATE),
                                evt.getTimeNanos() / 1000000);
                        final Object value = evt.getData();
                        if (null != value) {
                            final StringBuilder builder = new StringBuilder();
                            formatKernelEvent(value, builder);
                            cv.put(BlurMotherFrameworkDeps
                                    .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_VALUE),
                                    builder.toString());
                        }
                        cvs.add(cv);
                    }
                }

                Uri.Builder ub = Uri
                        .parse(
                                BlurMotherFrameworkDeps
                                        .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_CONTENT_URI))
                        .buildUpon();
                // The kernel-tags query parameter is added to the events URI for this bulk insert
                // only; events() and clearEvents use the bare URI. An empty list is still passed
                // to bulkInsert.
                ub
                        .appendQueryParameter(
                                BlurMotherFrameworkDeps
                                        .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_QUERY_KEY),
                                BlurMotherFrameworkDeps
                                        .getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_QUERY_KERNEL_EVENT_TAGS));
                _context.getContentResolver().bulkInsert(ub.build(), cvs.toArray(new ContentValues[] {}));
            } else {
                Log.i("global frequency",
                        "BcsDSCheckin.logKernelEvents: Reporting of kernel logs is disabled");
            }
        } catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.logKernelEvents", e);
        }
    }

    /**
     * Renders event data recursively. Arrays become bracketed, comma-separated lists, numbers are
     * written bare and anything else is quoted. For example, {1, "x", {2}} becomes [1,"x",[2]] and
     * a null element becomes null. On an exception the builder keeps whatever was appended before
     * it.
     */
    private void formatKernelEvent(Object value, StringBuilder builder) {
        try {
            if (null == value) {
                builder.append("null");
            } else if (value instanceof Object[]) {
                final Object[] list = (Object[]) value;
                builder.append("[");
                for (int i = 0; i < list.length; ++i) {
                    if (i > 0) {
                        builder.append(",");
                    }
                    formatKernelEvent(list[i], builder);
                }
                builder.append("]");
            } else if (value instanceof Number) {
                builder.append(((Number) value).toString());
            } else {
                builder.append("\"");
                builder.append(value.toString());
                builder.append("\"");
            }
        } catch (Exception e) {
            Log.wtf("global frequency", "BcsDSCheckin.formatKernelEvent", e);
        }
    }

    /**
     * Logs two framework events. First the DEVICE_PROPERTIES string, skipped with an error if it
     * is null. Then a DEV_ATTRIBS record built from persist.qe, skipped if that property is null
     * or empty.
     */
    private void logProperties() {
        String version = _platform.getDeviceProperties();

        if (null != version) {
            BlurMotherFrameworkDeps.logEvent(_context, PROPERTIES_TAG, version);
        } else {
            Log.e("global frequency",
                    "BcsDSCheckin.logProperties() failed to log "
                            + PROPERTIES_TAG
                            + " event!");
        }

        // Reads whether device is rooted or not
        String rootstatus = BlurMotherFrameworkDeps.getPropertyFromSystem("persist.qe");
        if (!TextUtils.isEmpty(rootstatus)) {
            Log.i("global frequency",
                    "BcsDSCheckin.logProperties: rootstatus from persist.qe is"
                            + rootstatus);
            final String rootStatustoReport = deviceStatusRootMap.get(rootstatus);
            if (rootStatustoReport != null) {
                // For "qe 1/0" this logs [ID=SW;ver=1.0.0;RTST=3;].
                BlurMotherFrameworkDeps.logEvent(_context, DEV_ATTRIBS_TAG, String.format(
                        "[ID=SW;ver=%s;RTST=%s;]", rootStatusVersion, rootStatustoReport));
            } else {
                BlurMotherFrameworkDeps.logEvent(_context, DEV_ATTRIBS_TAG, String.format(
                        "[ID=SW;ver=%s;RTST=%s;]", rootStatusVersion, rootStatusError +
                                rootstatus));
            }
        } else {
            Log.e("global frequency",
                    "BcsDSCheckin.logProperties: rootstatus from persist.qe is null or empty");
        }
    }

    private void logUploadLimitEvent() {
        String uploadLimitProperties = getUploadLimitEventString();

        // getUploadLimitEventString never returns null, so in practice the error branch is not
        // taken.
        if (null != uploadLimitProperties) {
            BlurMotherFrameworkDeps.logEvent(_context, SpecialCheckinType.UPLOAD_LIMIT.toString(),
                    uploadLimitProperties);
        } else {
            Log.e("global frequency",
                    "BcsDSCheckin.logUploadLimitEvent failed to log UPLOAD_LIMIT event");
        }
    }

    private String getUploadLimitEventString() {
        // Format: [ID=rule;ver=1.0;<period>,<size>,<uploaded>;]

        return "[ID=rule;ver=1.0;" + _config.uploadLimitRulePeriod() + ","
                + _config.uploadLimitRuleSize() + ","
                + _config.uploadLimitCurrentUploadedSize() + ";]";
    }

    private void logTimeBasis() {
        // Either ID being present is enough to log; the IDs are only used in the debug line, which
        // prefers the MMAPI ID.
        String deviceID = BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
        String mmapiDeviceID = BlurServiceMother
                .getConfigValue(Configuration.MMAPI_DEVICE_ID.dbName());

        if (null == deviceID && null == mmapiDeviceID) {
            Log.i("global frequency",
                    "BcsDSCheckin.logTimeBasis: no blur id or device id for device, time basis not logged");
            return;
        }

        Log.d("global frequency", "BcsDsCheckin.logTimeBasis read DeviceID or blurid "
                + (null == mmapiDeviceID ? deviceID : mmapiDeviceID));

        Calendar now = Calendar.getInstance();
        // One millisecond reading feeds both the epoch value and the calendar fields, so the two
        // parts of the event agree.
        long tm = System.currentTimeMillis();
        now.setTimeInMillis(tm);
        // Format: <mils since Epoch> <YYYY-MM-DD HH:MM:SS>
        BlurMotherFrameworkDeps.logEvent(_context, TIME_TAG, String
                .format("%16d %04d-%02d-%02d %02d:%02d:%02d", Long.valueOf(tm),
                        now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                        now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.HOUR_OF_DAY),
                        now.get(Calendar.MINUTE), now.get(Calendar.SECOND)));
    }

    private IBcsDS.IEventList getUploadLimitRuleEvents() {
        // Both events share one timestamp, taken before the list is built.
        String deviceStatusAtt = _platform.getDeviceProperties();
        final long mils = System.currentTimeMillis();
        try {
            // Built with a 0..0 time range; the events are added directly, without the inRange
            // filter that events() applies.
            BcsDSBase.EventList eventList = new BcsDSBase.EventList(0, 0);

            CheckinProtocol.Event.Builder builder = CheckinProtocol.Event.newBuilder();
            builder.setTag(PROPERTIES_TAG);
            // Uses the same properties string as metaData and logProperties.
            builder.setValue(deviceStatusAtt);
            builder.setTime(mils);
            eventList.add(builder.build());

            builder = CheckinProtocol.Event.newBuilder();
            builder.setTag(SpecialCheckinType.UPLOAD_LIMIT.toString());
            // The same rule string that logUploadLimitEvent has just logged, so it is both stored
            // on the device and returned for immediate upload.
            builder.setValue(getUploadLimitEventString());
            builder.setTime(mils);
            eventList.add(builder.build());

            Log.d("global frequency",
                    "BcsDSCheckin.getUploadLimitRuleEvents() - found events total: "
                            + eventList.events().size());

            return eventList;
        } catch (Exception e) {
            Log.wtf("global frequency",
                    "BcsDSCheckin.getUploadLimitRuleEvents() failed", e);
        }
        // Reached only when building the list throws; callers of events(SpecialCheckinType) can
        // get null from this or from an unhandled type.
        return null;
    }
}
