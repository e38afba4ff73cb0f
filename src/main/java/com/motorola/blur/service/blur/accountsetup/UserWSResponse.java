/*
 * Shared base for every account-setup reply. A reply built from raw bytes is parsed at once by
 * expand(), which first checks the protocol version, then records the extra text, the verification
 * status and any server error. The parcel and Intent constructors copy those results instead of
 * parsing again. Subclasses add only ACTION and CREATOR, and body() lets keepAccount reparse the
 * full answer.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.accounts.protocol.MotoAccount.AccountSetupResponse;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ProtocolErrorException;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Base of the account-setup replies: a MotoAccount.AccountSetupResponse whose error is mapped to
 * an ErrorCodes value, which the screens read as the status code (0 = success). The extra text and
 * the verification status are parcelled, because expand() does not run again on an error reply.
 */
abstract class UserWSResponse extends WSResponse implements Parcelable {
    private static final String LOG_TAG = "UserWSResponse";

    /**
     * Null when the reply has no extra or was not parsed; set only by expand() or copied from
     * another reply.
     */
    String mExtra;
    /**
     * Stays null unless the parsed user profile carries a verification status.
     */
    String mVerifiedStatus;

    UserWSResponse(int status, byte[] data) {
        super(status, data);
        expand();
    }

    /**
     * Reads in the same order writeToParcel writes: base fields, then extra, then verification
     * status.
     */
    UserWSResponse(Parcel in) {
        _readFromParcel(in);
        mExtra = in.readString();
        mVerifiedStatus = in.readString();
    }

    /** The reply WSBase broadcast on ACTION, found under the key named by KEY_RESPONSE_DATA. */
    UserWSResponse(Intent intent) {
        // Unwraps the parcelled reply stored under the key that the KEY_RESPONSE_DATA extra names,
        // then copies its fields, so the new object mirrors the reply that was broadcast.
        UserWSResponse r = intent.getParcelableExtra(intent.getStringExtra(BSUtils.KEY_RESPONSE_DATA));
        mData = r.mData;
        mError = r.getError();
        mErrorMsg = r.mErrorMsg;
        mException = r.mException;
        mExtra = r.mExtra;
        mVerifiedStatus = r.mVerifiedStatus;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        _writeToParcel(out, flags);
        out.writeString(mExtra);
        out.writeString(mVerifiedStatus);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The cloud's answer as it came. */
    AccountSetupResponse body() throws InvalidProtocolBufferException {
        return AccountSetupResponse.parseFrom(mData);
    }

    protected void expand() {
        // Only a reply with no error so far and a body is parsed; any earlier error is kept as it
        // is and the fields stay null.
        if (getError() == ErrorCodes.None && mData != null) {
            try {
                AccountSetupResponse resp = AccountSetupResponse.parseFrom(mData);
                // Example: a reply whose MessageInfo version is 1 while VERSION is 2 is rejected
                // before any field is read, so neither extra nor status is recorded.
                if (resp.getMessageInfo().getVersion() != UserWSRequest.VERSION) {
                    Log.e(LOG_TAG, "got back wrong version in response, expecting: " + UserWSRequest.VERSION
                            + " got: " + resp.getMessageInfo().getVersion());
                    mException = new ProtocolErrorException();
                    // mException is set before _getError() is called, and that call's result
                    // becomes the status the screens see.
                    mError = _getError();
                    return;
                }
                mExtra = resp.hasExtra() ? resp.getExtra() : null;
                // Read before the error check, so a reply that carries an error still reports its
                // verification status.
                if (resp.getUserProfile().hasVerificationStatus()) {
                    mVerifiedStatus = resp.getUserProfile().getVerificationStatus().toString();
                }
                // A server error overrides the success code: the enum name goes to mErrorMsg and
                // the mapped value to mError.
                if (resp.hasError()) {
                    mErrorMsg = resp.getError().toString();
                    mError = toErrorCode(resp.getError());
                }
            } catch (InvalidProtocolBufferException ex) {
                // parseFrom throws before any field is set, so a malformed body records only the
                // exception and the derived error.
                mException = ex;
                mError = _getError();
            }
        }
    }

    /**
     * Maps each server error to the ErrorCodes value the screens compare against; for example,
     * PASSWORD_MISMATCH yields PasswordMismatchError.
     */
    private static ErrorCodes toErrorCode(AccountSetupResponse.Error error) {
        switch (error) {
        case ACCOUNT_EXISTS: return ErrorCodes.AlreadyExists;
        case ACCOUNT_NOT_FOUND: return ErrorCodes.AccountNotFound;
        case ACCOUNT_UNVERIFIED: return ErrorCodes.AccountUnverifiedError;
        case ACCOUNT_DISABLED: return ErrorCodes.AccountDisabledError;
        case ACCOUNT_DELETED: return ErrorCodes.AccountDeletedError;
        case ACCOUNT_LOCKED: return ErrorCodes.AccountLockedError;
        case INVALID_CREDENTIALS: return ErrorCodes.InvalidCredsError;
        case PASSWORD_MISMATCH: return ErrorCodes.PasswordMismatchError;
        case INVALID_NAME_FORMAT: return ErrorCodes.InvalidNameFormatError;
        case INVALID_PASSWORD_FORMAT: return ErrorCodes.InvalidPasswordFormatError;
        case INVALID_VERIFICATION_CODE: return ErrorCodes.InvalidVerificationCode;
        case INVALID_ARGUMENTS: return ErrorCodes.InvalidParamsError;
        case INVALID_SESSION: return ErrorCodes.InvalidSessionError;
        case WRONG_DEVICE: return ErrorCodes.WrongDevice;
        case RESTORE_FAILED: return ErrorCodes.AccountRestoreError;
        case SERVICE_TEMPORARILY_DISABLED: return ErrorCodes.ServiceBusyError;
        case TOO_MANY: return ErrorCodes.TooManyError;
        // A request the server could not parse counts as an internal error, and any error not
        // listed falls to InternalServerError.
        case REQUEST_PARSE_ERROR: return ErrorCodes.InternalError;
        default: return ErrorCodes.InternalServerError;
        }
    }
}
