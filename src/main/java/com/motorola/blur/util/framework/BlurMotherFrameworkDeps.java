/*
 * Wraps the framework calls the services need in static methods: the check-in provider's URI and
 * column names, event, stats and property logging, system properties, and sorting of download
 * status codes. initConstants copies the names from the check-in contract into an enum-keyed map
 * that getCheckinConstant reads, so it must run before any lookup. Both methods take the class
 * lock because EnumMap is not thread-safe on its own. The logging and property calls go straight
 * to the check-in contract through the context's content resolver and keep no state here.
 * Registered log tags live in one concurrent set shared by all callers.
 */
package com.motorola.blur.util.framework;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import android.content.Context;
import android.net.Uri;
import android.os.SystemProperties;
import android.provider.Telephony;
import android.util.Log;

import com.motorola.provider.checkin.CCECheckin;

/** What the services take from the device framework: the check-in provider, properties, APNs. */
public class BlurMotherFrameworkDeps {
    private static final String LOG_TAG = "BlurMotherFrameworkDeps";

    /** The APN table. */
    public static final Uri CONTENT_URI = Telephony.Carriers.CONTENT_URI;

    /** Names of the check-in provider's URIs and columns. */
    public static class CheckinSelector {
        /**
         * Keys of sConstants; each one maps to exactly one contract name once initConstants has
         * run.
         */
        public enum FRAMEWORK {
            EVENTS_CONTENT_URI, EVENTS_DATE, EVENTS_TAG, EVENTS_VALUE, EVENTS_QUERY_KEY,
            EVENTS_QUERY_KERNEL_EVENT_TAGS, STATS_CONTENT_URI, STATS_TAG, STATS_COUNT, STATS_SUM
        }
    }

    private static final Map<CheckinSelector.FRAMEWORK, String> sConstants =
            new EnumMap<CheckinSelector.FRAMEWORK, String>(CheckinSelector.FRAMEWORK.class);
    private static final Set<String> sTags = new CopyOnWriteArraySet<String>();

    /** Takes the check-in provider's names from its contract. */
    public static synchronized void initConstants(Context ctx) {
        // A missing provider is only logged. The names are still filled in, since they are read
        // from the contract class and not from the provider itself.
        if (null == ctx.getPackageManager().resolveContentProvider(CCECheckin.AUTHORITY, 0)) {
            Log.w(LOG_TAG, "initConstants(): no check-in provider " + CCECheckin.AUTHORITY);
        }
        // URIs are kept as strings, so callers must parse them back into a Uri.
        sConstants.put(CheckinSelector.FRAMEWORK.EVENTS_CONTENT_URI, CCECheckin.Events.CONTENT_URI.toString());
        sConstants.put(CheckinSelector.FRAMEWORK.EVENTS_DATE, CCECheckin.Events.DATE);
        sConstants.put(CheckinSelector.FRAMEWORK.EVENTS_TAG, CCECheckin.Events.TAG);
        sConstants.put(CheckinSelector.FRAMEWORK.EVENTS_VALUE, CCECheckin.Events.VALUE);
        // EVENTS_QUERY_KEY maps to the contract's TAG_TYPE column, not to a column named after the
        // key.
        sConstants.put(CheckinSelector.FRAMEWORK.EVENTS_QUERY_KEY, CCECheckin.Events.TAG_TYPE);
        sConstants.put(CheckinSelector.FRAMEWORK.EVENTS_QUERY_KERNEL_EVENT_TAGS, CCECheckin.Events.EVENT_TAGS);
        sConstants.put(CheckinSelector.FRAMEWORK.STATS_CONTENT_URI, CCECheckin.Stats.CONTENT_URI.toString());
        sConstants.put(CheckinSelector.FRAMEWORK.STATS_TAG, CCECheckin.Stats.TAG);
        sConstants.put(CheckinSelector.FRAMEWORK.STATS_COUNT, CCECheckin.Stats.COUNT);
        sConstants.put(CheckinSelector.FRAMEWORK.STATS_SUM, CCECheckin.Stats.SUM);
    }

    /** The name, or null before initConstants. */
    public static synchronized String getCheckinConstant(CheckinSelector.FRAMEWORK key) {
        return sConstants.get(key);
    }

    /** Notes a log tag of the services. */
    public static void registerTag(String tag) {
        // add returns true only for a tag not yet in the set, so each tag is logged once however
        // often it is registered; no lock is needed because the set is thread-safe.
        if (sTags.add(tag)) {
            Log.d(LOG_TAG, "registered log tag " + tag);
        }
    }

    public static void logEvent(Context ctx, String tag, String value) {
        CCECheckin.logEvent(ctx.getContentResolver(), tag, value);
    }

    public static void updateStats(Context ctx, String tag, int count, double sum) {
        // The tag string must be a name that CCECheckin.Stats.Tag.valueOf accepts; count and sum
        // are passed on unchanged.
        CCECheckin.updateStats(ctx.getContentResolver(), CCECheckin.Stats.Tag.valueOf(tag), count, sum);
    }

    public static void setProperty(Context ctx, String tag, String value) {
        // As in updateStats, the tag must be a name that CCECheckin.Properties.Tag.valueOf
        // accepts.
        CCECheckin.setProperty(ctx.getContentResolver(), CCECheckin.Properties.Tag.valueOf(tag), value);
    }

    public static String getPropertyFromSystem(String key) {
        // For an unset key, callers get the default passed here and never null.
        return SystemProperties.get(key, "");
    }

    /** Download status codes: 4xx client errors, 5xx server errors. */
    public static boolean isStatusError(int status) {
        // The ranges are half-open: 404 and 503 are errors, 399 and 600 are not. This check is
        // exactly the union of the client and server checks below.
        return status >= 400 && status < 600;
    }

    public static boolean isStatusClientError(int status) {
        return status >= 400 && status < 500;
    }

    public static boolean isStatusServerError(int status) {
        return status >= 500 && status < 600;
    }
}
