/*
 * A bound service that exposes the XMPP client API to other apps through an IBlurXmppClient binder
 * and forwards each call to the XmppAppSessionManager singleton. onBind hands out the binder only
 * for one specific action, so a bind with any other action gets no connection. Each binder method
 * fetches the singleton on every call, converts int app ids to decimal strings, and calls the
 * manager only when it exists and reports itself initialized. Otherwise the method returns a fixed
 * default: null, false or NotInitializedError. The service keeps no state of its own; onCreate and
 * onDestroy only log.
 */
package com.motorola.blur.service.blur.xmpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator;

public class XmppService extends Service {
    private static final String LOG_TAG = "XmppService";
    /**
     * Static constant true, so every guarded Log.d call runs.
     */
    protected static final boolean DEBUG = true;
    
    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onCreate() called");
        }
        super.onCreate();
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        if (DEBUG) {
            Log.d(LOG_TAG, "onDestroy() called");
        }
        
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) {
            Log.d(LOG_TAG, "onBind() called");
        }

        // The comparison is exact and case-sensitive. Calling equals on the constant means an
        // intent with a null action also falls to the null-binder branch without throwing.
        if ("com.motorola.blur.service.blur.Actions.BIND_XMPP_CLIENT".equals(intent.getAction())) {
            if (DEBUG) {
                Log.d(LOG_TAG, "onBind() returned valid binder");
            }
            return mBinder;
        } else {
            if(DEBUG) {
                Log.d(LOG_TAG, "onBind() returned null binder");
            }
            // When onBind returns null, the binding client never receives onServiceConnected.
            return null;
        }
    }

    /* start of implementation */
    private final IBlurXmppClient.Stub mBinder = new IBlurXmppClient.Stub() {

        // Returns null when the manager is missing or not initialized. The int id is passed as its
        // decimal string, so app id 7 becomes "7", the same string form the DAO and listener key
        // on.
        public String createJid(int appID) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "createJid() called");
            }
            
            String ret = null;
            
            // entrance point 1
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            // The null check covers getInstance returning nothing; isInitialized covers a manager
            // that exists but is not ready.
            if (sessionManager != null && sessionManager.isInitialized()) {
                    ret = sessionManager.createJid(Integer.toString(appID));
            }
            return ret;
        }

        public boolean isLoggedIn(int appID) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "isLoggedIn() called");
            }
            
            // The default false cannot be told apart from a real "not logged in";
            // isXmppServiceInitialized tells the two cases apart.
            boolean ret = false;
            
            // entrance point 2
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                ret = sessionManager.isLoggedIn(Integer.toString(appID));
            }
            return ret;
        }

        public boolean isSessionEstablished(int appID) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "isSessionEstablished() called");
            }
            
            boolean ret = false;

            // entrance point 3
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null  && sessionManager.isInitialized()) {
                ret = sessionManager.isSessionEstablished(Integer.toString(appID));
            }
            return ret;
        }

        public int login(int appID, String action, String targetDeviceID, String jid)
                throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "login() called");
            }
            
            // NotInitializedError is returned unless the manager runs; otherwise its own result
            // code is passed back unchanged.
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();

            // entrance point 4
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                ret = sessionManager.login(Integer.toString(appID), action, targetDeviceID, jid);
            }
            return ret;
        }

        public int loginNoSession(int appID, String action, String jid)
                throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "loginNoSession() called");
            }
            
            // Same as login but with no target device id; the action and jid are forwarded as
            // given.
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();

            // entrance point 5
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                ret = sessionManager.loginNoSession(Integer.toString(appID), action, jid);
            }
            return ret;
        }

        public int logout(int appID) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "logout() called");
            }
            
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
            
            // entrance point 6
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                ret = sessionManager.logout(Integer.toString(appID));
            }
            return ret;
        }

        public int sendMessage(int fromAppID, int toAppID, String targetDeviceID,
                int toCloudID, String message) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "sendMessage() called");
            }
            
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();

            // entrance point 7
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                // (short) keeps only the low 16 bits of toCloudID. Values from -32768 to 32767
                // pass unchanged, but 70000 becomes 4464 because 70000 - 65536 = 4464.
                ret = sessionManager.sendMessage(Integer.toString(fromAppID),
                                                Integer.toString(toAppID),
                                                targetDeviceID,
                                                (short) toCloudID,
                                                message);
            }
            return ret;
        }

        public int sendPacket(int appID, String stanza) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "sendPacket() called");
            }
            
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();

            // entrance point 8
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                // The stanza text is forwarded to the manager without any change.
                ret = sessionManager.sendPacket(Integer.toString(appID), stanza);
            }
            return ret;
        }

        public String getJid(int appID) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "getJid() called");
            }
            
            String ret = null;
            // entrance point 9
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            // The same guard as the other methods, written on one line; null means either no jid
            // or no initialized manager.
            if (sessionManager != null && sessionManager.isInitialized()) ret = sessionManager.getJid(Integer.toString(appID));
            return ret;
        }

        public int echo(int appID, String message) throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "echo() called");
            }
            
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
            
            // entrance point 10
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                // The message is forwarded untouched and the manager's int result is returned.
                ret = sessionManager.echo(Integer.toString(appID), message);
            }
            return ret;
        }

        public int setAutoLogin(int appID, boolean bAutoLogin)
                throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "setAutoLogin() called");
            }
            
            int ret = ErrorTranslator.ErrorCodes.NotInitializedError.toValue();
            
            // entrance point 11
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                // Unlike the DAO's boolean setAutoLogin, this returns the manager's int result
                // code.
                ret = sessionManager.setAutoLogin(Integer.toString(appID), bAutoLogin);
            }
            return ret;
        }

        public boolean isXmppServiceInitialized() throws RemoteException {
            if (DEBUG) {
                Log.d(LOG_TAG, "isXmppServiceInitialized() called");
            }
            
            boolean ret = false;
            
            // Reports true exactly when the other binder methods would reach the manager at this
            // moment; the answer can change between calls.
            XmppAppSessionManager sessionManager = XmppAppSessionManager.getInstance();
            if (sessionManager != null && sessionManager.isInitialized()) {
                ret = true;
            }
            return ret;
        }
    };
}
