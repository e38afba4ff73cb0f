/*
 * Turns the asynchronous service-binding callback into a blocking call. bind starts the binding
 * and then waits on a one-shot latch. onServiceConnected stores the binder and then releases that
 * latch. unbind gives up the binding only if bind succeeded, and the stored binder is cleared when
 * the service disconnects.
 */
package com.motorola.blur.util.service;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;

/**
 * Binds the service that declares the intent's action, in this app or another, and waits for its
 * binder. Must not be used on the main thread, where the connection is delivered.
 */
public class ServiceBinder implements ServiceConnection {
    private static final String LOG_TAG = "ServiceBinder";
    private final Context mContext;
    private final Intent mIntent;
    /**
     * The latch is counted down once. After that, await returns at once, so an instance waits only
     * for its first connection.
     */
    private final CountDownLatch mConnected = new CountDownLatch(1);
    /**
     * volatile because the connection callback writes it on a different thread from the one that
     * returns it from bind.
     */
    private volatile IBinder mBinder;
    private boolean mBound;

    public ServiceBinder(Context ctx, Intent intent) {
        mContext = ctx;
        mIntent = intent;
    }

    /** The service's binder, or null when it cannot be bound within timeoutSecs. */
    public IBinder bind(int timeoutSecs) {
        mBound = BSUtils.bindService(mContext, mIntent, this, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            Log.e(LOG_TAG, "bind(): cannot bind " + mIntent);
            return null;
        }
        try {
            // The timeout result of await is ignored: if no connection arrived in time, mBinder is
            // still null, and that null is what bind returns.
            mConnected.await(timeoutSecs, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; bind then returns whatever binder has
            // arrived, possibly null.
            Thread.currentThread().interrupt();
        }
        return mBinder;
    }

    public void unbind() {
        // The flag keeps unbindService from being called twice, or after a bind that failed.
        if (mBound) {
            mBound = false;
            mContext.unbindService(this);
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        mBinder = service;
        mConnected.countDown();
    }

    public void onServiceDisconnected(ComponentName name) {
        mBinder = null;
    }
}
