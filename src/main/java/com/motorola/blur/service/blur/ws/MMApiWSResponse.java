/*
 * Base for MMAPI replies. It adds a flag that subclasses set when they accept the reply, plus the
 * message format and a request key, on top of WSResponse. Only mIsOk and mReqKey are parcelled, so
 * a response read from a Parcel has a null format until setMessageFormat is called.
 */
package com.motorola.blur.service.blur.ws;

import android.os.Parcel;

import com.motorola.blur.service.blur.WSResponse;

/**
 * The reply to an MMApiWSRequest. Subclasses set mIsOk when they accept the reply; the raw body
 * is kept for callers that parse it themselves.
 */
public abstract class MMApiWSResponse extends WSResponse {
    protected boolean mIsOk;
    private MMApiWSRequest.MessageFormat mMessageFormat;
    private String mReqKey;

    public MMApiWSResponse(int status, byte[] data) {
        super(status, data);
    }

    public MMApiWSResponse() {
    }

    public boolean isOk() {
        return mIsOk;
    }

    public byte[] getRawMsgData() {
        // Hands back the body array itself; no copy is made here.
        return mData;
    }

    public void setMessageFormat(MMApiWSRequest.MessageFormat format) {
        mMessageFormat = format;
    }

    public MMApiWSRequest.MessageFormat getMessageFormat() {
        return mMessageFormat;
    }

    public void setReqKey(String key) {
        mReqKey = key;
    }

    public String getReqKey() {
        return mReqKey;
    }

    @Override
    protected void _readFromParcel(Parcel in) {
        super._readFromParcel(in);
        // Mirrors _writeToParcel's order after WSResponse's own fields.
        mIsOk = in.readInt() != 0;
        mReqKey = in.readString();
    }

    @Override
    protected void _writeToParcel(Parcel out, int flags) {
        super._writeToParcel(out, flags);
        out.writeInt(mIsOk ? 1 : 0);
        out.writeString(mReqKey);
    }
}
