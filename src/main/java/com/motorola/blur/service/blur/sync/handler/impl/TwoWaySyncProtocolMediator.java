/*
 * runProtocol binds the web-service client, acquires the adapter, then runs the update loop and,
 * for two-way syncs, the commit loop. Each step returns null to go on or a status to stop, and the
 * first non-null status becomes the result. mWarning and mHasRecovered are shared by all steps of
 * a run and are never reset. The adapter is released and the client unbound in finally, whatever
 * the outcome.
 */
package com.motorola.blur.service.blur.sync.handler.impl;

import android.content.Intent;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.sync.adapter.ConflictStrategy;
import com.motorola.blur.service.blur.sync.adapter.IClientDiffs;
import com.motorola.blur.service.blur.sync.adapter.IServerDiffs;
import com.motorola.blur.service.blur.sync.adapter.ISyncAdapter;
import com.motorola.blur.service.blur.sync.adapter.ISyncUpdateResult;
import com.motorola.blur.service.blur.sync.adapter.SyncAdapterStatus;
import com.motorola.blur.service.blur.sync.handler.IConflictResolver;
import com.motorola.blur.service.blur.sync.handler.IMediatorHelper;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode;
import com.motorola.blur.service.blur.sync.handler.SyncProtocolHandlerStatusCode.StatusCode;
import com.motorola.blur.service.blur.sync.ws.IBlurSyncWSClient2;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitRequest;
import com.motorola.blur.service.blur.sync.ws.types.ClientCommitResponse;
import com.motorola.blur.service.blur.sync.ws.types.ClientUpdateResponse;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol.SyncWSStatusCode;
import com.motorola.blur.util.service.ServiceBinder;

/**
 * One sync of a Blur sync app. Server updates are fetched through the sync web-service client and
 * applied through the app's sync adapter until the server has no more; conflicts they leave go to
 * the helper's conflict resolver. Then, unless the sync is one way, the client's changes are sent
 * as a commit. When the server asks for recovery, the client is reset to its initial anchor and
 * (two way) all of its data is committed as a full sync. Runs on the protocol handler's thread; an
 * interrupt cancels it.
 */
public class TwoWaySyncProtocolMediator implements IProtocolMediator<SyncProtocolHandlerStatusCode> {
    private static final String TAG = TwoWaySyncProtocolMediator.class.getSimpleName();

    private static final String WS_CLIENT_ACTION = "com.motorola.blur.service.blur.Actions.BIND_SYNC_WSPROXY_SVC";
    private static final int BIND_TIMEOUT_SECS = 10;
    /**
     * Version number placed in every ClientCommitRequest this class builds.
     */
    private static final int MESSAGE_VERSION = 1;

    private final IMediatorHelper mHelper;
    private final boolean mIsForced;
    /**
     * Chooses getServerUpdateWithoutBatching over getServerUpdate for every fetch in this run.
     */
    private final boolean mIsBatchingProhibited;
    /**
     * Read once at construction; mSyncAppId keys every web-service call and mName every adapter
     * call.
     */
    private final int mSyncAppId;
    private final String mName;

    /**
     * Set by runProtocol before any step runs; the private steps assume both are non-null.
     */
    private IBlurSyncWSClient2 mWsClient;
    private ISyncAdapter mAdapter;
    /** Set when the sync went on past something it left undone; the result is then S_WARNING. */
    private String mWarning;
    /** Recovery is tried once per sync. */
    private boolean mHasRecovered = false;

    public TwoWaySyncProtocolMediator(IMediatorHelper helper, boolean isForced, boolean isBatchingProhibited) {
        mHelper = helper;
        mIsForced = isForced;
        mIsBatchingProhibited = isBatchingProhibited;
        mSyncAppId = helper.syncAppID();
        mName = helper.serviceName();
    }

    @Override
    public SyncProtocolHandlerStatusCode runProtocol() {
        Log.v(TAG, "Sync of " + mHelper.description() + ", sync app id " + mSyncAppId + ", forced " + mIsForced
                + ", type " + mHelper.getSyncType() + ", format " + mHelper.dataFormat() + ", updates paged "
                + mHelper.areUpdatesPaged() + " (" + mHelper.defaultUpdatePageSize() + ")");
        // Bound here and unbound in finally, so the client is held only for the length of this
        // run.
        ServiceBinder binder = new ServiceBinder(mHelper.getContext(), new Intent(WS_CLIENT_ACTION));
        try {
            mWsClient = IBlurSyncWSClient2.Stub.asInterface(binder.bind(BIND_TIMEOUT_SECS));
            // A null result from the bind or from asInterface ends the run before the adapter is
            // acquired.
            if (mWsClient == null) {
                return result(StatusCode.E_INTERNAL_CLIENT, "Unable to bind to the sync web service client.");
            }
            mAdapter = mHelper.acquireSyncAdapter();
            // mAdapter stays null on failure, so finally skips releaseSyncAdapter.
            if (mAdapter == null) {
                return result(StatusCode.E_INTERNAL_CLIENT, "No sync adapter for " + mHelper.description());
            }
            // Updates always come first, so conflicts are settled into the client's data before
            // the commit carries them to the server.
            SyncProtocolHandlerStatusCode status = receiveServerUpdates();
            // A one-way sync skips the commit loop; a non-null status from the update loop ends
            // the run without committing.
            if (status == null && isTwoWay()) {
                status = sendClientChanges();
            }
            if (status == null) {
                // Both steps returned null; a warning left by the update phase turns S_OK into
                // S_WARNING.
                status = (mWarning == null) ? result(StatusCode.S_OK, "Sync of " + mHelper.description() + " done.")
                                            : result(StatusCode.S_WARNING, mWarning);
            }
            return status;
        } catch (RemoteException e) {
            return result(StatusCode.E_UNKNOWN, "Remote error during sync: " + e.toString());
        } finally {
            // releaseSyncAdapter is paired only with a successful acquire.
            if (mAdapter != null) {
                mHelper.releaseSyncAdapter();
            }
            binder.unbind();
        }
    }

    private boolean isTwoWay() {
        // Any type other than one-way, which today means only TWO_WAY, sends client changes.
        return mHelper.getSyncType() != IMediatorHelper.SyncType.ONE_WAY_SERVER_TO_CLIENT;
    }

    private static boolean isCanceled() {
        // Reads the interrupt flag without clearing it; it is polled only at loop heads, so a
        // remote call in flight completes first.
        return Thread.currentThread().isInterrupted();
    }

    private static boolean isRecoveryStatus(int status) {
        // Both codes lead to the same reset-and-resend path in recover.
        return status == SyncWSStatusCode.ERROR_SERVER_REQUESTS_RECOVERY.getNumber()
                || status == SyncWSStatusCode.ERROR_CLIENT_ANCHOR_NOT_SUPPORTED.getNumber();
    }

    private SyncProtocolHandlerStatusCode result(StatusCode code, String message) {
        // Every exit goes through here, so S_CANCELED and all errors are logged at error level and
        // only S_OK and S_WARNING at verbose.
        if (code.isSuccessful()) {
            Log.v(TAG, code + ": " + message);
        } else {
            Log.e(TAG, code + ": " + message);
        }
        return SyncProtocolHandlerStatusCode.create(code, message);
    }

    /**
     * Fetches and applies server updates while the server says there are more.
     *
     * @return Null when done, else the status to end the sync with.
     */
    private SyncProtocolHandlerStatusCode receiveServerUpdates() throws RemoteException {
        // The first pass always runs, so at least one fetch is made even when the server has
        // nothing new.
        boolean isMore = true;
        while (isMore) {
            if (isCanceled()) {
                return result(StatusCode.S_CANCELED, "Sync canceled while receiving server updates.");
            }
            // The adapter's stored anchor is re-read on each pass and is where the server sends
            // updates from; after an applied update it has moved on.
            long anchor = mAdapter.getLastClientAnchor(mName);
            ClientUpdateResponse update = mIsBatchingProhibited
                    ? mWsClient.getServerUpdateWithoutBatching(mSyncAppId, anchor)
                    : mWsClient.getServerUpdate(mSyncAppId, anchor);
            Log.v(TAG, "From anchor " + anchor + ": " + update);
            // Client or transport failures are checked before the server's own status is read.
            if (update.getWSErrorCode() != ErrorCodes.None) {
                return result(StatusCode.E_WS_CALL, "Update ws call failed with " + update.getWSErrorCode() + ": "
                        + update.getExtendedStatus());
            }
            int status = update.getStatus();
            // Recovery is tried once; a second recovery request in the same run falls through to
            // the OK check below and ends as E_SERVER.
            if (isRecoveryStatus(status) && !mHasRecovered) {
                SyncProtocolHandlerStatusCode recovery = recover();
                if (recovery != null) {
                    return recovery;
                }
                // isMore is still true, so the loop starts over from the reset anchor, checking
                // for cancellation first.
                continue;
            }
            if (status != SyncWSStatusCode.OK.getNumber()) {
                return result(StatusCode.E_SERVER, "Server update status " + status + ": " + update.getExtendedStatus());
            }
            if (update.getAppData() != null) {
                // Data without an anchor cannot be recorded, so the update is reported through
                // reportInvalidUpdateData and the run stops without applying it.
                if (update.getCurrentServerAnchor() == null) {
                    mWsClient.reportInvalidUpdateData(mSyncAppId);
                    return result(StatusCode.E_SERVER, "Server update without a current server anchor.");
                }
                SyncProtocolHandlerStatusCode applied = applyUpdate(update.getAppData(),
                                                                    update.getCurrentServerAnchor());
                if (applied != null) {
                    return applied;
                }
            }
            // Example: from anchor 100, the adapter applies data for server anchor 120 and now
            // reports 120, so the server is told of 120 and the next pass asks from 120.
            long newAnchor = mAdapter.getLastClientAnchor(mName);
            if (newAnchor != anchor) {
                // Only an actual change is acknowledged; an unchanged anchor causes no call.
                mWsClient.ackClientAnchorChange(mSyncAppId, newAnchor);
            }
            isMore = update.getIsMore();
            // The run still succeeds, as S_WARNING through mWarning, but stops fetching. For
            // example, an OK update with isMore true and no data leaves the anchor unchanged.
            if (isMore && newAnchor == anchor) {
                // Asking again from the same anchor would bring the same update.
                mWarning = "Client anchor stayed at " + anchor + "; remaining server updates left for a later sync.";
                isMore = false;
            }
        }
        // Null tells runProtocol to go on to the commit phase.
        return null;
    }

    /**
     * Null means the update was applied, possibly leaving a warning for unresolved conflicts.
     */
    private SyncProtocolHandlerStatusCode applyUpdate(final byte[] data, final long serverAnchor)
            throws RemoteException {
        // The adapter gets the bytes and the target anchor through a local IServerDiffs stub. The
        // strategy is built from the helper's type, which can only be SERVER_ALWAYS_WINS, the
        // enum's sole constant.
        ISyncUpdateResult applied = mAdapter.updateClient(mName, new IServerDiffs.Stub() {
            public byte[] getByteArray() {
                return data;
            }

            public long getCurrentServerAnchor() {
                return serverAnchor;
            }
        }, ConflictStrategy.create(mHelper.conflictStrategyType()));
        SyncAdapterStatus status = applied.statusInfo();
        // Any code but S_OK reports the update data as invalid and ends the run; conflicts are not
        // looked at then.
        if (status.getStatusCode() != SyncAdapterStatus.StatusCode.S_OK) {
            mWsClient.reportInvalidUpdateData(mSyncAppId);
            return result(StatusCode.E_SYNC_ADAPTER, "Sync adapter failed to apply the update: "
                    + status.getExtendedStatus());
        }
        // Conflicts never fail the sync: with no resolver, or one returning false, only a warning
        // is left and the update loop goes on.
        if (applied.areConflicts()) {
            IConflictResolver resolver = mHelper.conflictResolver();
            if (resolver == null || !resolver.resolveConflicts(mName, applied.getConflicts())) {
                // A later warning overwrites this one, so only the last warning of the run is
                // reported.
                mWarning = "Unresolved conflicts in the update to server anchor " + serverAnchor + ".";
            }
        }
        return null;
    }

    /**
     * The server asked for recovery: the cached updates and the client's data start over from the
     * initial anchor, and a two-way client sends all of its data.
     */
    private SyncProtocolHandlerStatusCode recover() throws RemoteException {
        // Set first, so that a recovery status from the full-sync commit below ends as E_SERVER
        // instead of recovering again.
        mHasRecovered = true;
        Log.w(TAG, "Server requests recovery for sync app id " + mSyncAppId);
        // Reported before the adapter reset, whatever the reset's outcome.
        mWsClient.reportInvalidUpdateData(mSyncAppId);
        // On false, the run ends without a full sync.
        if (!mAdapter.resetService(mName, mHelper.initialAnchor())) {
            return result(StatusCode.E_SYNC_ADAPTER, "Sync adapter failed to reset for recovery.");
        }
        // A two-way client commits everything with isFullSync true. A one-way client returns null,
        // and the update loop refetches from the initial anchor.
        return isTwoWay() ? commit(mAdapter.getAllClientData(mName), true) : null;
    }

    /**
     * Commits the client's changes, page by page when the helper pages commits.
     */
    private SyncProtocolHandlerStatusCode sendClientChanges() throws RemoteException {
        // Loops while the adapter still reports changes; without paging, at most one commit is
        // made per run.
        while (mAdapter.areClientChanges(mName)) {
            if (isCanceled()) {
                return result(StatusCode.S_CANCELED, "Sync canceled while sending client changes.");
            }
            // Read on every pass, so the helper's paging settings are consulted for each page.
            boolean isPaged = mHelper.areCommitsPaged();
            IClientDiffs diffs = isPaged ? mAdapter.getClientChangelistPaged(mName, mHelper.defaultCommitPageSize())
                                         : mAdapter.getClientChangelist(mName);
            // Taken before the commit, so that comparing it with the adapter's anchor afterwards
            // shows whether the page was accepted.
            long anchor = diffs.getLastClientAnchor();
            SyncProtocolHandlerStatusCode status = commit(diffs, false);
            // A page that moved no anchor was not taken; the rest waits for a later sync.
            if (status != null || !isPaged || mAdapter.getLastClientAnchor(mName) == anchor) {
                return status;
            }
        }
        return null;
    }

    /**
     * Null means the diffs were posted and recorded, or there was nothing to post.
     */
    private SyncProtocolHandlerStatusCode commit(IClientDiffs diffs, boolean isFullSync) throws RemoteException {
        // The adapter's status is checked before its bytes, so a failed change list is never
        // posted.
        SyncAdapterStatus adapterStatus = diffs.statusInfo();
        if (adapterStatus.getStatusCode() != SyncAdapterStatus.StatusCode.S_OK) {
            return result(StatusCode.E_SYNC_ADAPTER, "Sync adapter failed to give client changes: "
                    + adapterStatus.getExtendedStatus());
        }
        byte[] data = diffs.getByteArray();
        // Null bytes end the commit successfully, with no web-service call and no anchor change.
        if (data == null) {
            return null;
        }
        // Posted with the diffs' own anchor, the helper's data format, and a request carrying the
        // full-sync flag and MESSAGE_VERSION; the request's third argument is always null here.
        ClientCommitResponse response = mWsClient.postClientCommit(mSyncAppId, diffs.getLastClientAnchor(),
                new ClientCommitRequest(data, isFullSync, null, MESSAGE_VERSION), mHelper.dataFormat());
        Log.v(TAG, "Commit of " + data.length + " bytes, full sync " + isFullSync + ": " + response);
        if (response.getWSErrorCode() != ErrorCodes.None) {
            return result(StatusCode.E_WS_CALL, "Commit ws call failed with " + response.getWSErrorCode() + ": "
                    + response.getExtendedStatus());
        }
        // The outcome of recover becomes this commit's outcome. Since recover sets mHasRecovered
        // first, a second request in the same run ends as E_SERVER.
        if (isRecoveryStatus(response.getStatus()) && !mHasRecovered) {
            return recover();
        }
        if (response.getStatus() != SyncWSStatusCode.OK.getNumber()) {
            return result(StatusCode.E_SERVER, "Server commit status " + response.getStatus() + ": "
                    + response.getExtendedStatus());
        }
        // With no anchor from the server, nothing is recorded or acknowledged and the adapter's
        // anchor stays where it was, which ends a paged commit loop.
        Long newServerAnchor = response.getNewServerAnchor();
        if (newServerAnchor != null) {
            // The adapter records the commit first, and the server is told of the new anchor only
            // when that succeeds, so it never hears of an anchor the client failed to store.
            if (!mAdapter.commit(mName, newServerAnchor)) {
                return result(StatusCode.E_SYNC_ADAPTER, "Sync adapter failed to record the commit at server anchor "
                        + newServerAnchor);
            }
            mWsClient.ackClientAnchorChange(mSyncAppId, newServerAnchor);
        }
        return null;
    }
}
