/*
 * Built by create with the message version and status, which never change afterwards. The rest is
 * filled in through setters as the reply is read. The error code, extended status, message type
 * and anchors stay null until they are set.
 */
package com.motorola.blur.service.blur.sync.ws.types;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;

/**
 * Result of a sync commit web-service call: the WS error code of the call (null when the call never
 * ended), the server's sync status (a SyncWSStatusCode number) and the anchors it gave.
 */
public class ClientCommitResponse {

    private final int mMessageVersion;
    private final int mStatus;
    /**
     * A null WS error code means the call never ended, so check it before trusting the status.
     */
    private ErrorCodes mWSErrorCode;
    private String mExtendedStatus;
    private String mMessageType;
    /**
     * Anchors are boxed so that an anchor never set stays null rather than reading as 0. The last
     * client anchor and the message type are read only by toString.
     */
    private Long mLastClientAnchor;
    private Long mNewServerAnchor;

    private ClientCommitResponse(int messageVersion, int status) {
        mMessageVersion = messageVersion;
        mStatus = status;
    }

    public static ClientCommitResponse create(int messageVersion, int status) {
        // The factory is the only way to build one, so the version and status are always set
        // before any setter runs.
        return new ClientCommitResponse(messageVersion, status);
    }

    public int getStatus() {
        return mStatus;
    }

    public ErrorCodes getWSErrorCode() {
        return mWSErrorCode;
    }

    public void setWSErrorCode(ErrorCodes wsErrorCode) {
        mWSErrorCode = wsErrorCode;
    }

    public String getExtendedStatus() {
        return mExtendedStatus;
    }

    public void setExtendedStatus(String extendedStatus) {
        mExtendedStatus = extendedStatus;
    }

    public void setMessageType(String messageType) {
        mMessageType = messageType;
    }

    public void setLastClientAnchor(long lastClientAnchor) {
        mLastClientAnchor = lastClientAnchor;
    }

    /** Null when the server gave none. */
    public Long getNewServerAnchor() {
        return mNewServerAnchor;
    }

    public void setNewServerAnchor(long newServerAnchor) {
        mNewServerAnchor = newServerAnchor;
    }

    @Override
    public String toString() {
        // Intended for logging: every field is printed, and unset ones appear as null.
        return "commit response v" + mMessageVersion + " type " + mMessageType + ", ws error " + mWSErrorCode
                + ", status " + mStatus + " (" + mExtendedStatus + "), last client anchor " + mLastClientAnchor
                + ", new server anchor " + mNewServerAnchor;
    }
}
