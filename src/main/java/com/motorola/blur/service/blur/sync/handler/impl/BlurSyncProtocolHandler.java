/*
 * Runs one two-way sync protocol at a time on a single background worker thread and blocks the
 * caller until the protocol finishes, times out or is canceled. executeSync submits a ProtocolTask
 * and records its Future under mLock, so cancelSync and isSyncing on other threads see the same
 * task. It then turns the result, or the failure of the wait, into a
 * SyncProtocolHandlerStatusCode. A per-app flag that prohibits batching is loaded from shared
 * preferences in the constructor, kept in a volatile field, and read by each task when it starts.
 * cleanup shuts the executor down and clears the helper and task references.
 */
package com.motorola.blur.service.blur.sync.handler.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.sync.handler.AbstractBlurSyncProtocolHandler;
import com.motorola.blur.service.blur.sync.handler.IMediatorHelper;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode.StatusCode;
import com.motorola.blur.util.concurrent.BlurThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Responsible for handling the existing sync protocol using Blur-specific syncing logic.
 * 
 */
public class BlurSyncProtocolHandler extends AbstractBlurSyncProtocolHandler {
    private static final String TAG = BlurSyncProtocolHandler.class.getSimpleName();

    private IMediatorHelper mHelper;
    
    private Context mContext;
    private final int mSyncAppId;
    private final String mPrefsProhibitBatchingKey;
    private final int mSyncTaskTimeoutInSecs;
    
    private Object mLock = new Object();
    /**
     * Future of the most recently submitted task. executeSync writes it and cancelSync and
     * isSyncing read it, always under mLock. It is not cleared when the task finishes, so readers
     * must check isDone.
     */
    private Future<SyncProtocolHandlerStatusCode> mCurrentTask = null;
    /**
     * Volatile because the allow and prohibit calls set it on caller threads while
     * ProtocolTask.call reads it on the worker thread.
     */
    private volatile boolean mIsBatchingProhibited = false;
    
    // Only allow one protocol to run at a time.
    private static final int MAX_THREADS = 1;
    private static final int CORE_THREADS = 1; 
    private static final int KEEP_ALIVE_TIME = 0;
    private static final int TERMINATION_TIMEOUT_SECS = 5;
    
    /**
     * With one core thread, one maximum thread and a SynchronousQueue that holds no tasks, a
     * submit succeeds only when the worker thread is idle. A second submit while a task is running
     * goes to the rejection handler below.
     */
    private ExecutorService mExecutorService = new ThreadPoolExecutor(
            CORE_THREADS,
            MAX_THREADS,
            KEEP_ALIVE_TIME,
            TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new BlurThreadFactory("BlurSyncProtocolHandlerPool", Process.THREAD_PRIORITY_BACKGROUND),
            new RejectedExecutionHandler() {   
                // Only handle one sync protocol at a time.  Ignore other requests.
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    Log.e(TAG, "Rejecting sync task since one is already running.");
                    // Throwing instead of dropping the task silently is what lets executeSync
                    // catch RejectedExecutionException and return E_INTERNAL_CLIENT.
                    throw new RejectedExecutionException("Rejecting sync task since one is already running.");
                }
            });
    
    /**
     * Create a BlurSyncProtocolHandler for the client described by the given helper.
     * 
     * @param helper The mediator helper supplying the context, sync app id and description of the client.
     * @param syncTaskTimeoutInSeconds The maximum time that a sync task is allowed to run.
     *                                 If the task takes longer than this length of time, the sync
     *                                 reports a timeout.
     */
    public BlurSyncProtocolHandler(IMediatorHelper helper,
                                   int syncTaskTimeoutInSeconds) {
        mHelper = helper;
        mContext = mHelper.getContext();
        mSyncAppId = mHelper.syncAppID();
        // One key per client, so clients that share the preferences file keep separate flags. For
        // example, sync app id 7 gives a key ending in PROHIBIT_BATCHING_7.
        mPrefsProhibitBatchingKey = "com.motorola.blur.sync.app.SharedPrefs.PROHIBIT_BATCHING_" + mSyncAppId;
        mSyncTaskTimeoutInSecs = syncTaskTimeoutInSeconds;
        
        // Retrieve the previously-persisted toggle for prohibiting batched updates
        
        SharedPreferences prefs = mContext.getSharedPreferences("com.motorola.blur.sync.app.prefs", Context.MODE_PRIVATE);
        Log.v(TAG, prefs.getAll().toString());
        // Defaults to false when the key was never written, so batching is allowed for a new
        // client.
        mIsBatchingProhibited = prefs.getBoolean(mPrefsProhibitBatchingKey, false);
        Log.v(TAG, mPrefsProhibitBatchingKey + ":" + mIsBatchingProhibited);
    }
    
    @Override
    public void prohibitBatchedUpdates() {
        if (mContext != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("com.motorola.blur.sync.app.prefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                // commit writes synchronously before the in-memory flag changes, so the stored
                // value and the field agree once this returns. With a null context, neither one
                // changes.
                prefs.edit().putBoolean(mPrefsProhibitBatchingKey, true).commit();
                mIsBatchingProhibited = true;
                Log.v(TAG, "Sync app id " + mSyncAppId + " prohibiting batched updates");
            }
        }
    }

    @Override
    public void allowBatchedUpdates() {
        if (mContext != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("com.motorola.blur.sync.app.prefs", Context.MODE_PRIVATE);
            if (prefs != null) {
                // Same order as prohibitBatchedUpdates: the stored value is committed before the
                // field is cleared.
                prefs.edit().putBoolean(mPrefsProhibitBatchingKey, false).commit();
                mIsBatchingProhibited = false;
                Log.v(TAG, "Sync app id " + mSyncAppId + " allowing batched updates");
            }
        }
    }

    @Override
    public boolean areBatchedUpdatesAllowed() {
        return !mIsBatchingProhibited;
    }
    
    @Override
    public void cleanup() throws RemoteException {
        mExecutorService.shutdown();
        Log.v(TAG, "Waiting for executor to shutdown.");
        try {
            // Waits at most TERMINATION_TIMEOUT_SECS for a running task. If the wait times out the
            // task may still be running, but the references below are cleared anyway.
            if (!mExecutorService.awaitTermination(TERMINATION_TIMEOUT_SECS, TimeUnit.SECONDS)) {
                Log.e(TAG, "Timeout expired waiting for executor to shutdown.");
            }
            Log.v(TAG, "Executor should be shutdown now.");
            mExecutorService = null;
            mCurrentTask = null;
            mHelper = null;
        } catch (InterruptedException e) {
            // Restores the thread's interrupt status. On this path the executor, task and helper
            // references stay set.
            Thread.currentThread().interrupt();
        }
    }
    
    @Override
    public boolean cancelSync() throws RemoteException {
        synchronized (mLock) {
            if (mCurrentTask != null) {
                // cancel(true) interrupts the worker thread, and a blocked executeSync then gets
                // CancellationException and reports S_CANCELED. The method returns true whether or
                // not a task existed.
                mCurrentTask.cancel(true);
            }
            return true;
        }
    }
    
    protected class ProtocolTask implements Callable<SyncProtocolHandlerStatusCode> {
        private boolean mIsForced;
        
        public ProtocolTask(boolean isForced) {
            mIsForced = isForced;
        }
        
        @Override
        public SyncProtocolHandlerStatusCode call() {
            // A new mediator is built for each run. It reads mHelper and mIsBatchingProhibited
            // when the worker starts, so a flag change made after submission but before the thread
            // runs still applies.
            IProtocolMediator<SyncProtocolHandlerStatusCode> mediator = new TwoWaySyncProtocolMediator(mHelper,
                                                                                                       mIsForced,
                                                                                                       mIsBatchingProhibited);
            // The timeout is only logged here; executeSync enforces it while waiting on the
            // Future.
            Log.v(TAG, String.format("Beginning sync of %s.  Forced: %s. Batching prohibited: %s. Timeout of %d seconds for completion.",
                                     mHelper.description(), Boolean.toString(mIsForced), Boolean.toString(mIsBatchingProhibited),
                                     mSyncTaskTimeoutInSecs));
            return mediator.runProtocol();
        }
    }

    private SyncProtocolHandlerStatusCode createResult(StatusCode statusCode, String message) {
        return SyncProtocolHandlerStatusCode.create(statusCode, message);
    }
    
    /**
     * Builds the result the same way as createResult. It is used for the timeout,
     * uncaught-exception and interruption outcomes.
     */
    private SyncProtocolHandlerStatusCode createErrorResult(StatusCode statusCode, String message) {
        return SyncProtocolHandlerStatusCode.create(statusCode,message);
    }
    
    @Override
    public SyncProtocolHandlerStatusCode executeSync(String handlerName, boolean isForced) throws RemoteException {
        Log.v(TAG,"executeSync: handlerName: " + handlerName + ", isForced: " + isForced);
        Future<SyncProtocolHandlerStatusCode> thisTask;
        try {
            // Rejected when another task still holds the single worker thread; the request is then
            // dropped, not queued.
            thisTask = mExecutorService.submit(new ProtocolTask(isForced));
        } catch (RejectedExecutionException e) {
            // There is already a sync task running?
            Log.e(TAG, "Tried to submit a sync task when one is already running.  Ignoring.");
            return SyncProtocolHandlerStatusCode.create(SyncProtocolHandlerStatusCode.StatusCode.E_INTERNAL_CLIENT,
                                                        "There is already a sync task running.");
        }
        synchronized (mLock) {
            // Recorded only after a successful submit, so a rejected request leaves the running
            // task's Future in place for cancelSync and isSyncing.
            mCurrentTask = thisTask;
        }
        
        SyncProtocolHandlerStatusCode retVal;
        try {
            // Blocks the caller until the task returns or the timeout elapses. Each outcome below
            // becomes a status code instead of an exception.
            retVal = thisTask.get(mSyncTaskTimeoutInSecs, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            String retMsg = "Timeout in " + mHelper.description() + " protocol handler while waiting for sync completion.";
            Log.e(TAG, retMsg);
            retVal = createErrorResult(StatusCode.S_SYNC_TASK_TIMEOUT, retMsg);
        } catch (CancellationException ce) {
            // This handler should report that the sync was canceled successfully.
            String retMsg = "Sync protocol for " + mHelper.description() + " was canceled.";
            Log.v(TAG, retMsg, ce);
            retVal = createResult(StatusCode.S_CANCELED, retMsg);
        } catch (ExecutionException ee) {
            // ExecutionException wraps whatever the mediator threw. Its text goes into the
            // message, with code E_UNKNOWN.
            String retMsg = "Sync protocol for " + mHelper.description() + " threw an uncaught exception: " + ee.toString();
            Log.e(TAG, retMsg);
            retVal = createErrorResult(StatusCode.E_UNKNOWN, retMsg);
        } catch (InterruptedException e) {
            String retMsg = "Unexpected interruption in " + mHelper.description() + " while waiting for sync completion.";
            Log.e(TAG, retMsg);
            retVal = createErrorResult(StatusCode.E_UNKNOWN, retMsg);
        } finally {
            // After a timeout the task would otherwise keep the single worker thread, and every
            // later submit would be rejected; interrupting it here frees the thread. When the task
            // has already completed, cancel has no effect.
            thisTask.cancel(true);
        }
        
        return retVal;
    }

    @Override
    public boolean isSyncing() throws RemoteException {
        synchronized (mLock) {
            // A Future that is done, whether completed, failed or canceled, counts as not syncing.
            return mCurrentTask != null && !mCurrentTask.isDone();
        }
    }
}
