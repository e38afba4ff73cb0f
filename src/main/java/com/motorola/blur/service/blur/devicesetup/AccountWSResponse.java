/*
 * Turns a raw account-update reply into an error code. After the base class has the status and
 * bytes, expand parses them as an UpdateAccountResponse. It overwrites mError when the version is
 * wrong, when the server names an error, or when the bytes do not parse. A reply with the right
 * version and no error keeps the error the base class set, so callers only need to check getError.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.accounts.protocol.AccountsProtocol.UpdateAccountResponse;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ProtocolErrorException;
import com.motorola.blur.service.blur.WSResponse;

/** Reply to an AccountWSRequest: an AccountsProtocol.UpdateAccountResponse, whose error is mapped. */
abstract class AccountWSResponse extends WSResponse implements Parcelable {
    private static final String LOG_TAG = "AccountWSResponse";

    AccountWSResponse(int status, byte[] data) {
        super(status, data);
        // Runs after super so that mData and the status-derived error are already in place; the
        // Parcel constructor does the same after restoring them.
        expand();
    }

    AccountWSResponse(Parcel in) {
        _readFromParcel(in);
        expand();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        _writeToParcel(out, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    protected void expand() {
        // Skipped when the status already gave an error or there is no body, so a status error is
        // never replaced by a parse result.
        if (getError() == ErrorCodes.None && mData != null) {
            try {
                UpdateAccountResponse resp = UpdateAccountResponse.parseFrom(mData);
                if (resp.getVersion() != AccountWSRequest.PROT_BUF_VERSION) {
                    Log.e(LOG_TAG, "got back wrong version in response, expecting: "
                            + AccountWSRequest.PROT_BUF_VERSION + " got: " + resp.getVersion());
                    mException = new ProtocolErrorException();
                    mError = _getError();
                } else if (resp.hasError()) {
                    UpdateAccountResponse.Error error = resp.getError();
                    mErrorMsg = error.toString();
                    switch (error) {
                    case WRONG_PASSWORD:
                        mError = ErrorCodes.InvalidCredsError;
                        break;
                    case ACCOUNT_EXISTS:
                        mError = ErrorCodes.AlreadyExists;
                        break;
                    case INTERNAL_ERROR:
                        mError = ErrorCodes.InternalServerError;
                        break;
                    default:
                        // Every other server error maps to InvalidParamsError.
                        mError = ErrorCodes.InvalidParamsError;
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // The parse exception is kept and mError is taken from _getError(), as in the
                // version case.
                mException = e;
                mError = _getError();
            }
        }
    }
}
