/*
 * Schedules and runs sync work for registered sync handlers. Requests enter through
 * enqueueSyncTask and are coalesced per handler by EnqueueDelayer. After a delay posted on the
 * enqueue Handler, an Enqueuer drops requests that are superseded, suspended, unregistered or
 * already pending, and submits the rest as SyncTasks to a priority-ordered executor that suspend()
 * and resume() pause and restart. Each SyncTaskRunnable binds to the handler's service and runs
 * executeSync under a timeout kept by RunawaySentinel. It then broadcasts the outcome per data
 * type and re-enqueues errors after a BackoffManager interval. Timing values come from
 * BlurServiceMother configuration and are reloaded on a config-updated broadcast, while timed
 * partial wake locks keep the CPU awake across the delay, the sync and the gap after it.
 */
package com.motorola.blur.service.blur.sync.engine.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.blur.sync.engine.IController;
import com.motorola.blur.service.blur.sync.engine.IRegisteredSyncHandler;
import com.motorola.blur.service.blur.sync.engine.ISyncRegistrar;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.sync.handler.ISyncProtocolHandler;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode.StatusCode;
import com.motorola.blur.service.blur.sync.provider.BlurSyncActivityHelper;
import com.motorola.blur.util.service.ServiceBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Implements IController; the public enqueue, cancel, suspend and resume calls are thin entry
 * points into the private helpers below, which share the timing fields, the registrar and the
 * enqueue Handler.
 */
public class SyncEngineController implements IController {

    // Debug and logging

    private static final String TAG = SyncEngineController.class.getSimpleName();

    /**
     * Tag for the partial wake lock held while one sync task runs, acquired with a timeout of
     * m_wakeLockDuringSyncMsecs.
     */
    private static final String TASK_WAKE_LOCK_NAME =
            "com.motorola.blur.service.sync.engine.wakelock.task";

    /**
     * Tag for the short wake lock taken after each sync so further queued syncs can start before
     * the device sleeps.
     */
    private static final String INTERSYNC_WAKE_LOCK_NAME =
            "com.motorola.blur.service.sync.engine.wakelock.intersync";

    /**
     * Tag for the wake lock taken on every enqueue notification so the coalescing delay can elapse
     * while the CPU is awake.
     */
    private static final String NOTIFICATION_WAKE_LOCK_NAME =
            "com.motorola.blur.service.sync.engine.wakelock.notification";

    // Statistics

    private static final String STAT_PREFIX = "Controller.lastSync";

    // Scheduling

    private volatile int m_standardDelayMsecs = 2000;

    /**
     * Delay for forced requests in the two-argument enqueue calls; like the other timing fields it
     * is volatile because the configuration receiver may replace it while sync threads read it.
     */
    private volatile int m_forcedDelayMsecs = 5000;

    /**
     * Integer.MAX_VALUE acts as "no pending delay": checkSignature stores it after a request
     * fires, so the next notification's Math.min picks that notification's own delay; it is never
     * reloaded.
     */
    private volatile int m_maxDelayMsecs = Integer.MAX_VALUE;

    /**
     * Binding timeout in whole seconds, derived from the millisecond setting by integer division
     * and passed to ServiceBinder.bind.
     */
    private volatile int m_bindingTimeoutsecs = 30;

    /**
     * Time after which RunawaySentinel's timer cancels a running sync and re-enqueues it with
     * backoff.
     */
    private volatile int m_executeSyncTimeoutMsecs = 10 * 60 * 1000;  // 10 minutes

    /**
     * Hold time after each enqueue notification; with the defaults, 10 s covers both the 2 s
     * standard and the 5 s forced delay, so the Enqueuer runs while the lock is held.
     */
    private volatile int m_wakeLockAfterNotificationMsecs = 10000; // 10 secs

    /**
     * Hold time of the inter-sync wake lock taken in SyncTaskRunnable's finally block.
     */
    private volatile int m_wakeLockAfterSyncMsecs = 5000; // 5 secs

    /**
     * Upper bound on the task wake lock; the default 11 minutes is one minute past the default
     * 10-minute execute timeout, so the lock outlasts a sync the sentinel has to cancel.
     */
    private volatile int m_wakeLockDuringSyncMsecs = 11 * 60 * 1000; // 11 minutes

    /**
     * Starts from a null setting string and is replaced as a whole, never mutated, by
     * reloadSettingsParams after a successful settings load.
     */
    private BackoffManager m_backoffManager = new BackoffManager(null);

    // Wake locks
    private PowerManager m_powerManager;

    /**
     * Most recent notification wake lock; notify creates a new object each time, and each one is
     * released by its own posted timeout.
     */
    private PowerManager.WakeLock m_notificationTimedWakeLock;

    /**
     * Most recent inter-sync wake lock, likewise recreated for each sync and released by its own
     * timeout.
     */
    private PowerManager.WakeLock m_intersyncTimedWakeLock;

    /**
     * Looks handlers up by name or sync app id, and confirms both at enqueue time and at run time
     * that a handler is still registered.
     */
    private final ISyncRegistrar m_registrar =
            SyncEngineFactory.getInstance().getRegistrar();

    /**
     * Application context, used for binding, broadcasts and system services so the controller
     * holds no reference to the caller's context.
     */
    private final Context m_context;

    /**
     * Runs delayed Enqueuers and timed wake lock releases, so those happen only while this
     * Handler's thread processes messages.
     */
    private final Handler m_enqueueHandler;

    /**
     * Holds a single handler name and protocol handler, so whichSyncInProgress and
     * cancelCurrentSync deal with at most one sync.
     */
    private final RunawaySentinel m_runawaySentinel = new RunawaySentinel();

    /**
     * Coalesces repeated enqueue requests per handler before they reach the executor.
     */
    private final EnqueueDelayer m_enqueueDelayer = new EnqueueDelayer();

    // Executor and queue

    private final QueueStateTracker m_tracker = new QueueStateTracker();

    /**
     * The queue orders tasks with the comparator below instead of FIFO; the comparator casts every
     * queued Runnable to FutureTask<SyncTask>, so only SyncTask instances may be submitted.
     */
    private final PausableThreadPoolExecutor m_executor = new PausableThreadPoolExecutor(
            new PriorityBlockingQueue<Runnable>(10, new Comparator<Runnable>() {
                @Override
                public int compare(Runnable rb1, Runnable rb2) {
                    // Stays 0, treating the pair as equal, if either get() or a getter throws.
                    int retval = 0;
                    FutureTask<SyncTask> fst1 = (FutureTask<SyncTask>)rb1;
                    FutureTask<SyncTask> fst2 = (FutureTask<SyncTask>)rb2;
                    try {
                        // SyncTask overrides get() to return itself at once, so this does not
                        // block until the task has run, as FutureTask.get() otherwise would.
                        SyncTask st1 = fst1.get();
                        SyncTask st2 = fst2.get();
                        int prio1 = st1.getPriority();
                        int prio2 = st2.getPriority();
                        // Lower priority numbers sort first: a task with priority 1 is taken
                        // before one with priority 3.
                        if (prio1 > prio2) retval = 1;
                        else if (prio1 < prio2) retval = -1;
                        else {
                            // Equal priorities fall back to creation uptime so older tasks run
                            // first; e.g. uptimes 1000 and 1200 put the 1000 task ahead.
                            long uptime1 = st1.getUptimeMsecs();
                            long uptime2 = st2.getUptimeMsecs();
                            if (uptime1 > uptime2) retval = 1;
                            else if (uptime1 < uptime2) retval = -1;
                            else retval = 0;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "priority comparison: " + e.toString());
                    }
                    return retval;
                }
            })
    );

    // = = Implementation = =

    /**
     * Public constructor
     *
     * @param enqueueHandler
     * @param context
     */
    public SyncEngineController(Handler enqueueHandler, Context context) {
        m_enqueueHandler = enqueueHandler;
        // Keeps the application context rather than the one passed in, so the receiver
        // registration and later bindings are not tied to the caller's lifetime.
        m_context = context.getApplicationContext();
        try {
            IntentFilter configUpdateFilter = new IntentFilter("com.motorola.blur.service.mother.config.updated");
            // Hands enqueueHandler along with the receiver; if registration throws, only live
            // updates are lost and the settings below are still read once.
            BSUtils.registerReceiver(m_context, new ConfigurationChangeReceiver(), configUpdateFilter, enqueueHandler);
        } catch (Exception e) {
            Log.w(TAG, "Unable to set up listener for settings changes");
        }
        // Loads settings before m_powerManager is set; reloadSettingsParams does not use it.
        reloadSettingsParams();

        // Wake lock stuff
        m_powerManager = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * This method gets called upon creation and whenever settings relevant to this controller
     * change. It is expected to read settings and store them in local member variables to insure
     * thread safety (doesn't require locking for every settings access) and performance (database
     * is not accessed for every settings access).
     */
    private void reloadSettingsParams() {
        // Parsing every value into locals first means a missing (null) or non-numeric entry throws
        // before any field changes, so the previous values stay as a set.
        try {
            Log.d(TAG, "Reloading settings for sync engine");
            int standardDelayMsecs = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_DEFAULT_DELAY_MSECS.dbName()));

            int forcedDelayMsecs = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_FORCED_DELAY_MSECS.dbName()));

            int bindingTimeoutMsecs = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_BINDING_TIMEOUT_MSECS.dbName()));

            int executeSyncTimeoutMsecs = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_TASK_TIMEOUT_MSECS.dbName()));

            int wakeLockAfterNotificationMsecs = Integer.valueOf(BlurServiceMother
                .getConfigValue(Configuration.SYNC_ENGINE_WAKE_LOCK_AFTER_NOTIFICATION_MSECS.dbName()));

            int wakeLockAfterSyncMsecs = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_WAKE_LOCK_AFTER_SYNC_MSECS.dbName()));

            int wakeLockDuringSyncMsecs = Integer.valueOf(BlurServiceMother
                    .getConfigValue(Configuration.SYNC_ENGINE_WAKE_LOCK_DURING_SYNC_MSECS.dbName()));

            // Fields are assigned only if every checked value is non-negative; otherwise all
            // previous values stay and a warning is logged.
            if (standardDelayMsecs >= 0 && forcedDelayMsecs >= 0 &&
                bindingTimeoutMsecs >= 0 && executeSyncTimeoutMsecs >= 0 &&
                wakeLockAfterNotificationMsecs >= 0 && wakeLockAfterSyncMsecs >= 0 )
            {
                m_standardDelayMsecs = standardDelayMsecs;
                m_forcedDelayMsecs = forcedDelayMsecs;
                // Converted to seconds by integer division, e.g. 30500 ms becomes 30 s, and
                // anything under 1000 ms becomes 0.
                m_bindingTimeoutsecs = bindingTimeoutMsecs / 1000;
                m_executeSyncTimeoutMsecs = executeSyncTimeoutMsecs;
                m_wakeLockAfterNotificationMsecs = wakeLockAfterNotificationMsecs;
                m_wakeLockAfterSyncMsecs = wakeLockAfterSyncMsecs;
                m_wakeLockDuringSyncMsecs = wakeLockDuringSyncMsecs;
                // The backoff list is rebuilt here too, so it is refreshed only when the timing
                // values pass validation.
                m_backoffManager = new BackoffManager(BlurServiceMother.getConfigValue(Configuration.SYNC_ENGINE_BACKOFF_SECS.dbName()));
            }
            else
            {
                Log.w(TAG, "reloadSettingsParams(): One or more timing params are negative, so using defaults.");
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to load settings for the sync engine.  Keeping previous values (or " +
                        "defaults): " + e.toString());
            Log.v(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Enqueues an intent that will initiate a sync of the specified handler. If forced, this method
     * uses the forced notification delay instead of the standard one. The actual delay period is
     * configurable via the BlurServiceMother configuration settings interface.
     *
     * @param handlerName sync app name as returned by ISyncProtocolHandler.getHandlerName()
     * @param isForced whether this sync is forced
     */
    @Override
    public void enqueueSyncTask(String handlerName, boolean isForced) {
        // A null name is only logged; the lookup below still runs, and the request goes on only if
        // the registrar returns a handler.
        if (handlerName == null) {
            Log.e(TAG, "Cannot enqueue a sync task with a null handler name");
        }
        IRegisteredSyncHandler registeredHandler = m_registrar.getHandlerByName(handlerName);
        if (registeredHandler != null) {
            // Forced requests use m_forcedDelayMsecs (default 5000) and others
            // m_standardDelayMsecs (default 2000); unknown names are dropped without logging.
            m_enqueueDelayer.notify(registeredHandler, isForced, isForced ? m_forcedDelayMsecs : m_standardDelayMsecs);
        }
    }

    /**
     * Same as above but with a caller-supplied delay; reenqueueWithBackoff uses it to pass the
     * backoff interval.
     */
    public void enqueueSyncTask(String handlerName, boolean isForced, long delayMsecs) {
        if (handlerName == null) {
            Log.e(TAG, "Cannot enqueue a sync task with a null handler name");
        }
        IRegisteredSyncHandler registeredHandler = m_registrar.getHandlerByName(handlerName);
        if (registeredHandler != null) {
            m_enqueueDelayer.notify(registeredHandler, isForced, delayMsecs);
        }
    }

    /**
     * Enqueues an intent that will initiate a sync of the specified handler. If forced, this method
     * uses the forced notification delay instead of the standard one. The actual delay period is
     * configurable via the BlurServiceMother configuration settings interface.
     *
     * @param syncAppId sync app identifier
     * @param isForced whether this sync is forced
     */
    @Override
    public void enqueueSyncTask(int syncAppId, boolean isForced) {
        // Looks the handler up by sync app id instead of name; an id with no match is ignored.
        IRegisteredSyncHandler registeredHandler = m_registrar.getBlurHandlerBySyncAppId(syncAppId);
        if (registeredHandler != null) {
            m_enqueueDelayer.notify(registeredHandler, isForced, isForced ? m_forcedDelayMsecs : m_standardDelayMsecs);
        }
    }

    /**
     * Id-based variant with an explicit delay, still coalesced through the delayer.
     */
    @Override
    public void enqueueSyncTask(int syncAppId, boolean isForced, long delayMsecs) {
        IRegisteredSyncHandler registeredHandler = m_registrar.getBlurHandlerBySyncAppId(syncAppId);
        if (registeredHandler != null) {
            m_enqueueDelayer.notify(registeredHandler, isForced, delayMsecs);
        }
    }

    /**
     * @return name of the sync handler that is currently syncing, null if none
     */
    @Override
    public String whichSyncInProgress() {
        // Non-null only between RunawaySentinel.onSyncStarting and onSyncStopping, that is, while
        // executeSync is in progress.
        return m_runawaySentinel.whichHandlerIsSyncing();
    }

    /**
     * Cancels the current sync in progress, if any.
     */
    @Override
    public void cancelCurrentSync() {
        // Reaches only the sync the sentinel is tracking and does not touch queued tasks; when
        // nothing is running it just logs.
        m_runawaySentinel.cancel();
    }

    /**
     * Acquires now and posts the release on the enqueue Handler; each caller turns reference
     * counting off first, so one release ends the hold however many times the lock was acquired.
     */
    private void acquireWakeLockWithTimeout(final PowerManager.WakeLock lock, long timeout) {
        lock.acquire();
        m_enqueueHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lock.release();
            }
        }, timeout);
    }

    /**
     * Resumes syncing.  If syncing has been suspended for individual apps, then those apps will not
     * be resumed.
     */
    @Override
    public synchronized void resume() {
        BlurSyncActivityHelper.getInstance().addToLog("ctlr",
                "Resuming syncing.  Apps that have been individually suspended will " +
                    "not be resumed.", 5);
        // Restarts only the executor; handlers whose isSuspended() is true are still dropped by
        // Enqueuer.
        m_executor.resume();
    }

    /**
     * Suspends all syncing until resume() has been called.
     */
    @Override
    public synchronized void suspend() {
        BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Suspending all syncing.",
                5);
        // Pauses only the executor; the delayer and Enqueuer keep accepting requests and handing
        // tasks to it.
        m_executor.suspend();
    }

    /**
     * Uses the handler's current level before incrementing it: with the default intervals, a
     * handler at level 0 waits 10 s and moves to level 1, whose next failure waits 60 s; levels
     * past the end reuse the last entry, 7200 s.
     */
    private void reenqueueWithBackoff(IRegisteredSyncHandler sanHandler, boolean isForced) {
        String handlerName = sanHandler.getHandlerName();
        int backoffLevel = sanHandler.getBackoffLevel();
        // Seconds are converted to milliseconds in long arithmetic, e.g. 7200 s gives 7200000 ms.
        long backoffMsecs = m_backoffManager.getBackoffIntervalSecs(backoffLevel) * 1000L;
        sanHandler.incrementBackoffLevel();
        BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Incrementing backoff level to " +
                        backoffLevel + " for " + handlerName + " and re-enqueueing in " +
                        backoffMsecs + " msecs.", 10);
        // Goes through the delayer like any other request, so a later notification asking for a
        // shorter delay can cut the backoff short.
        enqueueSyncTask(handlerName, isForced, backoffMsecs);
    }

    //
    // Private types
    //

    private static class QueueStateTracker
    {
        /*
         * Thread-safe map.
         */
        private final Map<String, Element> m_elementMap =
                Collections.synchronizedMap(new HashMap<String, Element>());

        public void remove(String key) {
            m_elementMap.remove(key);
        }

        public boolean containsKey(String key) {
            return m_elementMap.containsKey(key);
        }

        public Element get(String key) {
            return m_elementMap.get(key);
        }

        public void put(String key, Element value) {
            m_elementMap.put(key, value);
        }

        /**
         * Lists the handler names whose tasks are not yet done, for the activity log.
         */
        public String printEnqueuedElements() {
            // Iterating a synchronizedMap's key set requires holding the map's lock; otherwise a
            // put or remove from an Enqueuer could throw ConcurrentModificationException.
            synchronized (m_elementMap) {
                StringBuilder builder = new StringBuilder();
                for (String key : m_elementMap.keySet()) {
                    Element e = m_elementMap.get(key);
                    // Done tasks stay in the map until the next Enqueuer for that handler removes
                    // or replaces them, so they are skipped here.
                    if (e == null || e.m_task == null || e.m_task.isDone()) {
                        continue;
                    }
                    builder.append(key);
                    builder.append("; ");
                }
                return builder.toString();
            }
        }

        /**
         * Pairs a submitted task with its forced flag, which Enqueuer checks to decide whether a
         * new forced request may replace it.
         */
        static class Element
        {
            Future<?> m_task;
            boolean m_isForced;
            public Element(Future<?> task, boolean isForced) {
                m_task = task;
                m_isForced = isForced;
            }
        }
    }

    /**
     * This sentinel handles timeouts and cancellations. If a sync is running too long, it gets
     * canceled. For this reason, it needs to be notified when syncs start and stop. This class is
     * thread-safe.
     */
    private class RunawaySentinel {
        /**
         * Pending timeout for the current sync; null when none is armed.
         */
        private TimerTask m_currentTimerTask;
        /**
         * One Timer thread runs the timeout task of every sync.
         */
        private Timer m_timer = new Timer();
        /**
         * Protocol interface of the running sync, used by cancel().
         */
        private ISyncProtocolHandler m_protocolHandler;
        private String m_handlerName;

        public synchronized void onSyncStarting(final IRegisteredSyncHandler registeredHandler,
                                                final ISyncProtocolHandler protocolHandler,
                                                final boolean isForced) {
            // Clears any timer and state left from an earlier sync, so only one timeout is armed
            // at a time.
            onSyncStopping(); // Some sanity.
            m_handlerName = registeredHandler.getHandlerName();
            m_protocolHandler = protocolHandler;
            // When it fires on the Timer thread, the task cancels through the protocol handler
            // captured for this sync rather than the field, then re-enqueues with backoff.
            m_currentTimerTask = new TimerTask() {
                @Override
                public void run(){
                    try{
                        BlurSyncActivityHelper.getInstance().addToLog("ctlr", String.format("Canceling sync due to timeout."),
                                10);
                        protocolHandler.cancelSync();
                        // Re-enqueue
                        reenqueueWithBackoff(registeredHandler, isForced);
                    } catch (Exception e) {
                        Log.e(TAG, "Error canceling sync due to timeout: " + e.toString());
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                }
            };
            // Armed with the timeout value read at start; a later settings reload does not change
            // a sync already running.
            m_timer.schedule(m_currentTimerTask, m_executeSyncTimeoutMsecs);
        }

        /**
         * Called from SyncTaskRunnable after executeSync returns or throws; cancelling a TimerTask
         * that has already run has no effect.
         */
        public synchronized void onSyncStopping(){
            if (m_currentTimerTask != null) {
                m_currentTimerTask.cancel();
                m_currentTimerTask = null; // Don't keep around a reference to this.
            }
            m_handlerName = null; // No sync is in progress any more.
            m_protocolHandler = null;
        }

        public synchronized String whichHandlerIsSyncing() {
            return m_handlerName;
        }

        /**
         * Holds the sentinel's lock during the remote cancelSync call, so onSyncStarting and
         * onSyncStopping wait until it returns.
         */
        public synchronized void cancel() {
            if (m_protocolHandler != null) {
                try {
                    BlurSyncActivityHelper.getInstance().addToLog("ctlr", String.format("Telling handler %s to cancel sync",
                        m_handlerName), 5);
                    m_protocolHandler.cancelSync();
                } catch (Exception e) {
                    Log.v(TAG, "Error canceling sync: " + e.toString());
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            } else {
                BlurSyncActivityHelper.getInstance().addToLog("ctlr", "No sync handler to cancel",
                        5);
        }
        }
    };

    /**
     * FutureTask that is its own result: the wrapped SyncTaskRunnable does the work, and the
     * fields captured at construction give the queue comparator a priority and an age.
     */
    private class SyncTask extends FutureTask<SyncTask> {

        private int m_priority;

        private long m_uptimeMsecs;

        public SyncTask(IRegisteredSyncHandler registeredHandler, boolean isForced,
                RunawaySentinel sentinel) {
            // The null result is never read, because get() is overridden.
            super(new SyncTaskRunnable(registeredHandler, isForced, sentinel), null);
            m_priority = registeredHandler.getPriority();
            // Creation time on the uptime clock, the tiebreak between equal priorities.
            m_uptimeMsecs = SystemClock.uptimeMillis();
        }

        /**
         * Returns at once without waiting for completion or throwing on cancellation, which lets
         * the queue comparator inspect tasks that have not run.
         */
        @Override
        public SyncTask get() {
            return this;
        }

        public int getPriority() {
            return m_priority;
        }

        public long getUptimeMsecs() {
            return m_uptimeMsecs;
        }
    }

    /**
     * Runs one sync on an executor thread: bind, execute, report, then clean up; each task has its
     * own instance, so the per-sync fields are not shared.
     */
    private class SyncTaskRunnable implements Runnable {

        private IRegisteredSyncHandler m_registeredHandler;

        private boolean m_isForced;

        /**
         * Set after binding and cleared in the finally block.
         */
        private ISyncProtocolHandler m_protocolHandler;

        private String m_handlerName;

        private RunawaySentinel m_sentinel;

        public SyncTaskRunnable(IRegisteredSyncHandler registeredHandler,
                                boolean isForced, RunawaySentinel sentinel) {
            m_registeredHandler = registeredHandler;
            m_isForced = isForced;
            m_handlerName = m_registeredHandler.getHandlerName();
            m_sentinel = sentinel;
        }

        @Override
        public void run() {
            BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Starting sync task for " +
                m_handlerName, 10);
            BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Still enqueued: "
                    + m_tracker.printEnqueuedElements(),
                5);
            // Checks registration again because the task may have waited in the queue; a skipped
            // task returns before reportSyncStarting, so no reportSyncDone follows either.
            if (m_registrar.getHandlerByName(m_registeredHandler.getHandlerName()) == null) {
                BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Skipping sync task for " +
                    m_handlerName + " as the handler has been unregistered since the task " +
                    "was enqueued.", 2);
                return;
            }
            // Paired with reportSyncDone in the finally block below, which runs on every path from
            // here.
            m_registeredHandler.reportSyncStarting();
            ServiceBinder sb = null;

            // Stays false unless executeSync returns a successful status, so exceptions and bind
            // failures are reported as unsuccessful.
            boolean isSuccessful = false;

            // Timed wake lock for task execution.
            PowerManager.WakeLock taskTimedWakeLock = null;

            // Declared outside the try so the finally block can take the inter-sync wake lock only
            // if the service lookup succeeded.
            PowerManager pm = null;

            try {
                pm = (PowerManager)m_context.getSystemService(Context.POWER_SERVICE);
                taskTimedWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TASK_WAKE_LOCK_NAME);
                // Non-reference-counted, so whichever comes first, the release in finally or the
                // timed release, ends the hold.
                taskTimedWakeLock.setReferenceCounted(false);
                acquireWakeLockWithTimeout(taskTimedWakeLock, m_wakeLockDuringSyncMsecs);

                Intent intent = new Intent(m_registeredHandler.getHandlerAction());
                sb = new ServiceBinder(m_context, intent);
                // Binding waits up to m_bindingTimeoutsecs; a null binder gives a null interface,
                // which is logged below and leaves isSuccessful false with no broadcast and no
                // retry.
                m_protocolHandler = ISyncProtocolHandler.Stub.asInterface(
                    sb.bind(m_bindingTimeoutsecs));

                if (m_protocolHandler == null) {
                    BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Error. Unable to bind to handler " +
                        m_handlerName, 5);
                } else {
                    BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Executing sync protocol for " + m_handlerName +
                            ". Sync is " + (m_isForced ? "" : "not") + " forced.",
                            2);
                    SyncProtocolHandlerStatusCode result = null;
                    // Arms the timeout before the remote call; the sentinel keeps its own
                    // reference to the protocol handler for cancel().
                    m_sentinel.onSyncStarting(m_registeredHandler, m_protocolHandler,
                                              m_isForced);
                    // The same intent is broadcast twice, with active true before the call and
                    // false after, naming the handler in motoapp.
                    Intent syncStateIntent =
                        new Intent("com.motorola.blur.util.SyncState.BLUR_SYNC_STATE_CHANGED");
                    syncStateIntent.putExtra("active", true);
                    syncStateIntent.putExtra("motoapp", m_handlerName);
                    BSUtils.sendBroadcast(m_context, syncStateIntent);

                    boolean reportAsPartialSync = false;

                    try {
                        // Blocking remote call on this executor thread; if the handler's process
                        // dies, it surfaces as DeadObjectException, which is handled below.
                        result = m_protocolHandler.executeSync(m_handlerName, m_isForced);
                    } finally {
                        // Disarms the timeout and broadcasts active=false even when executeSync
                        // throws, before the exception reaches the catch blocks.
                        m_sentinel.onSyncStopping();
                        syncStateIntent.putExtra("active", false);
                        BSUtils.sendBroadcast(m_context, syncStateIntent);
                    }

                    StatusCode statusCode = result.getStatusCode();

                    isSuccessful = statusCode.isSuccessful();

                    // Reporting only partial sync data if sync was canceled or timed out.
                    reportAsPartialSync =
                        (statusCode == StatusCode.S_CANCELED ||
                        statusCode == StatusCode.S_SYNC_TASK_TIMEOUT);

                    BlurSyncActivityHelper.getInstance().addToLog("ctlr", String.format("Sync protocol for %s " +
                            "completed with status %s.  Extended status: %s",
                            m_handlerName, result.getStatusCode().toString(),
                            result.getExtendedStatus()), 10);

                    // Broadcast the outcome for each data type
                    List<String> dataTypes = m_registeredHandler.getDataTypes();
                    // Handlers with no data types get no completion broadcast.
                    if (dataTypes != null) {
                        for (String dataType : dataTypes) {
                            sendSyncCompletedBroadcast(isSuccessful, reportAsPartialSync, dataType);
                        }
                    }

                    // Statistics
                    if (isSuccessful) {
                        // The stat key is the prefix joined directly to the handler name, e.g. a
                        // handler named X gives Controller.lastSyncX.
                        String postfix = m_registeredHandler.getHandlerName();
                        Stat.Single stat =
                            (Stat.Single)BlurServiceMother.getStat(STAT_PREFIX + postfix);
                        // The first success for a handler creates the stat at MEDIUM level; later
                        // successes overwrite its text.
                        if (stat == null) {
                            stat = Stat.Single.newInstance(STAT_PREFIX + postfix,
                                       BlurServiceMother.StatLevels.MEDIUM);
                        }
                        String now = "Last sync completed for " + postfix;
                        stat.set(now);
                    }

                    // Adjust backoff level
                    switch (statusCode) {
                    // Any success status clears the handler's backoff level before its next
                    // failure.
                    case S_OK:
                    case S_WARNING:
                        Log.v(TAG, "Resetting backoff level for " + m_handlerName);
                        m_registeredHandler.resetBackoffLevel();
                        break;
                    // When the cancel came from the sentinel's timeout, that timer task has
                    // already re-enqueued with backoff.
                    case S_CANCELED:
                        // don't reenqueue
                        break;
                    // Every other status counts as an error and is retried after the handler's
                    // backoff interval.
                    default: // error
                        reenqueueWithBackoff(m_registeredHandler, m_isForced);
                        break;
                    }
                }
            } catch (final DeadObjectException e) {
                // A handler process that dies mid-sync is reported as failed for every data type;
                // this path schedules no retry.
                try {
                    BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Looks like the process for the " +
                            m_handlerName + " sync protocol handler died mid-sync.  Failure.",
                            10);
                    Log.v(TAG, Log.getStackTraceString(e));

                    List<String> dataTypes = m_registeredHandler.getDataTypes();
                    if (dataTypes != null) {
                        for (String dataType : dataTypes) {
                            sendSyncCompletedBroadcast(false, false, dataType);
                        }
                    }
                } catch (Exception e2) {}
                // Not important.
            } catch (Exception e) {
                // Any other exception is likewise broadcast as failed, without the partial-data
                // flag and without a retry.
                try {
                    BlurSyncActivityHelper.getInstance().addToLog("ctlr", "Exception during execution of sync " +
                            "task: " + e.toString(), 10);
                    Log.v(TAG, Log.getStackTraceString(e));

                    List<String> dataTypes = m_registeredHandler.getDataTypes();
                    if (dataTypes != null) {
                        for (String dataType : dataTypes) {
                            sendSyncCompletedBroadcast(false, false, dataType);
                        }
                    }
                } catch (Exception e2) {}
            } finally {
                // Cleanup order: report done, unbind, release the task lock, then take the short
                // inter-sync lock so the CPU stays up for the next queued task.
                try {
                    // Failures here are only logged, so unbinding and wake lock handling still
                    // run.
                    m_registeredHandler.reportSyncDone(isSuccessful);
                } catch (Exception e) {
                    Log.e(TAG, "Exception after execution of sync task while trying to report " +
                            "that sync is done for handler " + m_registeredHandler.getHandlerName());
                    Log.v(TAG, Log.getStackTraceString(e));
                }
                // sb is null if power manager or intent setup threw before the binder was created.
                if (sb != null) {
                    sb.unbind();
                }

                // Release wake lock as we have performed the last thing
                // that requires the CPU to be turned on.
                if (taskTimedWakeLock != null) {
                    try {
                        taskTimedWakeLock.release();
                    } catch (Exception e) {
                        Log.e(TAG, "Exception in releasing wake lock acquired during sync.");
                        Log.v(TAG, Log.getStackTraceString(e));
                    }
                }

                try {
                    // Acquire a timed wake lock for a very short set amount time,
                    // to allow more syncs to be done before letting the device go back
                    // to sleep.
                    if (pm != null) {
                        // Replaces the shared field with a fresh lock each time; any earlier lock
                        // still gets its own posted release.
                        m_intersyncTimedWakeLock =
                            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                           INTERSYNC_WAKE_LOCK_NAME);
                        m_intersyncTimedWakeLock.setReferenceCounted(false);
                        acquireWakeLockWithTimeout(m_intersyncTimedWakeLock, m_wakeLockAfterSyncMsecs);
                    }
                    // Cleared so the finished instance no longer refers to the remote interface.
                    m_protocolHandler = null;
                } catch (Exception e) {
                    Log.e(TAG, "Exception in trying to create wake lock between syncs.");
                    Log.v(TAG, Log.getStackTraceString(e));
                }
            }
        }

        /**
         * Sends one completed or failed broadcast whose MIME type is the data type, so receivers
         * can filter by type; the partial-data extra is added only for cancel or timeout results.
         */
        private void sendSyncCompletedBroadcast(boolean isSuccessful,
                boolean reportAsPartialSync, String dataType) {
            Intent syncIntent;
            if (isSuccessful) {
                Log.v(TAG, "Broadcasting sync completed intent with data type " + dataType);
                syncIntent = new Intent("com.motorola.blur.service.blur.Actions.SYNC_HANDLER_COMPLETED");
            } else {
                Log.v(TAG, "Broadcasting sync failed intent with data type " + dataType);
                syncIntent = new Intent("com.motorola.blur.service.blur.Actions.SYNC_HANDLER_FAILED");
            }
            syncIntent.setType(dataType);
            if (reportAsPartialSync) {
                syncIntent.putExtra("com.motorola.blur.service.blur.Extra.PARTIAL_DATA_ONLY", true);
                Log.v(TAG, "Reporting that only partial sync data may have been received due to " +
                                "timeout/cancellation" + dataType);
            }
            BSUtils.sendBroadcast(m_context, syncIntent);
        }
    }

    /**
     * Runs on the enqueue Handler after the coalescing delay and decides whether to submit a new
     * SyncTask.
     */
    private class Enqueuer implements Runnable {

        private final IRegisteredSyncHandler m_handler;

        private final boolean m_isForced;

        /**
         * Uptime of the notification that created this Enqueuer; only the Enqueuer from a
         * handler's latest notification matches the stored signature.
         */
        private final long m_signature;

        public Enqueuer(IRegisteredSyncHandler handler, boolean isForced, long signature) {
            m_handler = handler;
            m_isForced = isForced;
            m_signature = signature;
        }

        @Override
        public void run() {
            try {
                if (m_handler != null) {
                    String handlerName = m_handler.getHandlerName();

                    // check if handler is suspended
                    if (m_handler.isSuspended()) {
                        // Suspension is checked first and drops the request without touching the
                        // delayer's metadata.
                        BlurSyncActivityHelper.getInstance().addToLog("not", String.format("Handler" +
                                " %s is suspended.  Ignoring enqueue request for signature" +
                                " %s", handlerName, m_signature),
                                5);
                        return;
                    }

                    // A match also resets the stored delay and forced flag, closing the coalescing
                    // window for this handler.
                    if (!m_enqueueDelayer.checkSignature(m_handler, m_signature)) {
                        return; // this notification has been superceded by a later one
                    }

                    // Check if handler is still registered.
                    if (!m_registrar.containsHandler(handlerName)) {
                        // Checked after the delay because the handler may have been unregistered
                        // while the Enqueuer waited.
                        BlurSyncActivityHelper.getInstance().addToLog("not", String.format("Skipping " +
                                "enqueue of handler %s, as it is no longer registered.",
                                handlerName), 5);
                        return;
                    }

                    // At most one live task per handler name is kept, which merges requests
                    // arriving after the delay window with a task still queued or running.
                    if (!m_tracker.containsKey(handlerName)) {
                        Log.v(TAG, String.format("Enqueuing %s.  No previous task.", handlerName));
                    } else {
                        // Check against the previous task.  If the previous task
                        // is finished, clean up.  If the previous task is NOT finished,
                        // replace it only if this request is forced and it is not;
                        // otherwise drop this request.
                        QueueStateTracker.Element elt = m_tracker.get(handlerName);
                        // m_tracker may still contain an entry for a task that has
                        // already completed.  In this case we treat this enqueue
                        // request as a fresh sync, not one that will be coalesced
                        // with the previous one.
                        if (elt.m_task.isDone()) {
                            Log.v(TAG, String.format("Enqueuing %s.  Previous task is done.",
                                    handlerName));
                            m_tracker.remove(handlerName);
                        } else {
                            // Only a forced request replaces a non-forced one: a pending
                            // non-forced task plus a new forced request gives cancel and resubmit,
                            // while any other pair drops the new request.
                            if (m_isForced && !elt.m_isForced) {
                                BlurSyncActivityHelper.getInstance().addToLog("not", String.format("Changing " +
                                    "existing enqueued task for %s to be forced.",
                                    handlerName), 5);
                                // Remove and cancel the existing entry.
                                m_tracker.remove(handlerName);
                                // cancel(false) does not interrupt, so a task already running
                                // finishes its sync while the new forced task is queued.
                                elt.m_task.cancel(false);
                            } else {
                                BlurSyncActivityHelper.getInstance().addToLog("not", String.format("There is " +
                                        "already a pending sync task for %s.  %d tasks in queue." +
                                        "  Ignoring this request.", handlerName,
                                        m_executor.getQueue().size()),
                                        5);
                                return;
                            }
                        }
                    }
                    // Built with the handler's current priority and the current uptime, which fix
                    // its place in the priority queue.
                    SyncTask task = new SyncTask(m_handler, m_isForced, m_runawaySentinel);
                    BlurSyncActivityHelper.getInstance().addToLog("not", String.format("Creating" +
                            " new sync task for handler name %s.  Queue size %d.  Forced %s",
                            handlerName, m_executor.getQueue().size(), m_isForced),
                            5);
                    // Submitted before being recorded; the tracker entry is what later Enqueuers
                    // compare against.
                    m_executor.execute(task);
                    m_tracker.put(handlerName,
                                  new QueueStateTracker.Element(task, m_isForced));
                }
            } catch (Exception e) {
                Log.e(TAG, "Error enqueueing handler: " + e.toString());
                Log.v(TAG, Log.getStackTraceString(e));
            }
        }

    }

    /**
     * Per-handler debounce: each notification posts its own delayed Enqueuer and stamps a new
     * signature, and only the Enqueuer with the latest signature passes checkSignature. With
     * defaults, a standard request at uptime 0 posts for 2000; a forced request at 500 keeps delay
     * min(2000,5000)=2000, sets forced and posts for 2500. At 2000 the first Enqueuer is stale and
     * ignored, and at 2500 the second enqueues a forced task.
     */
    private class EnqueueDelayer {

        /**
         * Keyed by the handler object itself, so lookups depend on IRegisteredSyncHandler
         * equality; entries are never removed.
         */
        private HashMap<IRegisteredSyncHandler, TaskMetadata> m_map;

        public EnqueueDelayer() {
            m_map = new HashMap<IRegisteredSyncHandler, TaskMetadata>();
        }

        /**
         * Synchronized with checkSignature, so stamping a new signature and checking an older one
         * cannot interleave.
         */
        public synchronized void notify(final IRegisteredSyncHandler handler, final boolean isForced, final long requestedDelayMsecs) {
            try {
                if (m_map.containsKey(handler)) {
                    TaskMetadata meta = m_map.get(handler);
                    // The shorter of the pending and requested delays is counted from this
                    // notification, so a stream of notifications keeps pushing the enqueue later;
                    // e.g. requests at 0 and 1500 with 2000 each enqueue at 3500.
                    long delay = Math.min(meta.getDelayMsecs(), requestedDelayMsecs);
                    meta.setDelayMsecs(delay);
                    // Forced stays set until checkSignature accepts a request: if any pending
                    // notification was forced, the enqueue is forced.
                    if (isForced) {
                        meta.setIsForced(true);
                    }
                    long now = SystemClock.uptimeMillis();
                    // A new signature makes every Enqueuer posted earlier for this handler stale.
                    meta.setSignature(now);
                    BlurSyncActivityHelper.getInstance().addToLog("not",
                        String.format("Received notification for %s.  Delay of %s ms " +
                            "with signature %s.", handler.getHandlerName(), delay, now),
                        5);
                    m_enqueueHandler.postDelayed(new Enqueuer(handler, (isForced ? true : meta.getIsForced()), now), delay);
                } else {
                    // The first notification for a handler creates its metadata with the requested
                    // delay and forced flag.
                    long now = SystemClock.uptimeMillis();
                    TaskMetadata meta =
                        new TaskMetadata(handler, isForced, requestedDelayMsecs, now);
                    m_map.put(handler, meta);
                    BlurSyncActivityHelper.getInstance().addToLog("not",
                        String.format("Received notification for %s.  Delay of %s ms " +
                            "with signature %s.", handler.getHandlerName(), requestedDelayMsecs, now),
                        5);
                    m_enqueueHandler.postDelayed(new Enqueuer(handler, isForced, now), requestedDelayMsecs);
                }

                // Acquire a timed wake lock so that the delay period can complete
                // before the task is enqueued.
                m_notificationTimedWakeLock =
                    m_powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                               NOTIFICATION_WAKE_LOCK_NAME);
                // Each notification takes a fresh timed lock, so the device stays awake for
                // m_wakeLockAfterNotificationMsecs after the latest one.
                m_notificationTimedWakeLock.setReferenceCounted(false);
                acquireWakeLockWithTimeout(m_notificationTimedWakeLock, m_wakeLockAfterNotificationMsecs);
            } catch (Exception e) {
                Log.e(TAG, "Exception during sync engine notification for handler " +
                    handler.getHandlerName() + ": " + e.toString());
                Log.v(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * Returns true only for the Enqueuer carrying the latest signature; a null handler throws
         * to the caller, while a missing entry is thrown and caught inside, logged, and returned
         * as false.
         */
        public synchronized boolean checkSignature(IRegisteredSyncHandler handler, long signature) {
            if (handler == null) {
                throw new IllegalArgumentException("checkSignature(): handler parameter is null");
            }
            boolean retval = false;
            try {
                String handlerName = handler.getHandlerName();
                if (!m_map.containsKey(handler)) {
                    throw new IllegalArgumentException("checkSignature(): no metadata for handler "
                            + handlerName);
                }
                TaskMetadata meta = m_map.get(handler);
                long storedSignature = meta.getSignature();
                if (signature == meta.getSignature()) {
                    BlurSyncActivityHelper.getInstance().addToLog("not",
                            String.format("Stored signature %s for %s matches %s.  Enqueueing.",
                                    storedSignature, handlerName, signature),
                                    2);
                    // Resetting forced and setting the delay to m_maxDelayMsecs starts a fresh
                    // window: the next notification's Math.min picks its own delay, and only its
                    // own flag decides forcing.
                    meta.setIsForced(false);
                    meta.setDelayMsecs(m_maxDelayMsecs);
                    retval = true;
                } else {
                    BlurSyncActivityHelper.getInstance().addToLog("not",
                            String.format("Stored signature %s for %s doesn't match %s.  Ignoring.",
                                    storedSignature, handlerName, signature),
                                    2);
                    retval = false;
                }
            } catch (Exception e) {
                Log.e(TAG, "Error checking signature for handler " + handler.getHandlerName() +
                    ": " + e.toString());
                Log.v(TAG, Log.getStackTraceString(e));
            }
            return retval;
        }
    }

    // = = Classes = =

    private class ConfigurationChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the config-updated broadcast; the volatile fields let running sync threads
            // see the new values.
            SyncEngineController.this.reloadSettingsParams();
        }
    };

    /**
     * Coalescing state for one handler: the delay for the next posted Enqueuer, a forced flag that
     * stays set until a request is accepted, and the latest notification's signature.
     */
    private class TaskMetadata {

        private IRegisteredSyncHandler m_handler;

        public synchronized boolean getIsForced() {
            return m_isForced;
        }

        public synchronized void setIsForced(boolean value) {
            m_isForced = value;
        }

        private boolean m_isForced;

        private long m_delayMsecs;

        /**
         * Uptime in milliseconds of the latest notification, identifying which posted Enqueuer is
         * current.
         */
        private long m_signature;

        public TaskMetadata(IRegisteredSyncHandler handler, boolean isForced, long delayMsecs, long signature) {
            m_handler = handler;
            m_isForced = isForced;
            m_delayMsecs = delayMsecs;
            m_signature = signature;
        }

        public IRegisteredSyncHandler getHandler() {
            return m_handler;
        }

        public synchronized long getDelayMsecs() {
            return m_delayMsecs;
        }

        public synchronized void setDelayMsecs(long delayMsecs) {
            m_delayMsecs = delayMsecs;
        }

        public synchronized long getSignature() {
            return m_signature;
        }

        public synchronized void setSignature(long signature) {
            m_signature = signature;
        }

    }

    /**
     * Maps a backoff level to a retry interval in seconds, parsed from a comma-separated setting
     * with a fixed table as fallback.
     */
    private static class BackoffManager
    {
        private List<Integer> m_backoffs = new ArrayList<Integer>();

        /**
         * Default retry intervals in seconds, from 10 s up to two hours.
         */
        private final Integer[] DEFAULT_BACKOFFS = {10, 60, 120, 300, 600,
                1800, 3600, 7200};

        /**
         * Negative levels map to 0, and levels past the end reuse the last entry; e.g. with the
         * defaults, level 3 gives 300 and level 12 gives 7200.
         */
        public int getBackoffIntervalSecs(int backoffLevel) {
            int interval;
            if (backoffLevel < 0) {
                interval = 0;
            } else if (backoffLevel < m_backoffs.size()) {
                interval = m_backoffs.get(backoffLevel);
            } else {
                interval = m_backoffs.get(m_backoffs.size() - 1);
            }
            return interval;
        }

        /**
         * A string such as "15,45,90" gives [15, 45, 90]; any exception while parsing, such as the
         * non-numeric entry in "30,abc", discards the entries already read and uses the defaults.
         */
        public BackoffManager(String backoffs) {
            try {
                TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(',');
                ss.setString(backoffs);
                for (Iterator<String> iter = ss.iterator(); iter.hasNext(); ) {
                    m_backoffs.add(Integer.valueOf(iter.next()));
                }
            } catch (Exception e) {
                Log.v(TAG, "Unable to read sync backoff times... using defaults. " + e.toString());
                // Arrays.asList returns a fixed-size list backed by the array, and this list is
                // only read after construction.
                m_backoffs = Arrays.asList(DEFAULT_BACKOFFS);
            }
            Log.v(TAG, "Back off intervals (s): " + m_backoffs.toString());
        }
    }
}
