/*
 * Eager singleton; each call to its factory method makes a new BlurSyncProtocolHandler, so callers
 * never share a handler instance.
 */
package com.motorola.blur.service.blur.sync.handler;

import com.motorola.blur.service.blur.sync.handler.impl.BlurSyncProtocolHandler;

/**
 * Makes the protocol handlers that sync handler services return from onBind.
 */
public class SyncProtocolHandlerFactory {

    private static final SyncProtocolHandlerFactory sInstance = new SyncProtocolHandlerFactory();

    private SyncProtocolHandlerFactory() {
    }

    public static SyncProtocolHandlerFactory getInstance() {
        return sInstance;
    }

    /**
     * A handler that runs the two-way Blur sync protocol for the app the helper describes, each
     * sync being allowed syncTaskTimeoutInSeconds.
     */
    public AbstractBlurSyncProtocolHandler createTwoWaySyncBlurProtocolHandler(IMediatorHelper helper,
            int syncTaskTimeoutInSeconds) {
        // The helper and the timeout are passed to the constructor unchanged.
        return new BlurSyncProtocolHandler(helper, syncTaskTimeoutInSeconds);
    }
}
