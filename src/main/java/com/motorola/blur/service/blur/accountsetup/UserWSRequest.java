package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.WSRequest;

import java.util.UUID;

/**
 * Base of the account-setup requests. The body (mData) is a MotoAccount.AccountSetupRequest with a
 * fresh MessageInfo, posted to /ws/<id>?k=android&f=pb&of=0 and signed with the device's session,
 * which tells the server the device (and so the user signed in on it). getIntent() is the request
 * broadcast that WSBase runs; the reply comes back on the Response's ACTION.
 */
abstract class UserWSRequest extends WSRequest implements Parcelable {
    /** The version of protocol supported, sent in MessageInfo and expected back. */
    static final int VERSION = 2;

    private String mRespKey;

    UserWSRequest(MotoAccount.AccountSetupRequest.Builder body, String respKey) {
        body.setMessageInfo(MotoAccount.MessageInfo.newBuilder()
                .setTimeStamp(System.currentTimeMillis())
                .setMessageId(UUID.randomUUID().toString())
                .setVersion(VERSION));
        mData = body.build().toByteArray();
        mUseAuth = true;
        // a screen waits on the answer: the server's word (not found, unverified, ...) goes back at once
        mMaxRetries = 0;
        mRespKey = respKey;
    }

    UserWSRequest(Parcel in) {
        _readFromParcel(in);
        mRespKey = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        _writeToParcel(out, flags);
        out.writeString(mRespKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    protected String getRootUrl() {
        return null;
    }

    @Override
    public String getUrl(String rootUrl, String accountId, String deviceId, String loadBalancerValue) {
        return rootUrl + "/ws/" + id() + "?k=android&f=pb&of=0";
    }

    /** The broadcast that hands this request to WSBase; the Response comes back under its class name. */
    public Intent getIntent() {
        return BSUtils.buildWSRequestIntent(this, mRespKey);
    }
}
