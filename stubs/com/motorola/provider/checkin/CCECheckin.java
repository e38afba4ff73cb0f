/*
 * Stand-in for the device platform's check-in provider contract
 * (com.motorola.provider.checkin.CCECheckin): the events, stats and properties tables of the
 * check-in database and the helpers that write to them. CheckinProvider serves it.
 */
package com.motorola.provider.checkin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public final class CCECheckin {
    public static final String AUTHORITY = "com.motorola.provider.checkin";

    private CCECheckin() {
    }

    /** Logged events: tag, value and date (ms). */
    public static final class Events {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/events");
        public static final String TAG = "tag";
        public static final String VALUE = "value";
        public static final String DATE = "date";
        /** Query key and value marking inserted rows as kernel (event log) events. */
        public static final String TAG_TYPE = "tagType";
        public static final String EVENT_TAGS = "eventTags";
    }

    /** Counters: an insert adds its count and sum to the row of its tag. */
    public static final class Stats {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/stats");
        public static final String TAG = "tag";
        public static final String COUNT = "count";
        public static final String SUM = "sum";

        public enum Tag { ELAPSED_REALTIME_SEC, ELAPSED_UPTIME_SEC }
    }

    /** Settings the check-in client hands to the platform, one value per tag. */
    public static final class Properties {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/properties");
        public static final String TAG = "tag";
        public static final String VALUE = "value";

        public enum Tag { EVENT_LIMIT, LOG_LEVEL, PROCESS_TAGS, EVENT_TAGS }
    }

    public static void logEvent(ContentResolver cr, String tag, String value) {
        ContentValues cv = new ContentValues();
        cv.put(Events.TAG, tag);
        cv.put(Events.VALUE, value);
        cv.put(Events.DATE, System.currentTimeMillis());
        cr.insert(Events.CONTENT_URI, cv);
    }

    public static void updateStats(ContentResolver cr, Stats.Tag tag, int count, double sum) {
        ContentValues cv = new ContentValues();
        cv.put(Stats.TAG, tag.name());
        cv.put(Stats.COUNT, count);
        cv.put(Stats.SUM, sum);
        cr.insert(Stats.CONTENT_URI, cv);
    }

    public static void setProperty(ContentResolver cr, Properties.Tag tag, String value) {
        ContentValues cv = new ContentValues();
        cv.put(Properties.TAG, tag.name());
        cv.put(Properties.VALUE, value);
        cr.insert(Properties.CONTENT_URI, cv);
    }
}
