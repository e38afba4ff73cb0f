/*
 * Non-cancelable AlertDialog with a custom progress bar that jumps through a list of progress
 * points and, between points, creeps forward on a Timer. Progress set before onCreate is buffered
 * in mStartingProgress and applied once the bar view is inflated. show, nextProgressPoint and
 * goToProgressPoint restart the Timer, which every 500 ms adds a fraction of the gap to the next
 * point. dismiss can be held back until a minimum display time has passed; it then resets progress
 * and stops the Timer.
 */
package com.motorola.blur.provider.motorola.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.motorola.blur.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class SetupProgressDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private static final String TAG = "SetupProgressDialog";

    public static final String DIALOG_SHOWING = "dialog_showing";
    public static final String PROGRESS  = "progress";
    public static final String TEXT  = "text";

    public static final int SET_PROGRESS_MESSAGE = 17;
    public static final int INCREMENT_PROGRESS_MESSAGE = 18;
    public static final int NEXT_PROGRESS_MESSAGE = 19;
    public static final int TIMER_PROGRESS_MESSAGE = 20;

    /**
     * Default bar maximum. nextProgressPoint jumps to it once the points run out, and
     * setIntervalProgress uses it as both bounds at the last point.
     */
    private static final int MAX_PROGRESS = 10000;

    private int[] mProgressPoints = null;
    private int mProgressPointPos = 0;

    private Timer mTimer = null;

    private ProgressBar mProgressBar = null;
    private Context mContext;

    private int mStartingProgress = 0;
    private int mMax = MAX_PROGRESS;
    protected int mProgressBarViewId;
    protected int mProgressBarId;

    public static final long TIMEOUT_INTERVAL = 120000; // 120 seconds
    public static final long TIMER_INTERVAL = 500; // 500 milliseconds
    /**
     * Time in which the timer would cover the gap between two points; dividing it by
     * TIMER_INTERVAL gives the number of ticks (120000 / 500 = 240 by default).
     */
    private long mTimeoutInterval = TIMEOUT_INTERVAL;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TIMER_PROGRESS_MESSAGE:
                    setIntervalProgress();
                    break;
            }
        }
    };

    long mMinTimeout = 0;
    long mStartTime = 0;

    public SetupProgressDialog(Context context, int progressBarViewId, int progressBarId) {
        super(context);
        initResources(progressBarViewId, progressBarId);
        init(context);
    }

    public SetupProgressDialog(Context context, int theme, int progressBarViewId, int progressBarId) {
        super(context, theme);
        initResources(progressBarViewId, progressBarId);
        init(context);
    }

    /**
     * Delegates to the three-int constructor, so progressDialogId and progressStyle become the
     * layout id and the progress bar id. The minimum display time is measured from construction,
     * not from show.
     */
    public SetupProgressDialog(Context context, int progressDialogId, int progressStyle, long minTimeout) {
        this(context, progressDialogId, progressStyle);
        mMinTimeout = minTimeout;
        mStartTime = System.currentTimeMillis();
    }

    protected final void initResources(int progressBarViewId, int progressBarId) {
        mProgressBarViewId = progressBarViewId;
        mProgressBarId = progressBarId;
    }

    public void setProgressText(String val) {
        setMessage(val);
    }

    public void setProgressText(int id) {
        String str = getContext().getResources().getString(id);
        setProgressText(str);
    }

    /**
     * Example with points {0, 5000, 10000}: from position 1, a call moves to 2 and sets 10000.
     * Another call goes past the end, sets mMax, clamps the position back to 2 and logs a warning.
     * Either way the timer restarts, so creeping starts from the new point.
     */
    public void nextProgressPoint() {
        if (null != mProgressPoints) {
            mProgressPointPos++;
            if (mProgressPointPos >= mProgressPoints.length) {
                setProgress(mMax);
                mProgressPointPos = mProgressPoints.length - 1;
                Logger.w(TAG, "Progress point limit exceeded.");
            } else {
                setProgress(mProgressPoints[mProgressPointPos]);
            }
            setTimer(true);
        }
    }

    /**
     * Out-of-range indices are clamped; with three points, 7 becomes 2 and -1 becomes 0.
     */
    public void goToProgressPoint(int point) {
        if (null != mProgressPoints) {
            int count = mProgressPoints.length - 1;
            if (point > count) {
                point = count;
            } else if (point < 0) {
                point = 0;
            }
            mProgressPointPos = point;
            setProgress(mProgressPoints[mProgressPointPos]);
            setTimer(true);
        }
    }

    /**
     * The timer is cancelled only when points exist; with no points, only the bar is set to 0.
     */
    public void resetProgress() {
        if (null != mProgressPoints) {
            mProgressPointPos = 0;
            setProgress(mProgressPoints[0]);
            if (null  != mTimer)
                mTimer.cancel();
        } else
            setProgress(0);
    }

    public final int getCurrentPoint() {
        return mProgressPointPos;
    }

    public long getTimerInterval() {
        return TIMER_INTERVAL;
    }

    /**
     * Needs a non-empty array: the first point is applied at once and the position resets to 0,
     * while the timer is left as it is.
     */
    public void setProgressPoints(int[] points) {
        mProgressPoints = points;
        mProgressPointPos = 0;
        setProgress(mProgressPoints[0]);
    }

    /**
     * With reset, the old Timer is cancelled and replaced, since a cancelled java.util.Timer
     * accepts no new tasks. Each call adds a task that first runs after TIMER_INTERVAL and then
     * repeats at that rate.
     */
    public void setTimer(boolean reset) {
        if (reset) {
            mTimer.cancel();
            mTimer = new Timer();
        }

        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                setIntervalProgress();
            }
        };
        mTimer.scheduleAtFixedRate(t, TIMER_INTERVAL, TIMER_INTERVAL);
    }

    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Worked example: current point 2000, next point 4400, default interval gives diff = 2400 /
     * 240 = 10 per tick. The step is applied only while progress + diff stays below the next
     * point, so the bar never reaches it on its own. At the last point min equals max, so diff is
     * 0.
     */
    private void setIntervalProgress() {
        if (null == mProgressPoints) return;

        int max, min;
        if (mProgressPointPos >= mProgressPoints.length - 1) {
            max = mMax;
            min = mMax;
        } else {
            max = mProgressPoints[mProgressPointPos + 1];
            min = mProgressPoints[mProgressPointPos];
        }

        int diff = (int) (max - min) / (int) (mTimeoutInterval / TIMER_INTERVAL);
        if ((getProgress() + diff) < max) {
            incrementProgressBy(diff);
        }
    }

    /**
     * Example: with mMinTimeout 3000 and dismiss called 1000 ms after construction, a retry is
     * posted for 2000 ms later. The retry clears mMinTimeout, so the second dismiss goes straight
     * to resetProgress and super.dismiss.
     */
    public void dismiss() {
        if (mMinTimeout > 0) {
            long now = System.currentTimeMillis(),
            diff = now - mStartTime;
            if (diff < mMinTimeout) {
                // minimal timeout not elapsed yet, delay the dismiss
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // disable minimum timeout
                        mMinTimeout = 0;
                        hide();

                        // dismiss the dialog
                        dismiss();
                    }
                }, mMinTimeout - diff);
                return;
            }
        }
        this.resetProgress();
        super.dismiss();
    }

    public void show() {
        this.setTimer(true);
        super.show();
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == android.R.id.button1) {
            this.cancel();
        }
    }

    private void init(Context context) {
        mContext = context;

        // The back key does not close the dialog; it ends only through dismiss or cancel.
        setCancelable(false);

        if (null == mTimer) {
            mTimer = new Timer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(mProgressBarViewId, null);

        mProgressBar = (ProgressBar) view.findViewById(mProgressBarId);
        // Applies the maximum and any progress buffered while the bar did not exist yet.
        mProgressBar.setMax(mMax);
        mProgressBar.setProgress(mStartingProgress);
        // setView runs before super.onCreate so the view is in place when AlertDialog builds its
        // content.
        setView(view);
        super.onCreate(savedInstanceState);
    }

    public void onDestroy() {
        if (null != mTimer) {
            mTimer.cancel();
        }
    }

    /**
     * mContext must be an Activity; menu creation and item selection are forwarded to it.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return ((Activity) mContext).onCreateOptionsMenu(menu);
    }

    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return ((Activity) mContext).onOptionsItemSelected(item);
    }

    /**
     * Until onCreate inflates the bar, changes go to mStartingProgress and are applied there.
     */
    public void incrementProgressBy(int diff) {
        if (null != mProgressBar) {
            mProgressBar.incrementProgressBy(diff);
        } else {
            mStartingProgress += diff;
        }
    }

    public void setProgress(int val) {
        if (null != mProgressBar) {
            mProgressBar.setProgress(val);
        } else {
            mStartingProgress = val;
        }
    }

    public int getProgress() {
        if (null != mProgressBar) {
            return mProgressBar.getProgress();
        }
        return mStartingProgress;
    }

    /**
     * Takes effect on the bar at once if it exists, otherwise when onCreate applies mMax.
     */
    public void setMax(int max) {
        mMax = max;
        if (null != mProgressBar) {
            mProgressBar.setMax(mMax);
        }
    }

    public void setTimeoutInterval(long timeout) {
        this.mTimeoutInterval = timeout;
    }

}
