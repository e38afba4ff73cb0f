/*
 * Immutable value passed at handler registration; values are stored as given, -1 included. For
 * example, new SyncTimingInfo(60, 3600) prints as [min 60s, max 3600s].
 */
package com.motorola.blur.service.blur.sync.engine;

/**
 * Timing wishes of a handler, in seconds: the least time between two of its syncs, and the most,
 * after which it is polled. -1 means not set.
 */
public class SyncTimingInfo {

    private final int mMinIntervalSecs;
    private final int mMaxIntervalSecs;

    public SyncTimingInfo(int minIntervalSecs, int maxIntervalSecs) {
        mMinIntervalSecs = minIntervalSecs;
        mMaxIntervalSecs = maxIntervalSecs;
    }

    public int minIntervalBetweenSyncSessions() {
        return mMinIntervalSecs;
    }

    public int maxIntervalBetweenSyncSessions() {
        return mMaxIntervalSecs;
    }

    @Override
    public String toString() {
        return "[min " + mMinIntervalSecs + "s, max " + mMaxIntervalSecs + "s]";
    }
}
