/*
 * Shared request side of the account-update calls. A subclass builds an UpdateAccountRequest, and
 * this class stamps the version and stores the serialized bytes in mData. The request always asks
 * for authentication and SSL. Subclasses read fields back through getBody and change them through
 * setBody, which rebuilds the bytes.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.accounts.protocol.AccountsProtocol.UpdateAccountRequest;
import com.motorola.blur.service.blur.WSRequest;

/**
 * Base of the updates to the signed-in account (password, name, email, verified email): the body
 * (mData) is an AccountsProtocol.UpdateAccountRequest, posted to /ws/<id>?k=android&f=pb&of=0 over
 * SSL and signed with the account's session.
 */
abstract class AccountWSRequest extends WSRequest implements Parcelable {
    //protobuffer version
    static final int PROT_BUF_VERSION = 1;

    AccountWSRequest(UpdateAccountRequest.Builder body) {
        // Every body carries version 1; AccountWSResponse rejects a reply whose version differs.
        mData = body.setVersion(PROT_BUF_VERSION).build().toByteArray();
        mUseAuth = true;
    }

    AccountWSRequest(Parcel in) {
        _readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        _writeToParcel(out, flags);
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
        // Example: an id() of accounts/1/newname gives rootUrl +
        // /ws/accounts/1/newname?k=android&f=pb&of=0; the account, device and balancer arguments
        // are ignored.
        return rootUrl + "/ws/" + id() + "?k=android&f=pb&of=0";
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    /** The body as sent, parsed again; null if mData does not parse. */
    UpdateAccountRequest getBody() {
        try {
            return UpdateAccountRequest.parseFrom(mData);
        } catch (InvalidProtocolBufferException e) {
            Log.e("AccountWSRequest", "", e);
            return null;
        }
    }

    /**
     * Does not stamp the version, so pass a builder seeded from getBody() to keep it.
     */
    void setBody(UpdateAccountRequest.Builder body) {
        mData = body.build().toByteArray();
    }
}
