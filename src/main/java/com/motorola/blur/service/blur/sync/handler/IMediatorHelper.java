/*
 * Everything TwoWaySyncProtocolMediator asks about an app: the identity and data format used in
 * web-service calls, the adapter it acquires and releases around one sync, the sync direction,
 * conflict handling and paging sizes.
 */
package com.motorola.blur.service.blur.sync.handler;

import android.content.Context;

import com.motorola.blur.service.blur.sync.adapter.ConflictStrategy;
import com.motorola.blur.service.blur.sync.adapter.ISyncAdapter;

/**
 * What a sync handler tells the protocol mediator about its sync app.
 */
public interface IMediatorHelper {

    public enum SyncType {
        /** Server changes are applied on the device; nothing is sent back. */
        ONE_WAY_SERVER_TO_CLIENT,
        TWO_WAY
    }

    public Context getContext();

    public int syncAppID();

    public String description();

    /** The name the sync adapter knows the synced service by. */
    public String serviceName();

    public String dataFormat();

    /** The anchor a reset client starts again from. */
    public long initialAnchor();

    /**
     * Each run of the mediator calls this once, and calls releaseSyncAdapter once at the end only
     * if this returned non-null.
     */
    public ISyncAdapter acquireSyncAdapter();

    public void releaseSyncAdapter();

    public SyncType getSyncType();

    /** May be null; conflicts then stay unresolved. */
    public IConflictResolver conflictResolver();

    public ConflictStrategy.Types conflictStrategyType();

    /**
     * The mediator acts only on the commit paging settings; the update paging values only appear
     * in its log line.
     */
    public boolean areUpdatesPaged();

    public int defaultUpdatePageSize();

    public boolean areCommitsPaged();

    public int defaultCommitPageSize();
}
