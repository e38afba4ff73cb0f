/*
 * Generic over the outcome type; TwoWaySyncProtocolMediator returns a
 * SyncProtocolHandlerStatusCode.
 */
package com.motorola.blur.service.blur.sync.handler.impl;

/**
 * One run of a sync protocol, giving its outcome.
 */
public interface IProtocolMediator<T> {

    public T runProtocol();
}
