/*
 * Bound Android service whose binder lets sync clients fetch server updates, acknowledge applied
 * anchors, report bad update data and post client commits. The update, acknowledgement and flush
 * calls delegate to the update manager held by `SyncWSFactory`, and turn any exception into a log
 * entry or an `UnknownError` response so nothing is thrown across the binder. `postClientCommit`
 * converts the client commit to a protobuf, builds a `CommitWS.Request`, hands it to the shared
 * `WSBase` with a callback, and blocks the binder thread on a per-call lock until the callback
 * signals or two minutes pass. The response bytes are then parsed into a `ClientCommitResponse`;
 * every failure path returns a response with message version 1 and an error status instead of
 * throwing.
 */
package com.motorola.blur.service.blur.sync.ws.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.service.blur.Configuration;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.blur.sync.engine.SyncEngineFactory;
import com.motorola.blur.service.blur.sync.ws.CommitWS;
import com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2;
import com.motorola.blur.service.blur.sync.ws.ISyncUpdateManager;
import com.motorola.blur.service.blur.sync.ws.SyncWSFactory;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitRequest;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitResponse;
import com.motorola.blur.service.blur.sync.ws.types.ClientUpdateResponse;
import com.motorola.blur.service.blur.ws.WSBase;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol;

/**
 * The service itself. Defined by action string in the manifest. Implemented by
 * BlurSyncWSClient2Impl.
 */
public class BlurSyncWSClient2 extends Service {
    private final static String TAG = BlurSyncWSClient2.class.getSimpleName();

    /** The intent that clients bind to reach the service. */
    public static final String ACTION = "com.motorola.blur.service.blur.Actions.BIND_SYNC_WSPROXY_SVC";
    /**
     * One binder instance per service instance; every `onBind` returns this same object.
     */
    private IBlurSyncWSClient2.Stub m_binder = new BlurSyncWSClient2Impl();

    /**
     * `1000 * 60 * 2` = 120000 ms, the longest `postClientCommit` waits for the commit callback
     * before giving up.
     */
    public static final long WS_TIMEOUT_MSECS = 1000 * 60 * 2;

    /** {@inheritDoc} */
    @Override
    public IBinder onBind(Intent arg0) {
        Log.v(TAG, "onBind()");
        // The bind intent is not inspected; any bind gets the same binder.
        return m_binder;
    }

    /**
     * Callback for Sync Commit messages.
     */
    private static class SyncCommitWSCallback implements WSBase.WSRequestCallback {

        /**
         * Per-call lock owned by `postClientCommit`; the waiting thread sleeps in `wait()` on it,
         * and `handleResponse` wakes it with `notifyAll`.
         */
        private Object m_lock;
        private volatile Condition m_isDone;

        /**
         * Written inside the `m_lock` block, so once `postClientCommit` sees the done flag set,
         * after holding the same lock, this value is visible to it.
         */
        private WSResponse m_response;

        public SyncCommitWSCallback(Object lock, Condition isDone) {
            m_lock = lock;
            m_isDone = isDone;

        }

        public WSResponse getResponse() {
            return m_response;
        }

        @Override
        public boolean handleResponse(WSResponse aResponse) {
            // Flag, response and notify all happen under the lock the waiter holds between
            // checking the flag and calling `wait()`, so the signal cannot fall into that gap and
            // be lost.
            synchronized (m_lock) {
                m_isDone.setCondition(true);
                m_response = aResponse;
                m_lock.notifyAll();
            }
            // Always reports the response as handled.
            return true;
        }
    }

    /**
     * Mutable boolean shared by the callback and the waiting thread, so the callback can mark
     * completion on an object `postClientCommit` also holds.
     */
    private static class Condition {
        private volatile boolean m_condition = false;

        /**
         * Returns the value just stored.
         */
        public boolean setCondition(boolean newValue) {
            m_condition = newValue;
            return m_condition;
        }

        public boolean getCondition() {
            return m_condition;
        }
    }

    /**
     * This is the implementation of the binder to the service.
     */
    private class BlurSyncWSClient2Impl extends IBlurSyncWSClient2.Stub {
        private final static int MESSAGE_VERSION = 1;

        /**
         * {@inheritDoc}
         * 
         * @see com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2#getServerUpdateWithoutBatching
         *      (int, long)
         */
        @Override
        public ClientUpdateResponse getServerUpdateWithoutBatching(int syncAppId,
                long lastClientAnchor) throws RemoteException {
            // `getUpdateManager` returns null until `SyncWSFactory.init` has run, so a call before
            // that throws here and is answered with an `UnknownError` response.
            try {
                ISyncUpdateManager mgr = SyncWSFactory.getInstance().getUpdateManager();
                return mgr.getServerUpdateWithoutBatching(syncAppId, lastClientAnchor);
            } catch (Exception e) {
                Log.e(TAG, "Error in retrieving sync update for sync app id " + syncAppId + ". "
                        + e.toString());
                Log.v(TAG, Log.getStackTraceString(e));
                return ClientUpdateResponse.create(ErrorCodes.UnknownError.toValue());
            }
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2#getServerUpdate(int, long)
         */
        @Override
        public ClientUpdateResponse getServerUpdate(int syncAppId, long lastClientAnchor)
                throws RemoteException {
            // Same delegation and error handling as the unbatched variant, but calling the
            // batching method of the manager.
            try {
                ISyncUpdateManager mgr = SyncWSFactory.getInstance().getUpdateManager();
                return mgr.getServerUpdate(syncAppId, lastClientAnchor);
            } catch (Exception e) {
                Log.e(TAG, "Error in retrieving sync update for sync app id " + syncAppId + ". "
                        + e.toString());
                Log.v(TAG, Log.getStackTraceString(e));
                return ClientUpdateResponse.create(ErrorCodes.UnknownError.toValue());
            }
        }

        /** {@inheritDoc} */
        @Override
        public void ackClientAnchorChange(int syncAppId, long newClientAnchor)
                throws RemoteException {
            // Failures are only logged; the caller gets no sign that the acknowledgement did not
            // reach the manager.
            try {
                ISyncUpdateManager mgr = SyncWSFactory.getInstance().getUpdateManager();
                mgr.ackClientAnchorChange(syncAppId, newClientAnchor);
            } catch (Exception e) {
                Log.e(TAG, "Error in acknowledging client anchor change for sync app id "
                        + syncAppId);
                Log.v(TAG, Log.getStackTraceString(e));
            }
        }

        @Override
        public void reportInvalidUpdateData(int syncAppId) {
            // Reporting invalid data is handled by flushing that app's cached update data through
            // the manager; errors are logged and swallowed.
            try {
                ISyncUpdateManager mgr = SyncWSFactory.getInstance().getUpdateManager();
                mgr.flushData(syncAppId);
            } catch (Exception e) {
                Log.e(TAG, "Error in retrieving sync update for sync app id " + syncAppId);
                Log.v(TAG, Log.getStackTraceString(e));
            }
        }

        /**
         * {@inheritDoc}
         * 
         * @see com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2#postClientCommit(int, long,
         *      ClientCommitRequest, String)
         */
        @Override
        public ClientCommitResponse postClientCommit(int syncAppId, long lastClientAnchor,
                ClientCommitRequest commitPackage, String format) throws RemoteException {
            // `wsErrorCode` starts as `UnknownError` so the conversion-failure path has a code to
            // report before any web-service result exists.
            ClientCommitResponse commitResponse = null;
            ErrorCodes wsErrorCode = ErrorCodes.UnknownError;

            // sync app id 10 is Blur contacts
            if (syncAppId == 10) {
                try {
                    // The value of the `_ON` setting is read; anything but `"true"` in any letter
                    // case, including null, aborts the commit with `ERROR_UNKNOWN` and
                    // `InternalError`.
                    String disabled = BlurServiceMother.getConfigValue(
                            Configuration.SYNC_ENGINE_BLUR_CONTACTS_ON.dbName());
                    if (!"true".equalsIgnoreCase(disabled)) {
                        Log.e(TAG, "" + "postClientCommit() Blur contacts sync is off, so aborting commit.");
                        commitResponse = ClientCommitResponse.create(1,
                                SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN.getNumber());
                        commitResponse.setWSErrorCode(ErrorCodes.InternalError);
                        return commitResponse;
                    }
                } catch (Exception e) {
                    // If reading the setting throws, the check is skipped and the commit goes
                    // ahead.
                    Log.e(TAG, "Error in determining sync settings for blur contacts");
                }
            }

            try {

                // HTTPS use is looked up per sync app in the sync engine configuration and carried
                // into the request.
                boolean blurHandlerRequestsHttps = SyncEngineFactory.getInstance()
                        .getConfiguration().doesBlurHandlerUseSSL(syncAppId);

                SyncWsProtocol.WSCommitRequest protocolCommitRequest;
                try {
                    // A null `commitPackage` or null app data makes the conversion throw, which is
                    // answered here with `ERROR_UNKNOWN` and the initial `UnknownError` code.
                    protocolCommitRequest = convertCommitRequest(commitPackage);
                } catch (Exception e) {
                    Log.e(TAG, e.toString() + ":" + Log.getStackTraceString(e));
                    commitResponse = ClientCommitResponse.create(1,
                            SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN.getNumber());
                    commitResponse.setWSErrorCode(wsErrorCode);
                    return commitResponse;
                }

                // Optional protobuf fields that are absent are logged as false and 0 rather than
                // read.
                String logMessage = "postClientCommit() "
                        + "with sync app id " + syncAppId + ", "
                        + "last client anchor " + lastClientAnchor + ", "
                        + "format " + format + ", "
                        + "is full recovery "
                        + (protocolCommitRequest.hasIsFullSyncForRecovery()
                        ? protocolCommitRequest.getIsFullSyncForRecovery() : false)
                        + ", "
                        + "data bytes "
                        + (protocolCommitRequest.hasAppData() ? protocolCommitRequest.getAppData()
                        .size() : 0) + ", " +
                        "is secure " + blurHandlerRequestsHttps;

                Log.v(TAG, logMessage);

                CommitWS.Request wsRequest = new CommitWS.Request(syncAppId, lastClientAnchor,
                        protocolCommitRequest, format, blurHandlerRequestsHttps);

                // A fresh lock and flag for each call keep concurrent commits on different binder
                // threads from waking each other.
                Object lockObject = new Object();
                Condition isDone = new Condition();

                SyncCommitWSCallback wsCallback = new SyncCommitWSCallback(lockObject, isDone);

                synchronized (lockObject) {

                    // The request is started while holding the lock. A callback on another thread
                    // blocks at its `synchronized` until `wait()` releases the lock; a callback on
                    // this thread re-enters the lock and just sets the flag.
                    BlurServiceMother.getWSBase().initiateRequest(wsRequest, wsCallback);

                    // the request may already have completed on this thread
                    if (isDone.getCondition() == false) {
                        // This is one timed wait, not a loop, so any return with the flag still
                        // false, timeout or not, leads to the abort below.
                        lockObject.wait(WS_TIMEOUT_MSECS);

                        if (isDone.getCondition() == false) {
                            Log.e(TAG, "Sync ws commit request timeout expired "
                                    + "or we were mistakenly informed that it's done.  Aborting.");
                            // This timeout response carries `ERROR_UNKNOWN` but no web-service
                            // error code, unlike the other abort paths.
                            commitResponse = ClientCommitResponse
                                    .create(
                                            1, SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN
                                                    .getNumber());
                            return commitResponse;
                        }
                    }
                }

                // Read after leaving the lock; the flag check above guarantees the callback has
                // already stored it.
                WSResponse wsResponse = wsCallback.getResponse();

                if (wsResponse == null) {
                    Log.e(TAG, "Sync ws commit request received null response from mother.  Aborting.");
                    commitResponse = ClientCommitResponse.create(1,
                            SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN.getNumber());
                    commitResponse.setWSErrorCode(ErrorCodes.UnknownError);
                    return commitResponse;
                }

                // Any code other than `None` is handed back to the caller on the response without
                // parsing the body.
                wsErrorCode = wsResponse.getError();

                if (wsErrorCode != ErrorCodes.None) {
                    Log.e(TAG, "Sync ws commit received error code " + wsErrorCode + " from mother.  Aborting.");
                    commitResponse = ClientCommitResponse.create(1,
                            SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN.getNumber());
                    commitResponse.setWSErrorCode(wsErrorCode);
                    return commitResponse;
                }

                // Guards the cast below against a response object of any other type.
                if (!(wsResponse instanceof CommitWS.Response)) {
                    Log.e(TAG, "Response from mother isn't a CommitWS.Response object.");
                    commitResponse = ClientCommitResponse.create(1,
                            SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN.getNumber());
                    commitResponse.setWSErrorCode(wsErrorCode);
                    return commitResponse;
                }

                byte[] commitResponseBytes = ((CommitWS.Response) wsResponse).getData();

                // `wsErrorCode` is `None` at this point, and that is what the parsed response will
                // carry.
                commitResponse = convertCommitResponseBody(commitResponseBytes, wsErrorCode);

            } catch (InterruptedException ie) {
                // Catching `InterruptedException` clears the thread's interrupt status, so it is
                // set again for code further up the stack.
                Thread.currentThread().interrupt();
                Log.v(TAG, "Interrupted.");
                commitResponse = ClientCommitResponse.create(1,
                        SyncWsProtocol.SyncWSStatusCode.ERROR_UNKNOWN.getNumber());
            } catch (Exception e) {
                Log.e(TAG, "Error in posting client changes for sync app id " + syncAppId + ". "
                        + e.toString());
                Log.v(TAG, Log.getStackTraceString(e));
                // Unlike the other failure paths, the status here is
                // `ErrorCodes.UnknownError.toValue()` rather than a `SyncWSStatusCode` number.
                commitResponse = ClientCommitResponse.create(1, ErrorCodes.UnknownError.toValue());
            }

            return commitResponse;
        }

        private SyncWsProtocol.WSCommitRequest convertCommitRequest(ClientCommitRequest clientCommitRequest) {

            SyncWsProtocol.WSCommitRequest.Builder protocolCommitRequestBuilder = SyncWsProtocol.WSCommitRequest
                    .newBuilder();

            // `ByteString.copyFrom` copies the app data bytes, so later changes to the client's
            // array do not alter the request.
            protocolCommitRequestBuilder.setAppData(ByteString.copyFrom(clientCommitRequest
                    .getAppData()));

            protocolCommitRequestBuilder.setIsFullSyncForRecovery(clientCommitRequest
                    .getRequestFullSyncForRecovery());

            // The message type is set only when present, because protobuf builder setters throw on
            // null.
            if (clientCommitRequest.getMessageType() != null) {
                protocolCommitRequestBuilder.setMessageType(clientCommitRequest.getMessageType());
            }
            protocolCommitRequestBuilder.setMessageVersion(clientCommitRequest.getMessageVersion());

            return protocolCommitRequestBuilder.build();
        }

        private ClientCommitResponse convertCommitResponseBody(byte[] data, ErrorCodes aWSErrorCode)
                throws IllegalArgumentException {

            SyncWsProtocol.WSCommitResponse protocolCommitResponse = null;
            try {
                // A body that is not a valid encoding of `WSCommitResponse` throws here and takes
                // the `ERROR_PARSE` path below.
                protocolCommitResponse = SyncWsProtocol.WSCommitResponse.parseFrom(data);
                Log.v(TAG, "commit response: " + protocolCommitResponse.toString());
            } catch (InvalidProtocolBufferException ie) {
                Log.e(TAG, String.format("The sync commit ws call cannot parse "
                        + "the entity body as a GPB.  Garbled or empty? %s : %s",
                        ie.toString(), Log.getStackTraceString(ie)));

                // A parse failure is reported as `ERROR_PARSE`, with the full stack trace placed
                // in the extended status for the caller to log.
                ClientCommitResponse clientCommitResponse = ClientCommitResponse.create(1,
                        SyncWsProtocol.SyncWSStatusCode.ERROR_PARSE.getNumber());
                clientCommitResponse.setWSErrorCode(aWSErrorCode);

                String stackTrace = Log.getStackTraceString(ie);
                clientCommitResponse.setExtendedStatus(stackTrace);

                return clientCommitResponse;
            }

            // On success, message version and status are taken from the server's reply rather than
            // the fixed 1 used on error paths.
            ClientCommitResponse clientCommitResponse = ClientCommitResponse.create(
                    protocolCommitResponse.getMessageVersion(),
                    protocolCommitResponse.getStatus().getNumber());

            if (protocolCommitResponse.hasExtendedStatus()) {
                clientCommitResponse.setExtendedStatus(protocolCommitResponse.getExtendedStatus());
            }

            if (protocolCommitResponse.hasLastClientAnchor()) {
                // If the anchor cannot be converted, only a warning is logged and the anchor is
                // left unset; the rest of the response is still built.
                try {
                    long lastClientAnchor = Long.valueOf(protocolCommitResponse
                            .getLastClientAnchor());
                    clientCommitResponse.setLastClientAnchor(lastClientAnchor);
                } catch (Exception e) {
                    Log.w(TAG, "Unable to convert last client anchor received from server to numeric value: "
                            + protocolCommitResponse.getLastClientAnchor());
                }
            }

            if (protocolCommitResponse.hasMessageType()) {
                clientCommitResponse.setMessageType(protocolCommitResponse.getMessageType());
            }

            if (protocolCommitResponse.hasNewServerAnchor()) {
                // Same handling as the client anchor: a conversion failure leaves the new server
                // anchor unset without failing the commit.
                try {
                    long newServerAnchor = Long.valueOf(protocolCommitResponse.getNewServerAnchor());
                    clientCommitResponse.setNewServerAnchor(newServerAnchor);
                } catch (Exception e) {
                    Log.w(TAG, "Unable to convert new server anchor received from server to numeric value: "
                            + protocolCommitResponse.getNewServerAnchor());
                }
            }
            // Set last on every successfully parsed response, so callers always see the transport
            // result alongside the server status.
            clientCommitResponse.setWSErrorCode(aWSErrorCode);

            return clientCommitResponse;
        }
    }

}
