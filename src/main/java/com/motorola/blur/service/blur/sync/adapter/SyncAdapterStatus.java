/*
 * Immutable pair of a code and free text, made through create. The mediator treats any code other
 * than S_OK as an adapter failure and puts the text into its error message.
 */
package com.motorola.blur.service.blur.sync.adapter;

/**
 * Status a sync adapter gives for the data it supplied or applied.
 */
public class SyncAdapterStatus {

    public enum StatusCode {
        S_OK,
        E_FAILED
    }

    private final StatusCode mStatusCode;
    private final String mExtendedStatus;

    private SyncAdapterStatus(StatusCode statusCode, String extendedStatus) {
        mStatusCode = statusCode;
        mExtendedStatus = extendedStatus;
    }

    public static SyncAdapterStatus create(StatusCode statusCode, String extendedStatus) {
        return new SyncAdapterStatus(statusCode, extendedStatus);
    }

    public StatusCode getStatusCode() {
        return mStatusCode;
    }

    public String getExtendedStatus() {
        return mExtendedStatus;
    }
}
