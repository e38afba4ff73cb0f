/*
 * Adds a batching switch on top of the binder handler stub. The two setters flip it and
 * areBatchedUpdatesAllowed reads it.
 */
package com.motorola.blur.service.blur.sync.handler;

/**
 * Protocol handler of a Blur sync app, which can also keep its server updates out of the batched
 * update calls.
 */
public abstract class AbstractBlurSyncProtocolHandler extends ISyncProtocolHandler.Stub {

    public abstract void prohibitBatchedUpdates();

    public abstract void allowBatchedUpdates();

    public abstract boolean areBatchedUpdatesAllowed();
}
