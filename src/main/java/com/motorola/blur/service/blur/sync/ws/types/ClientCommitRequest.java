/*
 * Holds the app data, the full-sync recovery flag and the message type and version of one commit,
 * all fixed at construction. Callers hand it to postClientCommit.
 */
package com.motorola.blur.service.blur.sync.ws.types;

/**
 * The client's changes for one sync commit web-service call.
 */
public class ClientCommitRequest {

    private final byte[] mAppData;
    private final boolean mRequestFullSyncForRecovery;
    private final String mMessageType;
    private final int mMessageVersion;

    /**
     * @param messageType May be null.
     */
    public ClientCommitRequest(byte[] appData, boolean requestFullSyncForRecovery, String messageType,
            int messageVersion) {
        // The array is stored as given rather than copied, so later changes by the caller show in
        // the request.
        mAppData = appData;
        mRequestFullSyncForRecovery = requestFullSyncForRecovery;
        mMessageType = messageType;
        mMessageVersion = messageVersion;
    }

    public byte[] getAppData() {
        return mAppData;
    }

    public boolean getRequestFullSyncForRecovery() {
        return mRequestFullSyncForRecovery;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public int getMessageVersion() {
        return mMessageVersion;
    }
}
