package com.motorola.blur.util.database;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.motorola.blur.util.ContextUtil;

import java.lang.ref.SoftReference;

/**
 * This is a cursor filter wrapper, it prevents any row to be read from the wrapped cursor, when the row is not matching the filter's
 * configuration.
 * @hide
 */
public class FilteredCursorWrapper implements Cursor {

    private static final String TAG = FilteredCursorWrapper.class.getSimpleName();

    private static final int MSG_COUNT = 3;
    private static final int MSG_ON_CHANGE_SELF_CHANGE_TRUE = 0;
    private static final int MSG_ON_CHANGE_SELF_CHANGE_FALSE = 1;
    private static final int MSG_POSTPONE_PENDING_REQUERIES = 2;

    private static final int ON_CHANGE_DELAY = 0;
    private static final int FAST_REQUERY_TIMEOUT = 5000;
    private static final int AFTER_REQUERY_DELAY = 5000;
    private static final int RETRY_IF_BLOCKED_DELAY = 1000;

    // soft reference shared by all instance to minimize memory footprint
    private static SoftReference<int[]> sAllValidRowsIndexes = new SoftReference<int[]>(null);

    private static int sBlockRequeryCounter = 0;
    private int mBlockRequeryCounter = 0;

    private static long sFastRequery = 0;
    private long mLastFastRequery = 0;

    private ContentObservable mContentObservable = new ContentObservable();
    private MyHandler mHandler = new MyHandler();
    private ContentObserver mContObserver = new ContentObserver(mHandler) {

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // force a requery
            mRequeryUndelyingCursor = true;
            // A fast requery drops any queued notification, because this immediate dispatch covers
            // it.
            if (requeryNow()) {
                mHandler.removeMessages(MSG_ON_CHANGE_SELF_CHANGE_TRUE);
                mHandler.removeMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE);
                // notify observers asap
                mContentObservable.dispatchChange(false);
            } else if (selfChange) {
                // A self change is only queued when nothing is pending, since a pending non-self
                // message already covers it.
                if (!mHandler.hasMessages(MSG_ON_CHANGE_SELF_CHANGE_TRUE)
                        && !mHandler.hasMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE)) {
                    // wait some time before notifying the registered observers
                    mHandler.sendEmptyMessageDelayed(MSG_ON_CHANGE_SELF_CHANGE_TRUE, ON_CHANGE_DELAY);
                }
            } else {
                // A non-self change is queued even if a self change is pending; the handler then
                // reports selfChange as false.
                if (!mHandler.hasMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE)) {
                    // wait some time before notifying the registered observers
                    mHandler.sendEmptyMessageDelayed(MSG_ON_CHANGE_SELF_CHANGE_FALSE, ON_CHANGE_DELAY);
                }
            }
        }
    };

    private DataSetObservable mDSetObservable = new DataSetObservable();

    private CursorFilter mFilter;
    private Cursor mCursor;
    private Cursor mNewCursor;
    private CursorFilter mNewFilter;

    /**
     * Volatile because it is set from the content observer callback and read by requery().
     */
    private volatile boolean mRequeryUndelyingCursor;
    private boolean mFilterChanged;

    private int mPosition;
    private int mCount;
    private int[] mValidRowsIndexes;

    /**
     * Create a filter cursor wrapper instance using the given cursor and filter. <b>The cursor must not be closed.</b>
     * @param cursor the cursor to be wrapped.
     * @param filter the filter to be applied. null is accepted, in that case the cursor content is not filtered.
     */
    public FilteredCursorWrapper(Cursor cursor, CursorFilter filter) {
        final int count;
        if (cursor == null) {
            throw new NullPointerException("Cursor must not be null");
        }
        if (cursor.isClosed()) {
            throw new IllegalStateException("Cursor is closed");
        }
        mCursor = cursor;
        // Valid as a filtered position only because the row map starts as identity; any filter
        // resets it to -1.
        mPosition = mCursor.getPosition();
        count = mCount = mCursor.getCount();
        mValidRowsIndexes = getAllValidRowsIndex(count);

        if (filter != null) {
            setFilter(filter);
            // mRequeryUndelyingCursor is still false here, so this call only applies the filter
            // without requerying the wrapped cursor.
            requery();
        }

        // Set after the initial filtering so the first requery() from a client also requeries the
        // wrapped cursor.
        mRequeryUndelyingCursor = true;
        mCursor.registerContentObserver(mContObserver);
    }

    /**
     * Increase the global requery blocking counter, shared by all instances. While it is greater than zero, pending change
     * notifications are retried later. Call {@link #decBlockRequeryGlobal()} to decrease the blocking counter.
     * @return the global blocking counter.
     */
    public static int incBlockRequeryGlobal() {
        synchronized (FilteredCursorWrapper.class) {
            return ++sBlockRequeryCounter;
        }
    }

    /**
     * Increase the requery blocking counter of this instance. While it is greater than zero, pending change notifications are
     * retried later. Call {@link #decBlockRequery()} to decrease the blocking counter.
     * @return the blocking counter of this instance.
     */
    public int incBlockRequery() {
        // Instance counters also lock on the class, because getBlockRequeryTotal() reads both
        // counters under one lock.
        synchronized (FilteredCursorWrapper.class) {
            return ++mBlockRequeryCounter;
        }
    }

    /**
     * Reduce the global requery blocking counter, this method should always be called after {@link #incBlockRequeryGlobal()}.
     * @return the global blocking counter.
     */
    public static int decBlockRequeryGlobal() {
        synchronized (FilteredCursorWrapper.class) {
            // Never goes below zero, so an unmatched decrement has no effect.
            if (sBlockRequeryCounter > 0) {
                --sBlockRequeryCounter;
            }
            return sBlockRequeryCounter;
        }
    }

    /**
     * Reduce the requery blocking counter, this method should always be called after {@link #incBlockRequery()}.
     * @return the blocking counter of this instance.
     */
    public int decBlockRequery() {
        synchronized (FilteredCursorWrapper.class) {
            if (mBlockRequeryCounter > 0) {
                --mBlockRequeryCounter;
            }
            return mBlockRequeryCounter;
        }
    }

    private int getBlockRequeryTotal() {
        synchronized (FilteredCursorWrapper.class) {
            return sBlockRequeryCounter + mBlockRequeryCounter;
        }
    }

    /**
     * Every instance of FilteredCursorWrapper will most likely need to be updated by the notifyChange() method, so to avoid flooding we
     * add this method with cache feature. Using this method the client can force all the requery to be done in the next FAST_REQUERY_TIMEOUT ms.
     */
    public static synchronized void prepareFastRequery() {
        long uptime = SystemClock.uptimeMillis();
        // If the current id is within the next 1000 ms of uptime, bump it by one so it differs
        // from every id instances have already recorded. Otherwise restart it from uptime, which
        // also starts its FAST_REQUERY_TIMEOUT window.
        if (sFastRequery >= uptime && sFastRequery <= (uptime + 1000L)) {
            // what matters is uniqeness, not the value
            sFastRequery++;
        } else {
            sFastRequery = uptime;
        }
    }

    /**
     * Return the actual fast requery identifier. The return value is expected to change over the time, to detect if it expired use
     * SystemClock.uptimeMillis() to check if the difference is more than FAST_REQUERY_TIMEOUT
     * @see #prepareFastRequery()
     * @return the current fast requery identifier.
     */
    private static synchronized long getFastRequery() {
        return sFastRequery;
    }

    /**
     * @return true if has been confirmed that the wrapped cursor is safe to requery.
     */
    private boolean requeryNow() {
        // Requery now if another prepareFastRequery() call has produced an id this instance has
        // not seen, or if the current id is under FAST_REQUERY_TIMEOUT ms old. For example, an id
        // set at uptime 10000 still allows a requery at 13000 but not at 15000.
        long fastRequestId = getFastRequery();
        boolean fastRequery = (fastRequestId != mLastFastRequery);
        boolean result = true;

        if (fastRequery) {
            mLastFastRequery = fastRequestId;
        } else {
            if ((SystemClock.uptimeMillis() - fastRequestId) >= FAST_REQUERY_TIMEOUT) {
                result = false;
            }
        }

        return result;
    }

    /**
     * @return true if all requery should be delayed, false if can proceed.
     */
    private boolean delayRequery() {
        return getBlockRequeryTotal() > 0;
    }

    /**
     * @param filter. The new filter. Pass null to disable filtering.
     */
    public void setFilter(CursorFilter filter) {
        if (mCursor.isClosed()) {
            throw new IllegalStateException("Cursor is closed");
        }
        // Only recorded here; it takes effect on the next requery(). The change dispatch prompts
        // observers to call it.
        mNewFilter = filter;
        mFilterChanged = true;
        mContentObservable.dispatchChange(false);
    }

    /**
     * Change the undelying cursor used to retrieve all the db information. The new cursor replaces the current one on the next
     * requery, when the old undelying cursor is closed and not observed anymore.
     * @param cursor.
     */
    public void changeUndelyingCursor(Cursor cursor) {

        if (cursor == null) {
            throw new NullPointerException("Cursor must not be null");
        }
        if (cursor.isClosed()) {
            throw new IllegalStateException("New cursor is closed");
        }
        if (mCursor.isClosed()) {
            throw new IllegalStateException("Cursor is closed");
        }
        // The wrapper owns cursors handed to it, so a replacement that was never swapped in is
        // closed here.
        if (mNewCursor != null) {
            mNewCursor.close();
        }
        mNewCursor = cursor;
        mContentObservable.dispatchChange(false);
    }

    public boolean requery() {
        boolean queryResult = true;
        boolean needCursorFilterReset = false;

        if (mCursor.isClosed()) {
            queryResult = false;
        } else {
            // Update the undelying cursor if needed
            if (mNewCursor != null) {
                mCursor.unregisterContentObserver(mContObserver);
                mCursor.close();
                mCursor = mNewCursor;
                mNewCursor = null;
                mCursor.registerContentObserver(mContObserver);
                // A freshly swapped cursor is always requeried before filtering.
                mRequeryUndelyingCursor = true;
            }

            // Update the filter if needed
            if (mFilterChanged) {
                mFilterChanged = false;
                mFilter = mNewFilter;
                mNewFilter = null;
                needCursorFilterReset = true;
            }

            if (mRequeryUndelyingCursor) {
                mRequeryUndelyingCursor = false;
                queryResult = mCursor.requery();
                needCursorFilterReset = true;
            }

            if (needCursorFilterReset) {

                Cursor cursor = mCursor;
                int[] validRowsIndexes;
                int newCount, count, i;
                CursorFilter filter = mFilter;

                i = newCount = 0;
                count = cursor.getCount();

                // prepare() runs even for an empty filter; only a non-empty one is consulted per
                // row.
                if (filter != null) {
                    filter.prepare(cursor);
                }
                if (filter != null && !filter.isEmpty()) {
                    // Sized for the worst case; only the first newCount entries are meaningful.
                    // For example, with 5 rows where rows 1 and 3 are filtered, this gives [0, 2,
                    // 4, ...] and mCount = 3.
                    validRowsIndexes = new int[count];
                    while (i < count) {
                        if (!filter.shouldFilter(mCursor, i)) {
                            validRowsIndexes[newCount++] = i;
                        }
                        i++;
                    }
                } else {
                    newCount = count;
                    validRowsIndexes = getAllValidRowsIndex(count);
                }

                // Old positions may not exist in the new row map, so the cursor is reset to
                // before-first.
                mPosition = -1;
                mCount = newCount;
                mValidRowsIndexes = validRowsIndexes;

                if (queryResult) {
                    mDSetObservable.notifyChanged();
                } else {
                    // A failed requery of the wrapped cursor is reported as an invalidation, not a
                    // change.
                    mDSetObservable.notifyInvalidated();
                }

                mHandler.sendEmptyMessage(MSG_POSTPONE_PENDING_REQUERIES);
            }
        }
        return queryResult;
    }

    /**
     * The cached array is an identity map (result[i] == i) shared by every instance and by every
     * unfiltered cursor, so it is never written after being built. It is reused while it is at
     * least count long and no more than 2048 entries longer. For example, with 5000 cached, a
     * count of 3000 reuses it (2000 spare), but a count of 2000 rebuilds it (3000 spare).
     */
    private static synchronized int[] getAllValidRowsIndex(int count) {
        int[] result = sAllValidRowsIndexes.get();
        // check requiredsize.
        if (result == null || count > result.length || (result.length - count > 2048)) {
            int i = 0;
            result = new int[count];
            while (i < count) {
                result[i] = i;
                i++;
            }
            sAllValidRowsIndexes = new SoftReference<int[]>(result);
        }
        return result;
    }

    public void close() {
        // Drop all pending handler messages before releasing the cursor
        removePendingMessages();
        if (!mCursor.isClosed()) {
            if (mNewCursor != null) {
                mNewCursor.close();
                mNewCursor = null;
            }
            mCount = 0;
            mPosition = -1;
            mFilter = mNewFilter = null;
            mValidRowsIndexes = null;
            // Need to notify the real data set invalidation
            mDSetObservable.notifyInvalidated();
            mDSetObservable.unregisterAll();
            mContentObservable.unregisterAll();
            if (mContObserver != null) {
                // Detach the content observer.
                mCursor.unregisterContentObserver(mContObserver);
                mContObserver = null;
            }
            // Close the undelying cursor for real
            mCursor.close();
        }
    }

    public boolean moveToPosition(int position) {

        boolean result = false;

        // Out-of-range positions clamp to -1 or mCount and return false without moving the wrapped
        // cursor. In-range positions map through the row index.
        if (position < 0) {
            mPosition = -1;
        } else if (position >= mCount) {
            mPosition = mCount;
        } else {
            mPosition = position;
            result = mCursor.moveToPosition(mValidRowsIndexes[position]);
        }
        return result;
    }

    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    public boolean moveToLast() {
        return moveToPosition(mCount - 1);
    }

    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isFirst() {
        return mPosition == 0;
    }

    public boolean isLast() {
        return mPosition == mCount - 1;
    }

    public boolean isAfterLast() {
        return mPosition >= mCount;
    }

    public boolean isBeforeFirst() {
        return mPosition < 0;
    }

    // Accessors

    public int getCount() {
        return mCount;
    }

    public boolean isClosed() {
        return mCursor.isClosed();
    }

    // Wrapped Accessors

    public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
        mCursor.copyStringToBuffer(columnIndex, buffer);
    }

    public byte[] getBlob(int columnIndex) {
        return mCursor.getBlob(columnIndex);
    }

    public double getDouble(int columnIndex) {
        return mCursor.getDouble(columnIndex);
    }

    public Bundle getExtras() {
        return mCursor.getExtras();
    }

    public float getFloat(int columnIndex) {
        return mCursor.getFloat(columnIndex);
    }

    public int getInt(int columnIndex) {
        return mCursor.getInt(columnIndex);
    }

    public long getLong(int columnIndex) {
        return mCursor.getLong(columnIndex);
    }

    public short getShort(int columnIndex) {
        return mCursor.getShort(columnIndex);
    }

    public String getString(int columnIndex) {
        return mCursor.getString(columnIndex);
    }

    public boolean isNull(int columnIndex) {
        return mCursor.isNull(columnIndex);
    }

    public boolean getWantsAllOnMoveCalls() {
        return mCursor.getWantsAllOnMoveCalls();
    }

    public int getColumnCount() {
        return mCursor.getColumnCount();
    }

    public int getColumnIndex(String columnName) {
        return mCursor.getColumnIndex(columnName);
    }

    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        return mCursor.getColumnIndexOrThrow(columnName);
    }

    public String getColumnName(int columnIndex) {
        return mCursor.getColumnName(columnIndex);
    }

    public String[] getColumnNames() {
        return mCursor.getColumnNames();
    }

    public Bundle respond(Bundle extras) {
        return mCursor.respond(extras);
    }

    public void setNotificationUri(ContentResolver cr, Uri uri) {
        mCursor.setNotificationUri(cr, uri);
    }

    public Uri getNotificationUri() {
        return mCursor.getNotificationUri();
    }

    public void setExtras(Bundle extras) {
        mCursor.setExtras(extras);
    }

    // Observers

    public void registerContentObserver(ContentObserver observer) {
        mContentObservable.registerObserver(observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        mContentObservable.unregisterObserver(observer);
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        mDSetObservable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDSetObservable.unregisterObserver(observer);
    }

    // DEPRECATED METHODS

    public void deactivate() {
        mCursor.deactivate();
        removePendingMessages();
        // The next requery() must requery the wrapped cursor, not just reapply the filter.
        mRequeryUndelyingCursor = true;
    }

    public int getType(int columnIndex) {
        return mCursor.getType(columnIndex);
    }

    // Inner classes

    private class MyHandler extends Handler {

        public MyHandler() {
            // Bound to the main looper, so content notifications, retries and postponements all
            // run on the main thread.
            super(ContextUtil.getApplicationContext().getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ON_CHANGE_SELF_CHANGE_FALSE: // fall through
            case MSG_ON_CHANGE_SELF_CHANGE_TRUE:
                // While any instance or global block is held, keep re-posting the same message
                // every RETRY_IF_BLOCKED_DELAY ms instead of notifying.
                if (delayRequery()) {
                    mHandler.sendEmptyMessageDelayed(msg.what, RETRY_IF_BLOCKED_DELAY);
                    break;
                }
                // Report a self change only if no non-self change is also pending. Removing the
                // non-self message lets this one dispatch stand for both.
                boolean selfChange = (msg.what == MSG_ON_CHANGE_SELF_CHANGE_TRUE && !mHandler
                        .hasMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE));
                mHandler.removeMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE);
                mContentObservable.dispatchChange(selfChange);
                break;
            // Sent after every filter rebuild, so notifications still queued are pushed back
            // AFTER_REQUERY_DELAY ms rather than triggering another requery right away.
            case MSG_POSTPONE_PENDING_REQUERIES:
                // Delay the requery for both self changed and other changed
                if (hasMessages(MSG_ON_CHANGE_SELF_CHANGE_TRUE)) {
                    removeMessages(MSG_ON_CHANGE_SELF_CHANGE_TRUE);
                    sendEmptyMessageDelayed(MSG_ON_CHANGE_SELF_CHANGE_TRUE, AFTER_REQUERY_DELAY);
                }
                if (hasMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE)) {
                    removeMessages(MSG_ON_CHANGE_SELF_CHANGE_FALSE);
                    sendEmptyMessageDelayed(MSG_ON_CHANGE_SELF_CHANGE_FALSE, AFTER_REQUERY_DELAY);
                }
                break;

            }
        }
    }

    private void removePendingMessages() {
        // Relies on the message codes being 0 to MSG_COUNT - 1.
        for (int i = 0; i < MSG_COUNT; i++) {
            mHandler.removeMessages(i);
        }
    }
}
