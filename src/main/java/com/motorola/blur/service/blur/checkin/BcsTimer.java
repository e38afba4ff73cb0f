/*
 * Keeps a recurring checkin scheduled with the polling manager service and stores the time of the
 * last fire or successful registration as a config value. This lets scheduling after a restart
 * resume the remaining interval instead of starting over. onStart derives the first delay from
 * timeLeft and may post a checkin at once, onConfigChange reschedules with the full interval, and
 * onStop unregisters. Each polling fire arrives as a broadcast to this receiver, which posts a
 * checkin with a new random request id. The public entry points and onReceive are synchronized on
 * the instance, so scheduling and fires do not interleave.
 */
package com.motorola.blur.service.blur.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.pollingmanager.IPollingManagerService;

import java.util.Random;

/**
 * This class is responsible for managing the user configured
 * checkin interval with the polling manager.
 */
public class BcsTimer extends BroadcastReceiver {
    private static final String LAST_CHECKIN_TIME = "com.motorola.blur.service.blur.checkin.last_checkin_time";
    private static final String INTENT_ACTION_POLLING_MANAGER = "com.motorola.blur.service.blur.checkin.pollingManagerIntent";
    private static final String LOG_TAG = "global frequency";
    private static final String APP_SECRET_POLLING_MANAGER = "Plzz give me a call back";
    private static final String APP_NAME_POLLING_MANAGER = "Checkin";

    private Context _context;
    private IBcsConfig _config;

    /**
     * Id of the latest posted checkin; only a response carrying this id is logged as completed.
     */
    private int _requestId;
    private Random _random;

    /**
     * Bound once, at construction, from the polling manager's binder.
     */
    private final IPollingManagerService _pollingManager = IPollingManagerService.Stub
            .asInterface(BlurServiceMother.getPollingManager().getBinder());

    /**
     * Registration with CheckinUtils and for the polling intent happens at construction, before
     * onStart schedules anything.
     */
    public BcsTimer(Context context, IBcsConfig config) {
        Log.i(LOG_TAG, "BcsTimer - start");
        _context = context;
        _config = config;
        _random = new Random();
        _requestId = 0;
        CheckinUtils.registerSource(_context, this);
        registerForPollingIntent();
    }

    /**
     * For example, 60 minutes gives 3,600,000 ms.
     */
    private static final long minToMillis(long min) {
        return min * 60 * 1000;
    }

    public void destroy() {
        BSUtils.unregisterReceiver(_context, this);
    }

    public synchronized void onStart() {
        long left = timeLeft();
        Log.i(LOG_TAG, "BcsTimer.onStart() - left " + left);

        // When overdue, it checks in now and waits a full interval for the first fire; otherwise
        // the first fire comes after the remaining time. Either way, the repeat period is the
        // interval.
        if (left == 0) {
            postCheckinRequest();
            left = minToMillis(_config.interval());
        }

        setTimer(left, minToMillis(_config.interval()));
    }

    public synchronized void onStop() {
        Log.i(LOG_TAG, "BcsTimer.onStop()");
        cancel();
    }

    public synchronized void onConfigChange() {
        Log.i(LOG_TAG, String.format("BcsTimer.onConfigChange(%s)", _config.interval()));

        // A config change restarts the schedule from now, discarding time already elapsed.
        long time = minToMillis(_config.interval());
        setTimer(time, time);
    }

    /**
     * Logs completed checkin responses and posts a new checkin
     * request when the polling manager fires.
     */
    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        Log.i(LOG_TAG, "BcsTimer.onReceive " + intent.getAction());
        if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.CHECKIN_RESPONSE")) {
            if (CheckinUtils.getRequestId(intent) == _requestId) {
                Log.i(LOG_TAG, String.format("BcsTimer.onReceive checkin completed (%s:%s)",
                        CheckinUtils.getRequestId(intent), CheckinUtils.getError(intent)));
            }
        }
        else if (intent.getAction().equals(INTENT_ACTION_POLLING_MANAGER)) {
            postCheckinRequest();
            // Recording the fire time lets timeLeft resume the remaining interval after a restart.
            setLastCheckinTime(System.currentTimeMillis());
        }
    }

    private void cancel() {
        try {
            if (_pollingManager != null) {
                int err = _pollingManager.unregisterApp(APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER);
                // 0 and -4 are both accepted without an error log.
                if (err != 0 && err != -4) {
                    Log.e(LOG_TAG,
                            "BcsTimer.cancel got an error trying to unregister with polling manager: " + err);
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "BcsTimer.cancel got exception trying to unregister with polling manager", ex);
        }
    }

    private long getLastCheckinTime() {
        // -1 signals no usable time: the value is absent or fails to parse.
        long time = -1;

        try {
            String stime = BlurServiceMother.getConfigValue(LAST_CHECKIN_TIME);
            if (stime != null) {
                time = Long.parseLong(stime);
            }
        } catch (Exception e) {
            Log.i(LOG_TAG, "BcsTimer.getLastCheckinTime()", e);
        }
        return time;
    }

    private void setLastCheckinTime(long time) {
        BlurServiceMother.setConfigValue(LAST_CHECKIN_TIME, Long.toString(time), false);
    }

    private void postCheckinRequest() {
        // Each request gets a fresh random id and any earlier id is forgotten, so a late response
        // to an earlier request is no longer logged.
        _requestId = _random.nextInt();
        Log.i(LOG_TAG, "BcsTimer.postCheckinRequest(" + _requestId + ")");
        CheckinUtils.sendCheckin(_context, _requestId);
    }

    private boolean setTimer(long delay, long time) {
        boolean result = false;

        try {
            Log.i(LOG_TAG, String.format("BcsTimer.setTimer(%s, %s)", delay, time));
            // The first fire is an absolute wall-clock time, now plus delay. The period is
            // narrowed to int milliseconds, which holds intervals up to 35,791 minutes.
            int err = _pollingManager.registerApp(
                    APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER,
                    INTENT_ACTION_POLLING_MANAGER, null,
                    System.currentTimeMillis() + delay, (int) time,
                    -1,
                    -1, true);

            // already registered: update the existing registration
            if (-1 == err) {
                err = _pollingManager.modifyApp(
                        APP_NAME_POLLING_MANAGER, APP_SECRET_POLLING_MANAGER,
                        System.currentTimeMillis() + delay, (int) time,
                        -1,
                        -1, true);
            }

            if (err != 0) {
                Log.e(LOG_TAG, "BcsTimer.setTimer: got an error trying to register with polling manager: " + err);
            } else {
                // Each successful registration also stamps the last checkin time, so after
                // onConfigChange timeLeft counts from the reschedule.
                setLastCheckinTime(System.currentTimeMillis());
                result = true;
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "BcsTimer.setTimer failed - you're sol,  bloody hobbits", e);
        }

        return result;
    }

    /**
     * Returns the time remaining until the next checkin, or 0 once the time
     * elapsed since the last recorded checkin exceeds the configured checkin interval.
     */
    private long timeLeft() {
        long lastTime = getLastCheckinTime();
        long now = System.currentTimeMillis();
        long nextTime;

        // With no recorded time, a full interval is waited.
        if (lastTime == -1) {
            Log.i(LOG_TAG, "BcsTimer.timeLeft - last time not present");
            nextTime = minToMillis(_config.interval());
        } else {
            // With a 60-minute interval, a last time 20 minutes ago leaves 40 minutes (2,400,000
            // ms). A clock set back so the last time lies 10 minutes ahead leaves 50 minutes. A
            // gap of more than 60 minutes either way gives 0.
            long delta = now - lastTime;

            // handle time changes
            nextTime = Math.abs(delta);
            Log.i(LOG_TAG, String.format("BcsTimer.timeLeft abs(%s - %s) = %s vs %s ",
                    now, lastTime, nextTime,
                    minToMillis(_config.interval())));

            if (nextTime > minToMillis(_config.interval())) {
                nextTime = 0;
            } else {
                nextTime = minToMillis(_config.interval()) - nextTime;
            }
        }

        return nextTime;
    }

    private void registerForPollingIntent() {
        IntentFilter filter = new IntentFilter(INTENT_ACTION_POLLING_MANAGER);
        BSUtils.registerReceiver(_context, this, filter);
    }
}
