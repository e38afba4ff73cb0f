/*
 * Process-wide singleton that sends MMAPI requests in arrival order on one worker thread through
 * MMApiWSBase. It takes credentials from configuration: the CCE app id and secret for globally
 * provisioned requests, otherwise the request's own. Each send is reported to MMApiBackOffService.
 * While that service is backing off, or when a retryable request gets no usable answer, the
 * request is parked in mWaiting instead of reaching its callback. A try-now broadcast for
 * MMApiWSBase.BACKOFF_APPNAME puts every parked request back on the worker.
 */
package com.motorola.blur.service.blur.ws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.MMApiBackOffService;
import com.motorola.blur.service.blur.platform.IPlatform;
import com.motorola.blur.util.concurrent.BlurThreadFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends MMAPI requests one at a time on its own thread through MMApiWSBase, with the device's
 * credentials, and hands each response to the caller's callback. A request that got no answer
 * (no reply, or a 5xx) and may retry waits for the back-off service's trynow, then goes again.
 */
public class MMApiWebService {
    private static final String LOG_TAG = "MMApiWebService";
    /**
     * Created by getInstance and cleared by shutdown, both under the class lock.
     */
    private static MMApiWebService sInstance;

    public interface WSRequestCallback {
        boolean handleResponse(MMApiWSResponse resp);
    }

    private static class Pending {
        final MMApiWSRequest mReq;
        final WSRequestCallback mCallback;

        Pending(MMApiWSRequest req, WSRequestCallback callback) {
            mReq = req;
            mCallback = callback;
        }
    }

    private final IPlatform mPlatform;
    private final IPlatform.Logger mLog;
    private final MMApiWSBase mBase;
    private final MMApiBackOffService mBackOff;
    private final ExecutorService mExecutor =
            Executors.newSingleThreadExecutor(new BlurThreadFactory(LOG_TAG, 10));
    /**
     * Guarded by synchronizing on the list; filled from the worker thread, emptied by the try-now
     * receiver and by shutdown.
     */
    private final List<Pending> mWaiting = new ArrayList<Pending>();

    private final BroadcastReceiver mTryNowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Try-now broadcasts for other app names are ignored.
            if (MMApiWSBase.BACKOFF_APPNAME.equals(intent.getStringExtra(MMApiBackOffService.KEY_APP_NAME))) {
                List<Pending> waiting;
                synchronized (mWaiting) {
                    // Copied and cleared under the lock, then resent outside it, so a request that
                    // parks again lands in the emptied list rather than the one being iterated.
                    waiting = new ArrayList<Pending>(mWaiting);
                    mWaiting.clear();
                }
                for (Pending p : waiting) {
                    initiateWebRequest(p.mReq, p.mCallback);
                }
            }
        }
    };

    private MMApiWebService(IPlatform platform, IWsENV env) {
        mPlatform = platform;
        mLog = platform.getLogger();
        mLog.registerTag(LOG_TAG);
        mBase = MMApiWSBase.getInstance(platform, env);
        mBackOff = MMApiBackOffService.getInstance(platform);
        BSUtils.registerReceiver(platform.getContext(), mTryNowReceiver,
                new IntentFilter(MMApiBackOffService.MMAPI_TRY_NOW_ACTION));
    }

    /**
     * The first caller's platform and env are used; later arguments are ignored while the instance
     * lives.
     */
    public static synchronized MMApiWebService getInstance(IPlatform platform, IWsENV env) {
        if (null == sInstance) {
            sInstance = new MMApiWebService(platform, env);
        }
        return sInstance;
    }

    public void initiateWebRequest(final MMApiWSRequest req, final WSRequestCallback callback) {
        mExecutor.execute(new Runnable() {
            public void run() {
                // The single-thread executor runs sends strictly one after another, so a slow
                // request delays every later one.
                send(req, callback);
            }
        });
    }

    private void send(MMApiWSRequest req, WSRequestCallback callback) {
        // While backing off, a request that may retry is parked without touching the network; one
        // that may not retry is still sent.
        if (mBackOff.isAppBackingOff(MMApiWSBase.BACKOFF_APPNAME) && req.shouldRetry()) {
            _wait(req, callback);
            return;
        }
        IPlatform.Configurations config = mPlatform.getConfiguration();
        String appId = req.useGlobalProvisioning() ? config.getCCEAppId() : req.getAppId();
        String appSecret = req.useGlobalProvisioning() ? config.getCCEAppSecret() : req.getAppSecret();
        MMApiWSResponse resp = mBase.executeRequest(req, getDeviceId(), appId, appSecret, null,
                config.getMMApiSessionToken());
        resp.setError(resp.getError());
        // No answer means an exception, status 0 or any 5xx: a 503 counts as no answer, while a
        // 404 counts as an answer, reaches the callback and reports a working connection.
        boolean noAnswer = null != resp.getException() || 0 == resp.getHttpStatus() || resp.getHttpStatus() >= 500;
        // Every real send updates the back-off state that the next send checks at its start.
        mBackOff.connectStatus(MMApiWSBase.BACKOFF_APPNAME, !noAnswer);
        // A request that may not retry reaches its callback even with a failed response.
        if (noAnswer && req.shouldRetry()) {
            mLog.i(LOG_TAG, "send(): no answer to " + req.id() + " (" + resp.getError() + "), will retry");
            _wait(req, callback);
            return;
        }
        try {
            callback.handleResponse(resp);
        } catch (RuntimeException e) {
            mLog.e(LOG_TAG, "send(): callback failed for " + req.id(), e);
        }
    }

    private void _wait(MMApiWSRequest req, WSRequestCallback callback) {
        synchronized (mWaiting) {
            mWaiting.add(new Pending(req, callback));
        }
    }

    public String getDeviceId() {
        return mPlatform.getConfiguration().getMMApiDeviceID();
    }

    /** What the server is told about this device. */
    public JSONObject getDeviceInfoJsonObj() {
        IPlatform.DeviceInfo info = mPlatform.getDeviceInfo();
        JSONObject obj = new JSONObject();
        // Returns null if any put fails, never a partly filled object.
        try {
            obj.put("imei", info.getIMEI());
            obj.put("imsi", info.getIMSI());
            obj.put("serialNumber", info.getSerialNumber());
            obj.put("phoneNumber", info.getPhoneNumber());
            obj.put("hardwareType", info.getHardwareType());
            obj.put("carrier", info.getCarrier());
            obj.put("country", info.getCountry());
            obj.put("language", info.getLanguage());
            obj.put("osVersion", info.getOSVersion());
            obj.put("swVersion", info.getSWVersion());
            obj.put("buildNumber", info.getBuildNumber());
            obj.put("barcode", info.getBarcode());
        } catch (JSONException e) {
            mLog.e(LOG_TAG, "getDeviceInfoJsonObj() failed", e);
            return null;
        }
        return obj;
    }

    public void shutdown() {
        synchronized (MMApiWebService.class) {
            // Clearing the singleton lets a later getInstance build a fresh service.
            sInstance = null;
        }
        // Queued sends are dropped without reaching their callbacks, and parked requests are
        // discarded the same way below.
        mExecutor.shutdownNow();
        BSUtils.unregisterReceiver(mPlatform.getContext(), mTryNowReceiver);
        synchronized (mWaiting) {
            mWaiting.clear();
        }
    }
}
