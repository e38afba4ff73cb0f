/*
 * Keeps one push session per application on top of a shared device push connection, using a map
 * from app ID to AppSession where each entry owns a packet listener and a data filter registered
 * with the device push listener. login and loginNoSession create or refresh an entry under mLock
 * and store the account through the DAO, while logout sends a close request, unregisters the
 * listener and marks the account logged out. Connection callbacks update mCurrentSessionStatus and
 * revalidate every entry, and a maintenance thread started by the constructor retries session
 * creation with growing waits. Creating a session sends a "create" request and waits on the
 * listener's mPushLock for confirmation, then hands off to a background SessionConfirmation if
 * none arrives in time. createInstance must run first, and getInstance returns the object only
 * after init has succeeded.
 */
package com.motorola.blur.service.blur.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.push.PushDataListener;
import com.motorola.blur.service.push.PushListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Addr;

/**
 * Process-wide singleton; all public methods report results as ErrorTranslator.ErrorCodes values,
 * with None meaning success.
 */
public class XmppAppSessionManager {
    private final static String LOG_TAG = "XmppAppSessionManager";
    
    /**
     * App IDs, including this one, are parsed as a short in getAddr, so they must be numeric
     * strings within short range.
     */
    public static final String PUSH_APP_ID = "2";
    /**
     * Stored as the target device ID of the push app account inserted by the constructor, so it
     * becomes that session's mTargetDeviceID and the destination of its requests.
     */
    public static final String PUSH_APP_TARGET_DEVICE_ID = "_xmppclient._tcp.2.pushhost.example";
    /**
     * Passed as the device type argument of every send made through sendXmppData.
     */
    private static final int XMPP_DEVICE_TYPE_MOBILE = 0;
    /**
     * Set only by createInstance; getInstance keeps hiding it until init has set mIsInitialized.
     */
    private static XmppAppSessionManager instance = null;
    /**
     * Maintenance thread retry waits in milliseconds; each failed round uses the current entry and
     * moves one step, stopping at the last, so the first failure waits 30000, the second 60000,
     * and the ninth and every later one 1650000.
     */
    private static final int[] backoffs = {
        30000, 60000, 150000, 300000, 600000, 900000, 1200000, 1500000, 1650000
    };
    
    /**
     * Concurrent map so sendPacket, sendMessage, echo and getJid can read it without mLock while
     * changes are made under mLock.
     */
    private final Map<String, AppSession> appToSessions = new ConcurrentHashMap<String, AppSession>();
    /**
     * Guards the connection flag and session changes; session creation runs while holding it, so
     * other mLock users can be held up for the creation timeout.
     */
    private final Object mLock = new Object();
    private Context mContext;
    /**
     * Mirrors whether the device push connection is up; sendXmppData refuses every send while it
     * is false.
     */
    private boolean mCurrentSessionStatus = false;
    private IXmppAccountDAO mXmppAccountDAO;
    /**
     * Becomes true only as the last step of a successful init and false again in destroy.
     */
    private boolean mIsInitialized = false;
    /**
     * Tells init that destroy removed the data listeners of sessions still kept in the map, so
     * they must be registered again.
     */
    private boolean mIsDestroyedOnce = false;
    /**
     * Monitor the maintenance thread waits on; establishSession notifies it after a failed
     * creation to cut the current wait short.
     */
    private final SessionRetryLock mSessionRetryLock = new SessionRetryLock();
    
    private final boolean DEBUG = true;

    /**
     * All three failure callbacks mark every session invalid; only onConnectionEstablished starts
     * re-creating sessions.
     */
    private PushListener.ConnectionEventListener mConnectionEventListener = new PushListener.ConnectionEventListener() {
        @Override
        public void onConnectionClosed() {
            if (DEBUG) {
                Log.i(LOG_TAG, "connectionClosed()");
            }
            synchronized (mLock) {
                _changeXmppAppSessionState(false);
            }
        }

        @Override
        public void onConnectionClosedOnError() {
            if (DEBUG) {
                Log.i(LOG_TAG, "connectionClosedOnError()");
            }
            synchronized (mLock) {
                _changeXmppAppSessionState(false);
            }
        }

        @Override
        public void onConnectionError() {
            if (DEBUG) {
                Log.i(LOG_TAG, "onConnectionError()");
            }
            synchronized (mLock) {
                _changeXmppAppSessionState(false);
            }
        }

        @Override
        public void onConnectionEstablished() {
            if (DEBUG) {
                Log.i(LOG_TAG, "onConnectionEstablished()");
            }
            synchronized (mLock) {
                // Going true runs establishSession for each invalid session, so this callback can
                // block for the creation timeout once per app.
                _changeXmppAppSessionState(true);
            }
        }
    };


    /**
     * Returns null both before createInstance and between createInstance and a successful init, so
     * callers must check the result.
     */
    public static XmppAppSessionManager getInstance() {
        if (instance != null && instance.mIsInitialized) {
            return instance;
        } else {
            Log.e(LOG_TAG, "Uninitialized error");
            return null;
        }
    }

    /**
     * The unlocked first read returns an existing instance quickly; the locked second check stops
     * two threads from both constructing. If the constructor throws, instance stays null, null is
     * returned, and a later call tries again.
     */
    public static XmppAppSessionManager createInstance(Context ctx) {
        if (instance != null) {
            return instance;
        }
        synchronized (XmppAppSessionManager.class) {
             if (instance == null) {
                 try {
                     instance = new XmppAppSessionManager(ctx);
                 } catch (Throwable e) {
                     Log.e(LOG_TAG, "XmppAppSessionManager create failed!", e);
                 }
             }
        }
        return instance;
    }

    /**
     * Restores saved accounts, then starts the maintenance thread; errors while restoring are
     * logged so construction still finishes and the thread still starts.
     */
    private XmppAppSessionManager(Context ctx) {
        if (DEBUG) {
            Log.i(LOG_TAG, "XmppAppSessionManager instantiation");
        }
        mContext = ctx;
        mXmppAccountDAO = new XmppAccountDAO(mContext);
        try {
            // Register an account for the push app if enabled and missing
            boolean isPushAppForceRegsiter = Boolean.parseBoolean(BlurServiceMother.getConfigValue(
                    Configuration.XMPP_SERVICE_SESSION_ENABLE_PUSH_APP.dbName()));
 
            // The push app account is added only when missing, with no action and the same two
            // flag strings loginNoSession stores.
            if (isPushAppForceRegsiter) {
                IXmppAccountDAO.IXmppAccountInfo pushAccountInfo = mXmppAccountDAO.getXmppAccountInfo(PUSH_APP_ID);
                if (pushAccountInfo == null){
                    boolean success = mXmppAccountDAO.insert(
                            PUSH_APP_ID, 
                            null,
                            PUSH_APP_TARGET_DEVICE_ID, 
                            BlurServiceMother.getDevicePushListener().getJid(), 
                            "y",
                            "n");
                    if (!success) {
                        Log.e(LOG_TAG, "Add push app failed!");
                    }
                }
            }
            // Read after the optional insert, so a freshly added push app account is restored by
            // the loop below in the same run.
            List<IXmppAccountDAO.IXmppAccountInfo> xmppAccountInfoList = mXmppAccountDAO.getXmppAccountInfoList();
            if (DEBUG) {
                Log.i(LOG_TAG, "Existing xmpp account:");
            }
            // Read before any auto-login so session creation inside login sees the real connection
            // state; left false, every create request here would fail with PushNotAvailableError.
            mCurrentSessionStatus = BlurServiceMother.getDevicePushListener().isConnected();
            for(IXmppAccountDAO.IXmppAccountInfo xmppAccountInfo : xmppAccountInfoList) {
                if (DEBUG) {
                    Log.i(LOG_TAG, xmppAccountInfo.toString());
                }
                // Only accounts that are both logged in and set to auto-login are restored, each
                // through login or loginNoSession according to its stored session flag, which also
                // writes the DAO row again.
                if (xmppAccountInfo.getLoggedInStatus() && xmppAccountInfo.isAutoLogin()) {
                    if (DEBUG) {
                        Log.i(LOG_TAG, "Auto log in xmpp service");
                    }
                    // Caught per account so one failing restore does not stop the remaining
                    // accounts.
                    try {
                        if (xmppAccountInfo.isSessionRequired()) {
                            login(
                                    xmppAccountInfo.getAppID(),
                                    xmppAccountInfo.getAction(),
                                    xmppAccountInfo.getTargetDeviceID(),
                                    xmppAccountInfo.getJid()
                                   );
                        } else {
                            loginNoSession(
                                    xmppAccountInfo.getAppID(),
                                    xmppAccountInfo.getAction(),
                                    xmppAccountInfo.getJid()
                                   );                            
                        }
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "XmppAppSessionManager constructor error", t);
                    }

                }
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "XmppAppSessionManager constructor error", t);
        }
        
        // Runs for the life of the process; no handle to the thread is kept, and only a Throwable
        // other than InterruptedException escaping the wait ends it.
        Runnable maintenanceThread = new Runnable() {
            
            @Override
            public void run() {
                if (DEBUG) {
                    Log.i(LOG_TAG, "Enter maintenance thread");
                }
                // Set when the previous round found the push connection down or the manager
                // uninitialized, forcing the backoff branch even if all sessions look valid.
                boolean isForceFastRetry = false;
                int backoffIndex = 0;
                while(true) {
                    try {
                        // Repeat the wait if it gets interrupted
                        while (true) {
                            long timeToWakeupMills = 0;
                            try {
                                // With any invalid session the thread waits the current backoff
                                // and later retries only invalid sessions; when all are valid it
                                // resets the backoff index and waits without limit until notified,
                                // then revalidates every session.
                                if (isForceFastRetry || !isAllSessionValid()) {
                                    timeToWakeupMills = backoffs[backoffIndex];
                                    if (backoffIndex < backoffs.length - 1) {
                                        backoffIndex ++;
                                    }
                                    // False means the next sweep re-creates only invalid sessions;
                                    // true, set on the idle path, means every session-required
                                    // session is re-created.
                                    mSessionRetryLock.isValidateAllSessions = false;
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "maintenance thread wait:" + timeToWakeupMills);
                                    }
                                } else {
                                    timeToWakeupMills = 0;
                                    backoffIndex = 0;
                                    mSessionRetryLock.isValidateAllSessions = true;
                                }
                                // wait(0) blocks until establishSession calls notifyAll; a
                                // positive timeout also ends early on that notify, so a failed
                                // creation brings the next retry forward.
                                synchronized (mSessionRetryLock) {
                                    mSessionRetryLock.wait(timeToWakeupMills);
                                }
                                // After an unlimited wait ends by notify, a 10 s pause separates
                                // the failed creation from the sweep it triggered.
                                if (timeToWakeupMills == 0) {
                                    long sleepTime = 10 * 1000;
                                    if (DEBUG) {
                                        Log.i(LOG_TAG, "maintenance thread wait:" + sleepTime);
                                    }
                                    Thread.sleep(sleepTime);
                                }
                                // Leaves the retry loop; an InterruptedException skips this and
                                // recomputes the wait, so interrupts never end the thread.
                                break;
                            } catch (InterruptedException e) {
                            }
                        }
                    } catch (Throwable t) {
                        // Any other error ends the maintenance thread for good.
                        Log.e(LOG_TAG, "maintenance thread failed", t);
                        break;
                    }
                        
                    // The sweep holds mLock so it cannot interleave with login, logout or
                    // connection callbacks.
                    synchronized (mLock) {
                        // Polls the push listener only while the flag is false; once true, the
                        // connection callbacks keep it current.
                        if (!mCurrentSessionStatus) {
                            mCurrentSessionStatus = BlurServiceMother.getDevicePushListener().isConnected();
                        }
                        // Not ready: skip the sweep and force the backoff branch on the next round
                        // regardless of session validity.
                        if (!mIsInitialized || !mCurrentSessionStatus) {
                            isForceFastRetry = true;
                            continue;
                        } 
                        if (DEBUG) {
                            Log.d(LOG_TAG, "Maintenance thread kicked off");
                        }
                        isForceFastRetry = false;
                        Collection<AppSession> xmppAppSessionCollection = getAllSessions();
                        boolean success = false;
                        for(AppSession appSession : xmppAppSessionCollection) {
                            // Sessions that need no server session are never re-created here.
                            if (appSession.mIsSessionRequired && 
                                    (!appSession.mIsSessionValid || mSessionRetryLock.isValidateAllSessions)) {
                                appSession.mIsSessionValid = establishSession(appSession.mAppID);
                                // Becomes true if at least one session turned valid in this sweep,
                                // so a single connected broadcast covers the whole sweep.
                                if (success || appSession.mIsSessionValid) {
                                    success = true;
                                } 
                            }
                        }
                        if (success) {
                            _sendSessionStateChanged(true);
                        }
                    }
                }
            }
        };
        
        new Thread(maintenanceThread).start();
    }
    
    /**
     * Only the first call after creation or after destroy does any work; mIsInitialized is set
     * last, so if any step throws getInstance keeps returning null.
     */
    public void init() {
        try {
            synchronized (mLock) {
                if (!mIsInitialized) {
                    mIsInitialized = false;
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Register connection event listener");
                    }
                    BlurServiceMother.getDevicePushListener().registerConnectionEventListener(mConnectionEventListener);
                    
                    // Sessions created before the first init registered their listeners in
                    // startSession; only destroy removes them, so they are re-registered just
                    // after a destroy.
                    if (mIsDestroyedOnce) {
                        Collection<AppSession> xmppAppSessionCollection = getAllSessions();
                        for(AppSession appSession : xmppAppSessionCollection) {
                            if (DEBUG) {
                                Log.d(LOG_TAG, "Register data listener:" + appSession.mAppID);
                            }
                            BlurServiceMother.getDevicePushListener().registerPushDataListener(
                                    appSession.mXmppPacketListener, 
                                    appSession.mXmppAppDataFilter
                               );
                        }
                    }
                    
                    Intent serviceStarted = new Intent("com.motorola.blur.service.blur.xmpp.BlurXmppUtils.XMPP_STARTED");
                    serviceStarted.putExtra("com.motorola.blur.service.blur.xmpp.BlurXmppUtils.XMPP_UP_DOWN_KEY", true);
                    BSUtils.sendBroadcast(mContext, serviceStarted);
                    
                    mIsInitialized = true;
                }
            }
        } catch (Throwable t) {
            // A failure leaves mIsInitialized false, so a later init call repeats the registration
            // and broadcast.
            Log.w(LOG_TAG, "Initialization failed!");
            if (DEBUG) {
                Log.v(LOG_TAG, Log.getStackTraceString(t));
            }
        }
    }
    
    /**
     * Synchronized on the instance rather than mLock; sessions stay in the map and in the DAO,
     * only listeners are removed, which lets a later init restore them.
     */
    public synchronized void destroy() {
        Log.w(LOG_TAG, "destroy() called!");
        // Cleared first so getInstance returns null and the maintenance thread stops sweeping
        // while teardown runs.
        mIsInitialized = false;
        Intent serviceStopped = new Intent("com.motorola.blur.service.blur.xmpp.BlurXmppUtils.XMPP_STARTED");
        serviceStopped.putExtra("com.motorola.blur.service.blur.xmpp.BlurXmppUtils.XMPP_UP_DOWN_KEY", false);
        BSUtils.sendBroadcast(mContext, serviceStopped);
 
        Collection<AppSession> xmppAppSessionCollection = getAllSessions();
        for(AppSession appSession : xmppAppSessionCollection) {
            if (DEBUG) {
                Log.d(LOG_TAG, "Unregister data listener:" + appSession.mAppID);
            }
            BlurServiceMother.getDevicePushListener().unregisterPushDataListener(
                    appSession.mXmppAppDataFilter
                   );
        }
        if (DEBUG) {
            Log.d(LOG_TAG, "unregister connection event listener");
        }
        BlurServiceMother.getDevicePushListener().unregisterConnectionEventListener(mConnectionEventListener);
        mIsDestroyedOnce = true;
    }

    
    /**
     * Checks only the in-memory map, not the stored account, so a stored account not yet restored
     * reports false.
     */
    public boolean isLoggedIn(String appID) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("isLoggedIn(%s)", appID));
        }
        
        return isSessionExist(appID);
    }
    
    /**
     * Sessions made by loginNoSession are valid on creation, so for them this matches isLoggedIn
     * unless the connection has gone down.
     */
    public boolean isSessionEstablished(String appID) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("isSessionEstablished(%s)", appID));
        }
        
        return isSessionExist(appID) && isSessionValid(appID);        
    }

    
    /**
     * Null appID, targetDeviceID or jid returns InvalidParamsError without touching state.
     * startSession may block while the session is created, yet a failed creation still returns
     * None and is left to the maintenance thread. A failed DAO insert returns InternalError and
     * removes the session again through endSession.
     */
    public int login(String appID, String action, String targetDeviceID, String jid) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("login(%s, %s, %s, %s)", appID, action, targetDeviceID, jid));
        }
        int retVal = ErrorTranslator.ErrorCodes.None.toValue();
        if (appID == null || targetDeviceID == null || jid == null) {
            return ErrorTranslator.ErrorCodes.InvalidParamsError.toValue();
        }
        synchronized (mLock) {
            startSession(appID, action, targetDeviceID, jid, true);
            boolean success = mXmppAccountDAO.insert(appID, action, targetDeviceID, jid, "y", "y");
            if (!success) {
                retVal = ErrorTranslator.ErrorCodes.InternalError.toValue();
                Log.e(LOG_TAG, String.format("login(%s, %s) falied", appID, action));
                endSession(appID);
            }
        }
        return retVal;
    }
    
    /**
     * Same flow as login with no target server; the session counts as valid at once and no create
     * request is sent.
     */
    public int loginNoSession(String appID, String action, String jid) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("login(%s, %s, %s)", appID, action, jid));
        }
        int retVal = ErrorTranslator.ErrorCodes.None.toValue();
        if (appID == null || jid == null) {
            return ErrorTranslator.ErrorCodes.InvalidParamsError.toValue();
        }
        synchronized (mLock) {
            startSession(appID, action, null, jid, false);
            boolean success = mXmppAccountDAO.insert(appID, action, null, jid, "y", "n");
            if (!success) {
                retVal = ErrorTranslator.ErrorCodes.InternalError.toValue();
                Log.e(LOG_TAG, String.format("loginNoSession(%s, %s) falied", appID, action));
                endSession(appID);
            }
        }
        return retVal;        
    }
    
    /**
     * endSession does nothing for an unknown app ID, but the stored account is still marked logged
     * out, so the constructor will not restore it.
     */
    public int logout(String appID) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.d(LOG_TAG, String.format("logout(%s)", appID));
            }
            int retVal = ErrorTranslator.ErrorCodes.None.toValue();
            endSession(appID);
            boolean success = mXmppAccountDAO.updateLoggedinStatus(appID, "n");
            if (!success) {
                retVal = ErrorTranslator.ErrorCodes.InternalError.toValue();
                Log.e(LOG_TAG, String.format("logouy(%s) falied", appID));
            }
    
            return retVal;
        }
    }
    

    
    /**
     * Sends from this device to the session's target server, both addresses using the configured
     * cloud number; a missing session gives NotLoggedInError before validity is checked.
     */
    public int sendPacket(String appID, String msg) {
        AppSession appSession = appToSessions.get(appID);
        if (appSession == null) {
            return ErrorTranslator.ErrorCodes.NotLoggedInError.toValue();
        } else if (!appSession.mIsSessionValid) {
            return ErrorTranslator.ErrorCodes.InvalidSessionError.toValue();
        } else {
            Addr fromAddr = getAddr(appID, getDeviceID());
            Addr toAddr = getAddr(appID, getXmppServerID(appID));
            return sendXmppData(fromAddr, toAddr, getJid(appID), msg);
        }
    }
    

    /**
     * Only the sending app needs a valid session; the destination app, device and cloud are taken
     * from the caller, and toAppID must parse as a short.
     */
    public int sendMessage(String fromApID, String toAppID, String targetDeviceID, short toCloudID, String message) {
        AppSession appSession = appToSessions.get(fromApID);
        if (appSession == null) {
            return ErrorTranslator.ErrorCodes.NotLoggedInError.toValue();
        } else if (!appSession.mIsSessionValid) {
            return ErrorTranslator.ErrorCodes.InvalidSessionError.toValue();
        } else {
            Addr fromAddr = getAddr(fromApID, getDeviceID());
            Addr toAddr = getAddr(toAppID, targetDeviceID, toCloudID);
            return sendXmppData(fromAddr, toAddr, getJid(fromApID), message);
        }
    }
    

    /**
     * Delivers msg straight to the app's receiver through the listener's proxy binding without
     * going over the network; session validity is not checked and None is returned even when a
     * RemoteException occurs.
     */
    public int echo(String appID, String msg) {
        int retVal = ErrorTranslator.ErrorCodes.None.toValue();
        AppSession appSession = appToSessions.get(appID);
        if (appSession == null) {
            return ErrorTranslator.ErrorCodes.NotLoggedInError.toValue();
        } else {
            IBlurXmppReceiver receiver = null;
            try {
                receiver = appSession.mXmppPacketListener._bindProxyService(appSession.mAction);
                receiver.handlePacket(ErrorTranslator.ErrorCodes.None.toValue(), msg);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "echo() got exception: ", e);
            }
        }
        
        return retVal;
    }
    
    /**
     * Prefers the in-memory session and falls back to the stored account; returns null when
     * neither exists.
     */
    public String getJid(String appID) {
        AppSession appSession = appToSessions.get(appID);
        if (appSession != null) {
            return appSession.mJid;
        } else {
            IXmppAccountDAO.IXmppAccountInfo xmppAccountInfo = mXmppAccountDAO.getXmppAccountInfo(appID);
            return (xmppAccountInfo != null) ? xmppAccountInfo.getJid() : null;
        }
    }
    
    /**
     * Example: device ID "D1", app "5" and currentTimeMillis 12345678 give "D1_5_12345" followed
     * by the fixed domain, since the time is cut to whole seconds.
     */
    public String createJid(String appID) {
        return  getDeviceID() + "_" + appID + "_" + (System.currentTimeMillis() / 1000) + "@pushhost.example";
    }

    
    /**
     * Changes only the stored flag; the running session is unaffected and the flag counts the next
     * time the constructor restores accounts.
     */
    public int setAutoLogin(String appID, boolean flag) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.d(LOG_TAG, String.format("setAutoLogin(%s, %s)", appID, flag));
            }
            int retVal = ErrorTranslator.ErrorCodes.None.toValue();
            boolean success = mXmppAccountDAO.setAutoLogin(appID, flag);
            if (!success) {
                retVal = ErrorTranslator.ErrorCodes.InternalError.toValue();
                Log.e(LOG_TAG, String.format("login(%s, %s) falied", appID, flag));
            }
    
            return retVal;
        }
    }

    /**
     * Unlike endSession, no close request is sent; listeners are unregistered, the map is emptied
     * and all stored accounts are reset.
     */
    public void reset() {
        synchronized (mLock) {
            Collection<AppSession> xmppAppSessionCollection = getAllSessions();
            for(AppSession appSession : xmppAppSessionCollection) {
                BlurServiceMother.getDevicePushListener().unregisterPushDataListener(
                        appSession.mXmppAppDataFilter
                       );
            }
            appToSessions.clear();
            mXmppAccountDAO.reset();
        }
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Held under mLock so broadcasts from the maintenance thread, connection callbacks and
     * SessionConfirmation threads go out one at a time.
     */
    private void _sendSessionStateChanged(boolean connected) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.i(LOG_TAG, String.format("_sendSessionStateChanged(%s)", connected ? "true" : "false"));
            }
            Intent intent = new Intent("com.motorola.blur.service.blur.xmpp.BlurXmppUtils.SESSION_CONNECTIVITY_STATE_ACTION");
            intent.putExtra("com.motorola.blur.service.blur.xmpp.BlurXmppUtils.SESSION_CONNECTIVITY_STATE_KEY", connected);
            BSUtils.sendBroadcast(mContext, intent);
        }
    }
    
    /**
     * Going false marks every session invalid, including those that need no server session; going
     * true sends create requests only for invalid sessions and makes no-session apps valid again.
     * Nothing is broadcast when the map is empty.
     */
    private void _changeXmppAppSessionState(boolean session_status) {
        synchronized (mLock) {
            if (DEBUG) {
                Log.i(LOG_TAG, String.format("_changeXmppAppSessionState(%s)", session_status ? "true" : "false"));
            }
            mCurrentSessionStatus = session_status;
            Collection<AppSession> xmppAppSessionCollection = getAllSessions();
            for(AppSession appSession : xmppAppSessionCollection) {
                updateSessionStatus(appSession.mAppID, session_status);
            }
            if (!xmppAppSessionCollection.isEmpty()) {
                _sendSessionStateChanged(session_status);
            }
        }
    }
    
    /**
     * For a new app, PUSH_WAKE_LOCK_TIME must parse as a long, and a parse failure propagates to
     * the caller. For an existing app only the jid is updated and creation retried if invalid;
     * action and target ID stay as first given.
     */
    private void startSession(String appID, String action, String targetDeviceID, String jid, boolean isSessionRequired) {
        Log.v(LOG_TAG, "startSession started");
        
        AppSession appSession = appToSessions.get(appID);
        if (appSession == null) {
            long dataListenerTimeout = Long.parseLong(
                    BlurServiceMother.getConfigValue(Configuration.PUSH_WAKE_LOCK_TIME.dbName()));
            XmppPacketListener listener = new XmppPacketListener(mContext, appID, action, dataListenerTimeout);
            XmppAppDataFilter xmppAppDataFilter = new XmppAppDataFilter(appID);
            if (DEBUG) {
                Log.d(LOG_TAG, "Register data listener:" + appID);
            }
            BlurServiceMother.getDevicePushListener().registerPushDataListener(
                    listener, 
                    xmppAppDataFilter
               );
            
            appSession = new AppSession(appID, action, targetDeviceID, jid, listener, xmppAppDataFilter, isSessionRequired);
            // Stored before updateSessionStatus, which looks the session up by app ID.
            appToSessions.put(appID, appSession);
            
            if (isSessionRequired) {
                updateSessionStatus(appID, true);
            } else {
                // Session is always valid
                appSession.mIsSessionValid = true;
            }
        } else {
            // Compared without case, so a jid that differs only in letter case is neither stored
            // nor saved.
            if (appSession.mJid == null || !appSession.mJid.equalsIgnoreCase(jid)) {
                boolean success = mXmppAccountDAO.updateJid(appID, jid);
                if (!success) {
                    Log.e(LOG_TAG, "Update app jid failed! " + "appid:" + appSession.mAppID);
                }
                appSession.mJid = jid;
            }
            if (appSession.mIsSessionRequired && !appSession.mIsSessionValid) {
                updateSessionStatus(appID, true);
            }
        }
    }
    
    /**
     * A close request goes out only for session-required apps whose listener holds a stream ID;
     * the session is removed and unregistered even when that send fails.
     */
    private void endSession(String appID) {
        AppSession appSession = appToSessions.get(appID);
        if (appSession != null) {
            if (appSession.mIsSessionRequired &&
                appSession.mXmppPacketListener.mStreamId != null) {
                
                // Built before the removal below because getXmppServerID and getJid read the
                // session from the map.
                Addr fromAddr = getAddr(appID, getDeviceID());
                Addr toAddr = getAddr(appID, getXmppServerID(appID));
                
                MotoSession session = new MotoSession();
                session.setFrom(getJid(appID) + "/" + getDeviceID());
                session.setAddr(fromAddr);
                session.setMode("close");
                session.setId(appSession.mXmppPacketListener.mStreamId);
                String msg = session.toXML();
                boolean success = true;
                try {
                    success = sendXmppData(fromAddr, toAddr, getJid(appID), msg) == ErrorTranslator.ErrorCodes.None.toValue();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "endSession error for appid = " + appID, t);
                }
                if (!success) {
                    Log.e(LOG_TAG, "Close xmpp session failed.");
                }
            }
            
            if (DEBUG) {
                Log.d(LOG_TAG, "Unregister data listener:" + appSession.mAppID);
            }
            appToSessions.remove(appID);
            BlurServiceMother.getDevicePushListener().unregisterPushDataListener(
                    appSession.mXmppAppDataFilter
                   );            
        }
    }
    
    /**
     * The app ID must be in the map. Only an invalid-to-valid change sends a create request; any
     * other input just records the given status.
     */
    private void updateSessionStatus(String appID, boolean session_status) {
        Log.v(LOG_TAG, "updateSessionStatus started");
        
        synchronized (mLock) {
            AppSession appSession = appToSessions.get(appID);
            if (!appSession.mIsSessionValid && session_status) {
                appSession.mIsSessionValid = establishSession(appID);
            } else {
                appSession.mIsSessionValid = session_status;
            }
        }
    }

    /**
     * Assumes the session exists; isSessionEstablished checks existence first.
     */
    private boolean isSessionValid(String appID) {
        AppSession appSession = appToSessions.get(appID);
        return appSession.mIsSessionValid;
    }

    private boolean isSessionExist(String appID) {
        AppSession appSession = appToSessions.get(appID);
        return appSession != null;
    }
    
    /**
     * Live view of the map values; iteration tolerates concurrent changes instead of throwing
     * ConcurrentModificationException.
     */
    private Collection<AppSession> getAllSessions() {
        return appToSessions.values();
    }

    /**
     * Sessions that need no server session return true without sending anything; for the rest the
     * result is the listener's confirmation flag after the wait.
     */
    private boolean establishSession(String appID) {
        boolean success = true;
        synchronized (mLock) {
            AppSession appSession = appToSessions.get(appID);
            if (appSession.mIsSessionRequired) {
                // Cleared before sending so a confirmation from an earlier attempt does not count,
                // and notifyAll wakes any earlier waiter, which then reads the cleared flag.
                appSession.mXmppPacketListener.m_isSessionConfirmed = false;
                synchronized (appSession.mXmppPacketListener.mPushLock) {
                    appSession.mXmppPacketListener.mPushLock.notifyAll();
                }
                Addr fromAddr = getAddr(appID, getDeviceID());
                Addr toAddr = getAddr(appID, getXmppServerID(appID));
                
                MotoSession session = new MotoSession();
                session.setFrom(getJid(appID) + "/" + getDeviceID());
                session.setAddr(fromAddr);
                session.setMode("create");
                String msg = session.toXML();
                
                try {
                    // None only means the request was passed to the push listener; with the
                    // connection flag false this yields PushNotAvailableError and no request is
                    // sent.
                    success = sendXmppData(fromAddr, toAddr, getJid(appID), msg) == ErrorTranslator.ErrorCodes.None.toValue();
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "establishSession error for appid = " + appID, t);
                    appSession.mXmppPacketListener.m_isSessionConfirmed = false;
                    success = false;
                }
                if (success) {
                    try {
                        // Waits on mPushLock until it is notified or the configured creation
                        // timeout passes; the outcome is read from m_isSessionConfirmed
                        // afterwards.
                        new SessionConfirmation(
                                appSession,
                                Long.parseLong(BlurServiceMother.getConfigValue(
                                        Configuration.XMPP_SERVICE_SESSION_CREATION_TIMEOUT.dbName())))
                                        .confirm();
                    } catch (Throwable t) {
                        Log.w(LOG_TAG, "establishSession error for appid = " + appID, t);
                        appSession.mXmppPacketListener.m_isSessionConfirmed = false;
                    }
                }
                if (appSession.mXmppPacketListener.m_isSessionConfirmed) {
                    Log.i(LOG_TAG, "Session established for app " + appID);
                } else {
                    Log.i(LOG_TAG, "Session not established for app " + appID);
                    // A failure wakes the maintenance thread so it starts backing off, and if the
                    // request was sent, a SessionConfirmation with timeout 0 keeps waiting without
                    // limit on its own thread.
                    try {
                        synchronized (mSessionRetryLock) {
                            mSessionRetryLock.isValidateAllSessions = false;
                            mSessionRetryLock.notifyAll();
                            if (success) {
                                new Thread(new SessionConfirmation(appSession, 0)).start();
                            }
                        }
                    } catch (Throwable t) {
                        
                    }
                }
                // Overwrites the send result, so a sent but unconfirmed request still reports
                // false.
                success = appSession.mXmppPacketListener.m_isSessionConfirmed;
            }
            return success;
        }
    }
    
    /**
     * The configured cloud ID must parse as a short or NumberFormatException is thrown to the
     * caller.
     */
    private short getCloudNumber() {
        String cloudID = BlurServiceMother.getConfigValue("blur.service.mother.cloudId");
        return Short.parseShort(cloudID);
    }
    
    /**
     * The source of the device ID depends on the provisioning mode.
     */
    private String getDeviceID() {
        return BlurServiceMother.useGlobalDeviceProvisioning() ?
                BlurServiceMother.getConfigValue(
                        Configuration.MMAPI_DEVICE_ID.dbName()) :
                BlurServiceMother.getConfigValue("blur.service.cred.deviceID");
    }
    
    /**
     * Null for sessions created by loginNoSession, which pass no target device ID.
     */
    private String getXmppServerID(String appID) {
        AppSession appSession = appToSessions.get(appID);
        return appSession.mTargetDeviceID;
    }
    
    /**
     * Example: app ID "2" gives 2; a value such as "40000" overflows short and throws
     * NumberFormatException.
     */
    private Addr getAddr(String appID, String deviceID) {
        return new Addr(
                Short.parseShort(appID), 
                deviceID, 
                getCloudNumber()
        );
    }
    
    private Addr getAddr(String appID, String deviceID, short cloudId) {
        return new Addr(Short.parseShort(appID), deviceID, cloudId);
    }

    /**
     * Checks only the local connection flag; any exception from the push listener becomes
     * UnknownError after logging the message.
     */
    private int sendXmppData(Addr fromAddr, Addr toAddr, String fromStr, String msg) {
        if (DEBUG) {
            Log.d(LOG_TAG, String.format("sendXmppData(%s, %s, %s, %s", fromAddr.toString(), toAddr.toString(), fromStr, msg));
        }
        if (!mCurrentSessionStatus) {
            Log.i(LOG_TAG, "Push channel is not ready");
            return ErrorTranslator.ErrorCodes.PushNotAvailableError.toValue();
        } else {
            try {
                BlurServiceMother.getDevicePushListener().sendXmppData(fromAddr, toAddr, XMPP_DEVICE_TYPE_MOBILE, fromStr, msg);
            } catch (Exception e) {
                Log.e(LOG_TAG, msg, e);
                return ErrorTranslator.ErrorCodes.UnknownError.toValue();
            }
            return ErrorTranslator.ErrorCodes.None.toValue();
        }
    }
    
    /**
     * Once one invalid session is seen the result stays false, so it is true only when every
     * session is valid, and also when the map is empty.
     */
    private boolean isAllSessionValid() {
        boolean isAllSessionValid = true;
        Collection<AppSession> xmppAppSessionCollection = getAllSessions();
        for(AppSession appSession : xmppAppSessionCollection) {
            if (!isAllSessionValid || !appSession.mIsSessionValid) {
                isAllSessionValid = false;
            } else {
                isAllSessionValid = true;
            }
        }
        return isAllSessionValid;        
    }
    
    /**
     * Used inline through confirm with the configured timeout, or as a Runnable on its own thread
     * with timeout 0.
     */
    private class SessionConfirmation implements Runnable {
        private AppSession mAppSession;
        private long mTimeout;
        
        SessionConfirmation(AppSession appSession, long timeout) {
            mAppSession = appSession;
            mTimeout = timeout;
        }

        /**
         * wait releases mPushLock while waiting; an interrupt or other error forces the
         * confirmation flag to false.
         */
        public void confirm() {
            try {
                synchronized(mAppSession.mXmppPacketListener.mPushLock) {
                    mAppSession.mXmppPacketListener.mPushLock.wait(mTimeout);
                }
            } catch (Throwable t) {
                Log.w(LOG_TAG, "establishSession error for appid = " + mAppSession.mAppID, t);
                mAppSession.mXmppPacketListener.m_isSessionConfirmed = false;
            }            
        }
        
        /**
         * Writes mIsSessionValid without mLock and broadcasts connected only when the late
         * confirmation arrived.
         */
        @Override
        public void run() {
            Log.i(LOG_TAG, "Continuing wait for session creation response after timeout for app " + mAppSession.mAppID);
            confirm();
            mAppSession.mIsSessionValid = mAppSession.mXmppPacketListener.m_isSessionConfirmed;
            Log.d(LOG_TAG, "SessionConfirmation thread stopped");
            if (mAppSession.mIsSessionValid) {
                Log.i(LOG_TAG, "Session established for app " + mAppSession.mAppID);
                _sendSessionStateChanged(true);
            } else {
                Log.i(LOG_TAG, "Session not established for app " + mAppSession.mAppID);
            }
        }
    }
    
    /**
     * Serves both as the maintenance thread's wait monitor and as the carrier of the flag that
     * chooses between a full sweep and a sweep of only invalid sessions.
     */
    private static class SessionRetryLock {
        boolean isValidateAllSessions;
    }
    
    
    /**
     * Routes incoming push data to a session's listener when the data's app ID equals this
     * filter's ID exactly, with case counting.
     */
    static class XmppAppDataFilter implements PushDataListener.AppDataFilter {
        final String mAppID;
        
        XmppAppDataFilter(String appID) {
            mAppID = appID;
        }
        
        @Override
        public boolean matches(PushDataParser.AppData appData) {
            return appData.appId.equals(mAppID);
        }
    }
    
    
    /**
     * One entry per app ID; only mJid and mIsSessionValid change after construction.
     */
    public static class AppSession {
        final String mAppID;
        final String mAction;
        /**
         * Null for sessions created without a target device ID.
         */
        final String mTargetDeviceID;  // target xmpp server
        String mJid;
        final XmppPacketListener mXmppPacketListener;
        final XmppAppDataFilter mXmppAppDataFilter;
        /**
         * Written by mLock holders, by SessionConfirmation threads and by the maintenance sweep.
         */
        boolean mIsSessionValid;
        final boolean mIsSessionRequired;
        
        AppSession(String appId, String action, String targetDeviceID, String jid, 
                   XmppPacketListener xmppPacketListener, XmppAppDataFilter xmppAppDataFilter,
                   boolean isSessionRequired) {
            mAppID = appId;
            mAction = action;
            mTargetDeviceID = targetDeviceID;
            mJid = jid;
            mXmppPacketListener = xmppPacketListener;
            mXmppAppDataFilter = xmppAppDataFilter;
            mIsSessionValid = false;
            mIsSessionRequired = isSessionRequired;
            // Sessions that need no server session have their listener marked confirmed up front,
            // although validity still starts false until startSession sets it.
            if (!mIsSessionRequired) {
                xmppPacketListener.m_isSessionConfirmed = true;
            }
        }
    }
}
