/*
 * Blocks a caller until the system download cache reports that it has freed space, or until 30
 * seconds pass. clear registers this object as a receiver for downloader notifications, sends the
 * cleanup request, schedules this object as a timeout task and then waits on _lock. Either
 * onReceive (on the cleanup-done action) or run (when the timeout fires) notifies the lock and
 * releases the waiting caller.
 */
package com.motorola.blur.service.blur.androidupgradeimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class AndroidCacheHelper
extends BroadcastReceiver
implements Runnable
{
    private static final String             CUS_HANDLE = "cUs";

    private final Context                   _context;
    private final ScheduledThreadPoolExecutor        _executor;
    /**
     * Private monitor shared by the three entry points: clear waits on it, while run and onReceive
     * notify it.
     */
    private final Object                    _lock;

    AndroidCacheHelper(Context context, ScheduledThreadPoolExecutor executor)
    {
        _context        = context;
        _executor       = executor;
        _lock           = new Object();
    }

    public void clear(long bytesNeeded)
    {
        Log.i(CUS_HANDLE, "AndroidCacheHelper.clear: requesting to free " + bytesNeeded + " bytes");
        CusAndroidUtils.registerDownloaderNotification(_context, this);
        CusAndroidUtils.sendDownloadCleanup(_context, bytesNeeded);
        _executor.remove(this);
        // Timeout task: after 30 seconds the executor calls run(), which notifies the lock. This
        // caps how long the caller stays blocked if the done broadcast never arrives.
        ScheduledFuture<?> timeout = _executor.schedule(this, 30, TimeUnit.SECONDS);
        try
        {
            synchronized(_lock)
            {
                // Returns when run or onReceive calls notify. An interrupt is caught below, so the
                // cleanup steps after the try always execute.
                _lock.wait();
            }
        }
        catch (Exception e)
        {
            Log.e(CUS_HANDLE, "AndroidCacheHelper.clear failed: did not wait", e);
        }
        
        // Drops the pending timeout when cleanup finished first; false means a timeout that is
        // already running is not interrupted.
        timeout.cancel(false);
        // Balances the registration made at the start of clear, so each call adds and removes
        // exactly one receiver registration.
        _context.unregisterReceiver(this);
        Log.i(CUS_HANDLE, "AndroidCacheHelper.clear: freeing " + bytesNeeded + " bytes done");
    }

    public void run()
    {
        Log.d(CUS_HANDLE, "AndroidCacheHelper.run");
        try
        {
            synchronized(_lock)
            {
                _lock.notify();
            }
        }
        catch (Exception e)
        {
            Log.e(CUS_HANDLE, "AndroidCacheHelper.run failed: did not wait", e);
        }
        _executor.remove(this);
    }
    
    public void onReceive(Context context, Intent intent)
    {
        Log.d(CUS_HANDLE, "AndroidCacheHelper.onReceive: " + intent.getAction());
        // Only the cleanup-done action releases the waiter; any other action delivered here is
        // just logged.
        if (intent.getAction().equals("android.intent.action.DOWNLOAD_CLEANUP_DONE"))
        {
            try
            {
                synchronized(_lock)
                {
                    _lock.notify();
                }
            }
            catch (Exception e)
            {
                Log.e(CUS_HANDLE, "AndroidCacheHelper.onReceive: did not wait", e);
            }
        }
    }
}
