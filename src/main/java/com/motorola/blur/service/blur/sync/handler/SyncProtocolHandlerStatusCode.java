/*
 * Immutable code plus message, made through create. TwoWaySyncProtocolMediator builds every result
 * this way and logs it at error level unless the code counts as successful.
 */
package com.motorola.blur.service.blur.sync.handler;

/**
 * Outcome of one sync, as a protocol handler reports it to the sync engine.
 */
public class SyncProtocolHandlerStatusCode {

    public enum StatusCode {
        S_OK,
        /** The sync ran, but left something undone, such as unresolved conflicts. */
        S_WARNING,
        /**
         * Returned by the mediator when its thread is found interrupted at the head of a loop.
         */
        S_CANCELED,
        S_SYNC_TASK_TIMEOUT,
        /** The handler could not run the sync, e.g. one is already running. */
        E_INTERNAL_CLIENT,
        /** A web-service call failed. */
        E_WS_CALL,
        /** The server answered with an error status. */
        E_SERVER,
        /** The sync adapter failed to apply or supply data. */
        E_SYNC_ADAPTER,
        E_UNKNOWN;

        /**
         * Only S_OK and S_WARNING count as successes, so S_CANCELED and S_SYNC_TASK_TIMEOUT are
         * failures here, and the mediator logs cancels as errors.
         */
        public boolean isSuccessful() {
            return this == S_OK || this == S_WARNING;
        }
    }

    private final StatusCode mStatusCode;
    private final String mExtendedStatus;

    private SyncProtocolHandlerStatusCode(StatusCode statusCode, String extendedStatus) {
        mStatusCode = statusCode;
        mExtendedStatus = extendedStatus;
    }

    public static SyncProtocolHandlerStatusCode create(StatusCode statusCode, String extendedStatus) {
        return new SyncProtocolHandlerStatusCode(statusCode, extendedStatus);
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public String getExtendedStatus() {
        return mExtendedStatus;
    }
}
