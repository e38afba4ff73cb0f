/*
 * Runs every legacy web-service request on one looper thread. initiateRequest posts the request,
 * and _run asks BlurServiceMother whether it may go. _run then loops on doRequest, letting
 * BlurServiceMother judge each response until it is delivered, parked or dropped. Parked requests
 * wait in mWaiting until a try-now broadcast for this back-off name posts them again, or
 * clearWaitingButFinishedReqs answers those that may not retry. _deliver hands responses to
 * callbacks, hopping to the mother's handler when the callback is BlurServiceMother. doRequest
 * never throws: every failure comes back as a response carrying an exception.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.util.Log;

import com.motorola.blur.chunking.io.ChunkedInputStream;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurBadSignatureException;
import com.motorola.blur.service.blur.BlurIllegalLengthException;
import com.motorola.blur.service.blur.BlurOAuthException;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.BlurServiceMother.CREDENTIAL_CONFIG_NAMES;
import com.motorola.blur.service.blur.BlurServiceMother.RequestActions;
import com.motorola.blur.service.blur.BlurServiceMother.ResponseActions;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.WSItemResponse;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.optimized.io.ItemListInputStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * The engine of the legacy Blur web services. Requests come from initiateRequest or as the
 * broadcast WSRequest.ACTION (see BSUtils.buildAndSendWSRequestIntent), whose response is
 * broadcast back on the response's action. Mother inspects every request and response; a request
 * told to try again later waits here until mother's trynow for "WSBase". A call is a POST of the
 * request body (a GET without one) to the cloud the mother configured (the master cloud for
 * requests that may use it), over SSL for secure requests, signed with the stored OAuth session.
 * An ITEM-level reply is a list of items, each handed to the callback as it is read, then a last
 * response with ResponseFinishedError; a reply cut short is asked again from the offset it reached.
 */
public class WSBase implements IWSRequestHandler {
    private static final String LOG_TAG = "WSBase";
    /**
     * Only try-now broadcasts whose app-name extra equals this value release parked requests.
     */
    public static final String BACKOFF_APPNAME = "WSBase";
    private static final String CONSUMER_KEY = "android";
    private static final String APP_NAME_KEY = "com.motorola.blur.service.blur.iconnectstatus.appname";

    public interface WSRequestCallback {
        boolean handleResponse(WSResponse resp);
    }

    private static class Pending {
        final WSRequest mReq;
        final WSRequestCallback mCallback;

        Pending(WSRequest req, WSRequestCallback callback) {
            mReq = req;
            mCallback = callback;
        }
    }

    private final Context mCtx;
    /**
     * When true, every request goes over https whatever its isSecure says.
     */
    private final boolean mSecureOverride;
    /**
     * Set after construction; while it is null, responses for BlurServiceMother are delivered
     * directly on the request thread.
     */
    private Handler mMotherHandler;
    private final DefaultHttpClient mHttpClient;
    /** Requests run one at a time on this looper thread, so what the mother starts from them may post to it. */
    private final HandlerThread mThread = new HandlerThread(LOG_TAG, 10);
    private final Handler mHandler;
    /**
     * Guarded by synchronizing on the list; filled on the request thread, emptied by the try-now
     * receiver, clearWaitingButFinishedReqs and shutdown.
     */
    private final List<Pending> mWaiting = new ArrayList<Pending>();
    /**
     * Checked by initiateRequest and before each send in _run; once set it is never cleared.
     */
    private final AtomicBoolean mShutdown = new AtomicBoolean();

    /** Request broadcasts: run the request and broadcast its response. */
    private final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The class loader must be set before the parcelable extra is read, or the WSRequest
            // subclass cannot be unmarshalled.
            intent.setExtrasClassLoader(WSBase.class.getClassLoader());
            final String respKey = intent.getStringExtra(BSUtils.KEY_RESPONSE_DATA);
            // The intent names its extras indirectly: KEY_REQUEST_DATA holds the name of the
            // request extra, and KEY_RESPONSE_DATA the name under which the reply puts the
            // response.
            WSRequest req = intent.getParcelableExtra(intent.getStringExtra(BSUtils.KEY_REQUEST_DATA));
            if (null == req) {
                Log.e(LOG_TAG, "request intent without a request: " + intent);
                return;
            }
            // Every response, including each item of a list reply, is broadcast on its own action,
            // and true is returned so item reading continues.
            initiateRequest(req, new WSRequestCallback() {
                public boolean handleResponse(WSResponse resp) {
                    Intent answer = new Intent(resp.getAction());
                    answer.putExtra(BSUtils.KEY_RESPONSE_DATA, respKey);
                    answer.putExtra(respKey, (Parcelable) resp);
                    BSUtils.sendBroadcast(mCtx, answer);
                    return true;
                }
            });
        }
    };

    /** Mother says the web services may try again: resend what waits. */
    private final BroadcastReceiver mTryNowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BACKOFF_APPNAME.equals(intent.getStringExtra(APP_NAME_KEY))) {
                List<Pending> waiting;
                synchronized (mWaiting) {
                    waiting = new ArrayList<Pending>(mWaiting);
                    mWaiting.clear();
                }
                for (Pending p : waiting) {
                    initiateRequest(p.mReq, p.mCallback);
                }
            }
        }
    };

    public WSBase(Context ctx, boolean secureOverride) {
        mCtx = ctx;
        mSecureOverride = secureOverride;
        // A missing or non-numeric configured timeout makes the constructor throw
        // NumberFormatException; the value bounds both connecting and each socket read, in
        // milliseconds.
        int timeout = Integer.parseInt(BlurServiceMother.getConfigValue(Configuration.SOCKET_TIMEOUT.dbName()));
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe connection manager, since the client is used on the request thread and
        // shut down from whichever thread calls shutdown.
        mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        // No automatic retries, even before a request is sent, so failures surface at once and
        // _run and BlurServiceMother decide about trying again.
        mHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        // The thread must be started first, since getLooper on an unstarted thread gives null.
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Receivers are registered last, once the handler exists, so a broadcast arriving at once
        // can post safely.
        BSUtils.registerReceiver(ctx, mRequestReceiver, new IntentFilter(WSRequest.ACTION));
        BSUtils.registerReceiver(ctx, mTryNowReceiver, new IntentFilter(BlurServiceMother.MOTHER_TRY_NOW_ACTION));
    }

    /** Callbacks to the mother run on this handler. */
    public void setMotherHandler(Handler handler) {
        mMotherHandler = handler;
    }

    public boolean usingSSLOverride() {
        return mSecureOverride;
    }

    /**
     * The mother dropped the cloud to look it up again: until she has it, a request that needs it is
     * answered NotAllowedError, on which she starts the lookup and holds the request.
     */
    public void cloudReconfiguring() {
    }

    public boolean hasWaitingReqs() {
        synchronized (mWaiting) {
            return !mWaiting.isEmpty();
        }
    }

    /** A waiting request of that class (it stays waiting), or null. */
    public WSRequest canAMotherGetARequest(String reqClassName) {
        // Exact class-name match: a subclass instance does not match its parent's name, and only
        // the first match is returned.
        synchronized (mWaiting) {
            for (Pending p : mWaiting) {
                if (p.mReq.getClass().getName().equals(reqClassName)) {
                    return p.mReq;
                }
            }
        }
        return null;
    }

    /** Each waiting request loses a try; those left with none are answered with the error. */
    public void clearWaitingButFinishedReqs(ErrorCodes error) {
        List<Pending> finished = new ArrayList<Pending>();
        // Removed under the lock but answered after it is released, so callbacks never run while
        // holding mWaiting.
        synchronized (mWaiting) {
            for (Iterator<Pending> it = mWaiting.iterator(); it.hasNext();) {
                Pending p = it.next();
                if (!p.mReq.shouldRetry()) {
                    it.remove();
                    finished.add(p);
                }
            }
        }
        for (Pending p : finished) {
            _answer(p, error);
        }
    }

    public void initiateRequest(final WSRequest req, final WSRequestCallback callback) {
        if (mShutdown.get()) {
            // After shutdown the request is answered at once on the caller's thread instead of
            // being posted.
            _answer(new Pending(req, callback), ErrorCodes.ShutdownError);
            return;
        }
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    _run(new Pending(req, callback));
                } catch (Throwable t) {
                    BlurServiceMother.errorRunningTask(t);
                }
            }
        });
    }

    public void shutdown() {
        // Set first so requests arriving during shutdown get ShutdownError rather than being
        // posted.
        mShutdown.set(true);
        BSUtils.unregisterReceiver(mCtx, mRequestReceiver);
        BSUtils.unregisterReceiver(mCtx, mTryNowReceiver);
        // Ends the looper; runnables posted but not yet run are discarded.
        mThread.quit();
        synchronized (mWaiting) {
            mWaiting.clear();
        }
        mHttpClient.getConnectionManager().shutdown();
    }

    private void _run(final Pending p) {
        // DO_NOT_ALLOW answers with the action's own error and TRY_AGAIN_LATER parks the request;
        // anything else goes ahead.
        RequestActions ra = BlurServiceMother.inspectRequest(p.mReq);
        if (RequestActions.DO_NOT_ALLOW == ra) {
            _answer(p, ra.getError());
            return;
        } else if (RequestActions.TRY_AGAIN_LATER == ra) {
            _wait(p);
            return;
        }
        // An action other than CONTINUE, TRY_AGAIN_LATER or FORGET sends again immediately, with
        // no delay, until shutdown.
        while (!mShutdown.get()) {
            WSResponse resp = doRequest(p.mReq, new WSRequestNotifyType() {
                public boolean notifyOfResponse(WSResponse r) {
                    // List items are delivered as read; the callback's return value decides
                    // whether reading continues.
                    return _deliver(p, r);
                }
            });
            ResponseActions action = BlurServiceMother.inspectResponse(p.mReq, resp);
            if (ResponseActions.CONTINUE == action) {
                // For a list reply this is the closing response with ResponseFinishedError or
                // CancelledError, after all items.
                _deliver(p, resp);
                return;
            } else if (ResponseActions.TRY_AGAIN_LATER == action) {
                _wait(p);
                return;
            } else if (ResponseActions.FORGET == action) {
                // FORGET drops the request without calling its callback.
                return;
            }
            Log.i(LOG_TAG, "trying " + p.mReq.id() + " again now");
        }
    }

    private void _wait(Pending p) {
        synchronized (mWaiting) {
            mWaiting.add(p);
        }
    }

    private void _answer(Pending p, ErrorCodes error) {
        // A locally made answer: status 0, no body, only the error set.
        WSResponse resp = p.mReq.createResponse(0, null);
        resp.setError(error);
        _deliver(p, resp);
    }

    private boolean _deliver(Pending p, final WSResponse resp) {
        final WSRequestCallback cb = p.mCallback;
        if (null == cb) {
            return true;
        }
        // Responses for BlurServiceMother are posted to her handler and report true at once, so
        // she never holds up or stops item reading.
        if (cb instanceof BlurServiceMother && null != mMotherHandler) {
            mMotherHandler.post(new Runnable() {
                public void run() {
                    cb.handleResponse(resp);
                }
            });
            return true;
        }
        // Other callbacks run on the request thread, and their result goes back to doRequest's
        // item loop.
        return cb.handleResponse(resp);
    }

    private boolean _onWifi() {
        ConnectivityManager cm = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (null == cm) ? null : cm.getActiveNetworkInfo();
        // No connectivity service or no active network counts as not Wi-Fi, so the Mobile keys are
        // read.
        return null != ni && ConnectivityManager.TYPE_WIFI == ni.getType();
    }

    /** scheme://host:port of the cloud for the request; "" when there is none it may use. */
    private String _serverBase(WSRequest req) {
        boolean secure = mSecureOverride || req.isSecure();
        // Four keys are possible: serverUrl + Wifi or Mobile + SSL or Clear; a secure request on
        // Wi-Fi reads blur.service.ws.serverUrlWifiSSL.
        String host = BlurServiceMother.getConfigValue("blur.service.ws.serverUrl" + (_onWifi() ? "Wifi" : "Mobile")
                + (secure ? "SSL" : "Clear"));
        if ((null == host || host.length() == 0) && req.canUseMasterCloud()) {
            host = BlurServiceMother.getConfigValue(Configuration.MASTER_CLOUD.dbName());
            if (!host.contains(":")) {
                host += secure ? ":443" : ":80";
            }
        } else if (null == host || host.length() == 0) {
            return "";
        }
        return (secure ? "https://" : "http://") + host;
    }

    /**
     * Sends the request once. Items of an ITEM-level reply go to the notifier as they are read,
     * until it returns false. Returns the response (the last one of an item list).
     */
    @Override
    public WSResponse doRequest(WSRequest req, WSRequestNotifyType notifier) {
        String base = _serverBase(req);
        WSResponse resp = null;
        // A request already carrying an exception is answered with it at once, without sending
        // anything.
        Exception failure = req.getException();
        if (null != failure) {
            resp = req.createResponse(0, null);
            resp.setException(failure);
            return resp;
        }
        HttpEntity entity = null;
        HttpUriRequest request = null;
        // Starts from the request's saved offset, so a retried list continues where the last
        // attempt stopped.
        int offset = req.getOffset();
        try {
            // An empty base means no usable cloud; the answer carries NotAllowedError rather than
            // an exception.
            if (base.length() == 0) {
                resp = req.createResponse(0, null);
                resp.setError(ErrorCodes.NotAllowedError);
                return resp;
            }
            String url = req.getUrl(base, BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.ACCOUNT_ID),
                    BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.DEVICE_ID),
                    BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.LB_INFO));
            // A request with data is a POST with that entity; otherwise it is a GET.
            if (req.hasData()) {
                request = new HttpPost(url);
                ((HttpPost) request).setEntity(req.getEntity());
            } else {
                request = new HttpGet(url);
            }
            // Asks the server to close the connection after each call, so no connection is reused.
            request.addHeader("Connection", "close");
            String token = BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN);
            // Signed only when the request wants auth and a session token is stored; otherwise
            // sent unsigned.
            if (req.useAuth() && null != token) {
                request.addHeader("Authorization", _sign(request.getMethod(), url, token, req.signBody()));
            }
            Log.i(LOG_TAG, "doRequest(): " + request.getMethod() + " " + url);
            HttpResponse response = mHttpClient.execute(request);
            int status = response.getStatusLine().getStatusCode();
            entity = response.getEntity();
            // Only a 200 with a body on an ITEM-level request is read as an item list; anything
            // else reads the whole body into one response.
            if (WSRequest.ResponseLevel.ITEM == req.getResponseLevel() && 200 == status && null != entity) {
                String secret = BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.CHUNK_TOKEN_SECRET);
                // With auth and a stored chunk secret, the chunked stream is used, whose signature
                // check can raise BadSignatureException.
                ItemListInputStream items = (req.useAuth() && null != secret)
                        ? new ChunkedInputStream(entity.getContent(), req.maxReadSizeLimit(), secret)
                        : new ItemListInputStream(entity.getContent(), req.maxReadSizeLimit());
                for (byte[] item = items.readItem(); null != item; item = items.readItem()) {
                    WSResponse r = req.createResponse(status, item);
                    if (r instanceof WSItemResponse) {
                        ((WSItemResponse) r).setOffset(offset);
                    }
                    // The offset advances by header plus item length: from 0, items of 10 and 20
                    // bytes leave it at 2 * HEADER_LENGTH + 30.
                    offset += ItemListInputStream.HEADER_LENGTH + item.length;
                    r.setError(r.getError());
                    // A false from the notifier aborts the connection and ends with
                    // CancelledError; this path does not save the offset.
                    if (!notifier.notifyOfResponse(r)) {
                        request.abort();
                        resp = req.createResponse(status, null);
                        resp.setError(ErrorCodes.CancelledError);
                        return resp;
                    }
                }
                resp = req.createResponse(status, null);
                resp.setError(ErrorCodes.ResponseFinishedError);
            } else {
                byte[] data = (null == entity) ? null : EntityUtils.toByteArray(entity);
                // An empty body becomes null data rather than a zero-length array.
                resp = req.createResponse(status, (null == data || 0 == data.length) ? null : data);
                resp.setError(resp.getError());
            }
        } catch (ChunkedInputStream.BadSignatureException e) {
            failure = new BlurBadSignatureException(e.toString());
        } catch (ItemListInputStream.IllegalLengthException e) {
            failure = new BlurIllegalLengthException(e.toString());
        } catch (Exception e) {
            // Any other failure, including I/O and OAuth signing errors, aborts the request.
            failure = e;
            if (null != request) {
                request.abort();
            }
        } finally {
            // The body is released on every path; a release failure is only logged.
            if (null != entity) {
                try {
                    entity.consumeContent();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "doRequest(): could not release the connection", e);
                }
            }
        }
        // On failure the offset reached is saved: a list cut after two 10-byte items from 0
        // resumes at 2 * HEADER_LENGTH + 20.
        if (null != failure) {
            Log.e(LOG_TAG, "doRequest(): " + req.id() + " failed: " + failure);
            // the items handed out stay handed out: a cut list is asked again from the next one
            req.setOffset(offset);
            // When no response was built before the failure, a status-0 one is made to carry the
            // exception.
            if (null == resp) {
                resp = req.createResponse(0, null);
            }
            resp.setException(failure);
        }
        return resp;
    }

    /** OAuth 1.0 header: consumer "android", the session token and secret, the skewed time, the body hash. */
    private String _sign(String method, String url, String token, String bodyHash) throws BlurOAuthException {
        try {
            OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, CONSUMER_KEY, "", null));
            accessor.accessToken = token;
            accessor.tokenSecret = BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.OAUTH_TOKEN_SECRET);
            String skew = BlurServiceMother.getConfigValue(CREDENTIAL_CONFIG_NAMES.TIMESKEW);
            Map<String, String> params = new HashMap<String, String>();
            // Unix seconds plus the stored skew in seconds: a clock at 1000 and a skew of -30 give
            // 970; a non-numeric skew makes signing fail.
            params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000
                    + ((null == skew) ? 0 : Long.parseLong(skew))));
            // The body hash is included only when signBody returned one.
            if (null != bodyHash) {
                params.put("oauth_body_hash", bodyHash);
            }
            OAuthMessage msg = new OAuthMessage(method, url, params.entrySet());
            // Adds the OAuth parameters not given here, then signs with the consumer and stored
            // token secret.
            msg.addRequiredParameters(accessor);
            return msg.getAuthorizationHeader("");
        } catch (Exception e) {
            // Every failure is wrapped in BlurOAuthException, which doRequest treats like any
            // other failure.
            throw new BlurOAuthException(e.getMessage(), e);
        }
    }
}
