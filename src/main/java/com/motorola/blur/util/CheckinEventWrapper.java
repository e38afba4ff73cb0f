/*
 * Builds a check-in event as text and logs it. The constructor starts the event's own bracketed
 * group with the event name, version and time. setValue adds more pairs to that group, and
 * addSegment queues other groups. publish joins the event group and then the segments, in order,
 * and passes the string to CCECheckin.logEvent under the tag. log does all of this in a single
 * call.
 */
package com.motorola.blur.util;

import java.util.ArrayList;
import java.util.List;

import android.content.ContentResolver;

import com.motorola.blur.util.framework.BlurMotherFrameworkDeps;
import com.motorola.blur.util.framework.BlurMotherFrameworkDeps.CheckinSelector;
import com.motorola.provider.checkin.CCECheckin;

/**
 * A check-in event: "[ID=event;ver=version;time=ms;k=v;...;]" followed by its segments, logged
 * under the tag to the check-in provider.
 */
public class CheckinEventWrapper extends CheckinSegmentWrapper {
    private final String mTag;
    private final List<CheckinSegmentWrapper> mSegments = new ArrayList<CheckinSegmentWrapper>();

    public CheckinEventWrapper(String tag, String event, String version, long time) {
        super(event);
        mTag = tag;
        // Set first, so version and time always follow ID in the text, for example
        // "[ID=e;ver=1;time=5;".
        setValue("ver", version);
        setValue("time", time);
    }

    /** Whether the check-in framework is set up, so events can be logged. */
    public static boolean isInitialized() {
        return null != BlurMotherFrameworkDeps.getCheckinConstant(CheckinSelector.FRAMEWORK.EVENTS_CONTENT_URI);
    }

    public void addSegment(CheckinSegmentWrapper segment) {
        // Kept by reference and turned into text only at publish, so values set on a segment after
        // adding it still appear.
        mSegments.add(segment);
    }

    public void publish(ContentResolver cr) {
        StringBuilder value = new StringBuilder(super.toString());
        for (CheckinSegmentWrapper segment : mSegments) {
            // Appends each segment's toString. An event "[ID=e;ver=1;time=5;]" with one segment
            // gives "[ID=e;ver=1;time=5;][ID=s;k=v;]".
            value.append(segment);
        }
        CCECheckin.logEvent(cr, mTag, value.toString());
    }

    /** Logs an event now with the given key, value, key, value, ... pairs. */
    public static void log(ContentResolver cr, String tag, String event, String version, Object... keyValues) {
        CheckinEventWrapper ev = new CheckinEventWrapper(tag, event, version, System.currentTimeMillis());
        // The i + 1 < length test drops a trailing key that has no value. With three arguments,
        // only the pair at 0 and 1 is used.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            ev.setValue(String.valueOf(keyValues[i]), keyValues[i + 1]);
        }
        ev.publish(cr);
    }
}
