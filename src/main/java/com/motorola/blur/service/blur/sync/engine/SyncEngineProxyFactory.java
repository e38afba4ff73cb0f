/*
 * Eager singleton whose getProxy builds a new SyncEngineProxy on the given context for every call,
 * so no proxy instance is shared between callers.
 */
package com.motorola.blur.service.blur.sync.engine;

import android.content.Context;

import com.motorola.blur.service.blur.sync.engine.impl.SyncEngineProxy;

/**
 * Hands out ISyncEngineProxy instances that reach the sync engine by binding to it.
 */
public class SyncEngineProxyFactory {

    private static final SyncEngineProxyFactory sInstance = new SyncEngineProxyFactory();

    private SyncEngineProxyFactory() {
    }

    public static SyncEngineProxyFactory getInstance() {
        return sInstance;
    }

    public ISyncEngineProxy getProxy(Context context) {
        return new SyncEngineProxy(context);
    }
}
