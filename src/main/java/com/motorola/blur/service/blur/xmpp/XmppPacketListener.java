/*
 * Receives push data for one app id, consumes session-control responses itself, and forwards every
 * other XMPP payload to a client service found by an intent action. A session response whose body
 * contains a create element and no error marks the session confirmed and records its stream id.
 * Any response containing create wakes threads waiting on mPushLock. Ordinary packets are dropped
 * until the session is confirmed. After that they are delivered by binding to the client's
 * IBlurXmppReceiver service, waiting up to BIND_TIMEOUT for the connection, and calling
 * handlePacket while a timed wake lock is held. The binding state is shared with the
 * ServiceConnection callbacks and guarded by mBindingLock.
 */
package com.motorola.blur.service.blur.xmpp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.blur.push.PushDataParser;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.ErrorTranslator;
import com.motorola.blur.service.blur.Stat;
import com.motorola.blur.service.push.PushDataListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmppPacketListener implements PushDataListener {
    private final static String LOG_TAG = "XmppPacketListener";
    private final boolean DEBUG = true;

    /**
     * [\s\S]*? non-greedy matching
     */
    private static final String SESSION_RESPONSE_STYLE = 
            "<session xmlns=\"urn:xmpp:motorola:motodata-session\"[\\s\\S]*?</iq>"; 
    /**
     * Matches both the paired and the self-closing error forms. The reluctant quantifiers in all
     * three patterns stop each match at the first closing tag, and all three ignore case.
     */
    private static final String SESSION_RESPONSE_ERROR_STYLE = 
            "(<error[\\s\\S]*?</error>|<error[\\s\\S]*?/>)";
    private static final String SESSION_RESPONSE_CREATE_STYLE =
            "<create[\\s\\S]*?</create>";
    private static Pattern p_session_response_style = Pattern.compile(SESSION_RESPONSE_STYLE, Pattern.CASE_INSENSITIVE);
    private static Pattern p_session_response_error_style = Pattern.compile(SESSION_RESPONSE_ERROR_STYLE, Pattern.CASE_INSENSITIVE);
    private static Pattern p_session_response_create_style = Pattern.compile(SESSION_RESPONSE_CREATE_STYLE, Pattern.CASE_INSENSITIVE); 

    private final Context mCtx;
    private final String mAppID;
    private final String mAction;

    /**
     * Set from the id attribute of a successful session response, and set to null when that
     * response has no id.
     */
    protected String mStreamId;

    private volatile boolean m_isBound;
    /**
     * Set true by a session response with create and no error, and false by one with create and an
     * error. It gates delivery of every ordinary packet.
     */
    protected volatile boolean m_isSessionConfirmed;

    private final Object mBindingLock = new Object();
    /**
     * Notified after every session response containing create, whether it succeeded or not; a
     * waiter has to read m_isSessionConfirmed to learn the outcome.
     */
    protected final Object mPushLock = new Object();

    private static final int BIND_TIMEOUT = 30 * 1000; // 30 seconds
    
    private IBlurXmppReceiver mProxy = null;
    
    /**
     * Timeout in milliseconds passed to each wakeLock.acquire call.
     */
    private final long wakeLockTimeout;
    private final PowerManager.WakeLock wakeLock;

    private static final Stat.Single pushRecvd = Stat.Single.newInstance("XmppPacketListener.pushRecvd", BlurServiceMother.StatLevels.HIGH);

    public XmppPacketListener(Context ctx, String appID, String action, long timeout) {
        mCtx = ctx;
        mAppID = appID;
        mAction = action;
        
        /* the wakeLock is acquired, with a timeout, before a packet
         * is handed to the client app.
         */
        wakeLock = ((PowerManager) mCtx.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "XmppPacketListener");
        wakeLockTimeout = timeout;
    }

    /**
     * Returns the cached proxy when one is held. Otherwise it starts a bind and waits. The result
     * is null if the connection does not arrive within 30 seconds or the wait is interrupted.
     */
    protected IBlurXmppReceiver _bindProxyService(String action) {
        synchronized (mBindingLock) {
            if (mProxy == null) {
                // a service intent must name its package (API 21+): the one whose service declares the action
                Intent intent = new Intent(action);
                // When no service resolves for the action, the intent is sent to bindService
                // unchanged.
                android.content.pm.ResolveInfo ri = mCtx.getPackageManager().resolveService(intent, 0);
                mCtx.bindService(ri == null ? intent : intent.setPackage(ri.serviceInfo.packageName),
                        m_serviceConnection, Context.BIND_AUTO_CREATE);
                try {
                    if (!m_isBound) {
                        // wait releases mBindingLock so onServiceConnected can take it and call
                        // notifyAll. The m_isBound check skips the wait when the callback has
                        // already run.
                        mBindingLock.wait(BIND_TIMEOUT);
                    }
                } catch (InterruptedException ex) {
                    Log.w(LOG_TAG, ex);
                }
            }
            return mProxy;
        }
    }

    protected void _unbindService() {
        synchronized (mBindingLock) {
            // Does nothing when not bound, so repeated calls are harmless.
            if (m_isBound) {
                mCtx.unbindService(m_serviceConnection);
                mProxy = null;
                m_isBound = false;
            }
        }
    }

    private ServiceConnection m_serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (DEBUG) Log.d(LOG_TAG, "XmppPacketListener onServiceConnected called");
            synchronized (mBindingLock) {
                // A second connect while a proxy is already held is ignored.
                if (mProxy == null) {
                    mProxy = IBlurXmppReceiver.Stub.asInterface(service);
                    m_isBound = true;
                    mBindingLock.notifyAll();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            if (DEBUG) Log.d(LOG_TAG, "XmppPacketListener onServiceDisconnected called");
            synchronized (mBindingLock) {
                // Clearing the proxy makes the next delivery go through a fresh bind.
                mProxy = null;
                m_isBound = false;
            }
        }
    };
    
    @Override
    public void onPushDataReceived(PushDataParser.AppData inAppData) {
        // Checked only when assertions are enabled; otherwise a mismatched app id passes through.
        assert (mAppID.equals(inAppData.appId));
        String xmppData = inAppData.xmppdata;
        Log.i(LOG_TAG, String.valueOf(xmppData));
        // Null and whitespace-only payloads are ignored before any session logic runs.
        if (xmppData == null || xmppData.trim().length() == 0) return;
        
        Matcher m = p_session_response_style.matcher(xmppData);
        if ( m.find() ) { 
            // session response
            String sessionResponse = m.group();
            Matcher m_session_error = p_session_response_error_style.matcher(sessionResponse);
            Matcher m_session_create = p_session_response_create_style.matcher(sessionResponse);
            // create plus error leaves the session unconfirmed; create without error confirms it.
            if (m_session_create.find()) {
                //successful, get for <create />
                if (m_session_error.find()) {
                    m_isSessionConfirmed = false;
                    Log.i(LOG_TAG, m_session_error.group());
                }else {
                    //session is created successfully
                    m_isSessionConfirmed = true;
                    // save stream id
                    mStreamId = null;
                    // Example: in a response like session ... id="s42", mark points at the i,
                    // mark+4 is the first character after the opening quote, r_mark is the closing
                    // quote, and the substring is s42. The match starts with <session, so index 0
                    // cannot occur.
                    final int mark = sessionResponse.indexOf("id=\""); 
                    if (mark > 0) {
                        final int r_mark = sessionResponse.indexOf("\"", mark+4);
                        mStreamId = sessionResponse.substring(mark+4,r_mark);
                        Log.d(LOG_TAG, mStreamId);
                    }
                    else {
                        Log.i(LOG_TAG, "No id found in session");
                    }
                }
                synchronized(mPushLock) {
                    mPushLock.notifyAll();
                }
            }else if (m_session_error.find()) {
                Log.i(LOG_TAG, m_session_error.group());
            }
            // this message is dedicated to session
            // no need to broadcast to client apps
            return;
        }
        
        // make sure all message should be received after session response is confirmed
        if (!m_isSessionConfirmed) {
            Log.e(LOG_TAG, "oops! server is wrong to send message before a valid session is created");
            return;
        }
        
        /* Hand the push data to the client application bound
         * through mAction.
         */
        if ( mAction == null || mAction.trim().equals("")) {
            // no client to deliver to
            return;
        }
        
        try {
            // Binds on every packet, but reuses the cached proxy once a connection exists.
            IBlurXmppReceiver theProxy = _bindProxyService(mAction);
            
            // A timed acquire releases itself after wakeLockTimeout milliseconds, so there is no
            // explicit release.
            wakeLock.acquire(wakeLockTimeout);
            int result = ErrorTranslator.ErrorCodes.None.toValue();
            theProxy.handlePacket(result, xmppData);
            // Updated only after handlePacket returns without throwing.
            pushRecvd.set("Push received for " + mAppID);
        } catch (Exception e) {
            // Any failure from binding or the remote call is logged and the packet is dropped,
            // with no retry.
            Log.e(LOG_TAG, "onPushDataReceived() got exception: ", e);
        }
    }
}
