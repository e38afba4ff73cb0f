package com.motorola.blur.service.blur.adminflunky.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.adminflunky.IAdminFlunky;
import com.motorola.blur.service.blur.adminflunky.LockWS;
import com.motorola.blur.service.blur.adminflunky.WipeWS;
import com.motorola.blur.service.lockdevice.protocol.LockDeviceProtocol;

/**
 * This class is responsible for maintaining binding to the AdminFlunky service, expose
 * a simple interface and provide unbind for the service when it's not in use anymore.
 *
 * register and unregister 'catch' remote exceptions, do the binding and call methods
 * inside the AdminFlunkyService.
 */
public class AdminFlunkyClient implements IAdminFlunkyClient
{
    private static final String LOG_TAG = "AdminFlunkyClient";
    private Context         mCtx;
    /* Lock for serializing access to binding information */
    private Object          mBindingLock            = new Object();

    private volatile boolean mIsBound;
    private                 IAdminFlunky mProxy     = null;

    /**
     * Death watcher for the Services process
     */
    private DeathWatcher    mGrimReaper             = new DeathWatcher();

    /**
     * Constructor
     */
    public AdminFlunkyClient(Context ctx)
    {
        Log.d(LOG_TAG, "AdminFlunkyClient()");
        mCtx    = ctx;
        mProxy  = null;
    }

    /**
     * Death watcher for the Services process
     */
    private class DeathWatcher implements IBinder.DeathRecipient{
        /**
         * Runs on a binder thread when the linked service process dies; a broadcast is sent only
         * if a context was supplied.
         */
        public void binderDied() {
            if (mCtx != null) {
                Log.i(LOG_TAG, "deathWatcher noticed services process died, sending out intent...");
                Intent brcst = new Intent("com.motorola.blur.service.blur.Actions.SERVICES_DIED");
                BSUtils.sendBroadcast(mCtx, brcst);
            }
            else
            {
                Log.e(LOG_TAG, "deathWatcher noticed services process died");
            }
        }
    };

    /* (non-Javadoc)
     * @see com.motorola.blur.service.blur.adminflunky.client.IAdminFlunkyClient#register(java.lang.String, java.lang.String, java.lang.String, boolean, int)
     */
    public int register(String appName,
            String appSecret,
            String cbAction,
            boolean sendBroadcast,
            int messageTypes)
    {
        // Blocks until onServiceConnected delivers the proxy, so this must not run on the thread
        // that delivers ServiceConnection callbacks.
        IAdminFlunky af = bindProxyService();
        // Stays -7 whenever the remote call throws; callers get this value instead of an
        // exception.
        int result = -7;
        try
        {
            result = af.register(appName, appSecret, cbAction, sendBroadcast, messageTypes);
        }
        catch (DeadObjectException e)
        {
            /* Ignore */
        }
        catch (RemoteException e)
        {
        }
        return result;
    }

    /**
     * Private class for handling the binding to the service which
     * provides the implementation to call methods in.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        /**
         * Called when the service binding has connected.
         */
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Same lock as bindProxyService; its wait() releases the lock so this callback can
            // enter and set the proxy.
            synchronized (mBindingLock) {
                // Only the first connection is linked and stored; repeated callbacks while a proxy
                // is held change nothing.
                if (null == mProxy) {
                    try {
                        // If linking fails, the proxy is still stored and waiters still woken, but
                        // no death broadcast will follow.
                        service.linkToDeath(mGrimReaper, 0);
                    } catch (RemoteException rex) {
                        Log.e(LOG_TAG, "service process died in onServiceConnected()");
                    }
                    mProxy = IAdminFlunky.Stub.asInterface(service);
                    // Set before notifyAll so the wait loop in bindProxyService sees its exit
                    // condition.
                    mIsBound = true;
                    // Notify service asked for binding that we actually have it.
                    mBindingLock.notifyAll();
                }
            }
        }

        /**
         * Called when the service binding has disconnected.
         */
        public void onServiceDisconnected(ComponentName className)
        {
            synchronized (mBindingLock) {
                /* Clear out service reference */
                mProxy = null;
                // With mProxy null, the next register/unregister binds again through
                // bindProxyService.
                mIsBound = false;
            }
        }
    };

    /* (non-Javadoc)
     * @see com.motorola.blur.service.blur.adminflunky.client.IAdminFlunkyClient#unregister(java.lang.String, java.lang.String)
     */
    public int unregister(String appName, String appSecret)
    {
        Log.d(LOG_TAG, "unregister(): " + appName);
        IAdminFlunky af = bindProxyService();
        int result = -7;
        try
        {
            result = af.unregister(appName, appSecret);
        }
        catch (DeadObjectException e)
        {
            /* Ignore */
        }
        catch (RemoteException e)
        {
        }
        return result;
    }

    /**
     * Free up bindings held by the client.
     */
    public int close() {
        Log.d(LOG_TAG, "close()");
        unbindProxyService();
        return 0;
    }

    /**
     * Fetches and returns a valid proxy. Binds if necessary. If it is asked though the proxy
     * is already bound returns non-blocking.
     *
     *  Side effects: Sets mProxy up.
     *
     * @return Valid IAdminFlunky proxy object
     *          Or if bind operation failed returns IAdminFlunky = null.
     */
    private IAdminFlunky bindProxyService() {

        // The check, bindService and wait share one lock, so concurrent callers start only one
        // bind.
        synchronized(mBindingLock) {
            if (null == mProxy) {
                // Kick of Async bind operation to start binding...
                mCtx.bindService(new Intent("com.motorola.blur.service.blur.Actions.BIND_ADMINFLUNKY").setPackage(mCtx.getPackageName()), mServiceConnection, Context.BIND_AUTO_CREATE);
                try {
                    // Wait for callback or notification.
                    while (!mIsBound) {
                        mBindingLock.wait();
                    }
                }
                catch (InterruptedException ex)
                {
                    // We got interrupted, ignore and proceed... the Caller handles result.
                   Log.w(LOG_TAG,ex);
                }
            }
            // Null when the wait was interrupted before the connection arrived.
            return mProxy;
        }
    }

    private void unbindProxyService() {

        synchronized (mBindingLock) {
            // Does nothing when not bound, so repeated close() calls are harmless.
            if (mIsBound) {
                // Unlinked before unbinding so a deliberate unbind does not raise the
                // services-died broadcast.
                mProxy.asBinder().unlinkToDeath(mGrimReaper, 0);
                mCtx.unbindService(mServiceConnection);
                mProxy = null;
                mIsBound = false;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.motorola.blur.service.blur.adminflunky.client.IAdminFlunkyClient#wipe()
     */
    public ErrorTranslator.ErrorCodes wipe()
    {
        // wipe and lock do not use the binding; they go out as a request intent through BSUtils.
        return BSUtils
                .buildAndSendWSRequestIntent(
                        mCtx, new WipeWS.Request(),
                        WipeWS.Response.class.getName());
    }


    /* (non-Javadoc)
     * @see com.motorola.blur.service.blur.adminflunky.client.IAdminFlunkyClient#lock(com.motorola.blur.service.lockdevice.protocol.LockDeviceProtocol.LockDeviceRequest.Status)
     */
    public ErrorTranslator.ErrorCodes lock(LockDeviceProtocol.LockDeviceRequest.Status status)
    {
        return BSUtils.buildAndSendWSRequestIntent(mCtx, new LockWS.Request(status), LockWS.Response.class.getName());
    }
}
