/*
 * Created by create from an ErrorCodes value, which stays fixed, and then filled in by setters.
 * Fields left unset keep their defaults: the status is ERROR_UNKNOWN's number, both anchors are
 * null, isMore is false and there is no data, so a partly built response still reads consistently.
 */
package com.motorola.blur.service.blur.sync.ws.types;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.sync.protocol.SyncWsProtocol.SyncWSStatusCode;

/**
 * One server update of a sync app, from the server or the update cache: the WS error code of the
 * call, the server's sync status (a SyncWSStatusCode number), the anchors (null when missing) and
 * the app's data.
 */
public class ClientUpdateResponse {

    private final ErrorCodes mWSErrorCode;
    /**
     * Until setStatus runs, the status reads as ERROR_UNKNOWN's number, so a response that was
     * only partly filled in shows an error status rather than 0.
     */
    private int mStatus = SyncWSStatusCode.ERROR_UNKNOWN.getNumber();
    private String mExtendedStatus;
    /**
     * Boxed so that a missing anchor stays null instead of reading as 0.
     */
    private Long mChangesSinceAnchor;
    private Long mCurrentServerAnchor;
    private boolean mIsMore;
    private byte[] mAppData;
    /**
     * The data format and sync app id are read only by toString.
     */
    private String mDataFormat;
    private int mSyncAppId;

    private ClientUpdateResponse(ErrorCodes wsErrorCode) {
        mWSErrorCode = wsErrorCode;
    }

    /**
     * @param wsErrorCodeValue An ErrorCodes value (toValue()).
     */
    public static ClientUpdateResponse create(int wsErrorCodeValue) {
        // The int is turned back into an ErrorCodes constant by fromValue, and the response keeps
        // that constant for its whole life.
        return new ClientUpdateResponse(ErrorCodes.fromValue(wsErrorCodeValue));
    }

    public ErrorCodes getWSErrorCode() {
        return mWSErrorCode;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getExtendedStatus() {
        return mExtendedStatus;
    }

    public void setExtendedStatus(String extendedStatus) {
        mExtendedStatus = extendedStatus;
    }

    public Long getChangesSinceAnchor() {
        return mChangesSinceAnchor;
    }

    public void setChangesSinceAnchor(Long changesSinceAnchor) {
        mChangesSinceAnchor = changesSinceAnchor;
    }

    public Long getCurrentServerAnchor() {
        return mCurrentServerAnchor;
    }

    public void setCurrentServerAnchor(Long currentServerAnchor) {
        mCurrentServerAnchor = currentServerAnchor;
    }

    public boolean getIsMore() {
        return mIsMore;
    }

    public void setIsMore(boolean isMore) {
        mIsMore = isMore;
    }

    /** Null when the update carries no data. */
    public byte[] getAppData() {
        return mAppData;
    }

    public void setAppData(byte[] appData) {
        mAppData = appData;
    }

    public void setDataFormat(String dataFormat) {
        mDataFormat = dataFormat;
    }

    public void setSyncAppId(int syncAppId) {
        mSyncAppId = syncAppId;
    }

    @Override
    public String toString() {
        // Prints the data size rather than the bytes. Null data counts as 0 bytes.
        return "update response for sync app id " + mSyncAppId + ", ws error " + mWSErrorCode + ", status "
                + mStatus + " (" + mExtendedStatus + "), anchors " + mChangesSinceAnchor + " -> "
                + mCurrentServerAnchor + ", is more " + mIsMore + ", format " + mDataFormat + ", data bytes "
                + (mAppData == null ? 0 : mAppData.length);
    }
}
