/*
 * Carries one call's result and derives an ErrorCodes value from it on demand. getError caches the
 * first result of _getError, which looks at the exception before the HTTP status, while
 * setException recomputes the error at once. For a 403 reply, deriving the error also decodes the
 * body into mErrorMsg. The parcel methods move every field and write a not-yet-derived error as
 * -1.
 */
package com.motorola.blur.service.blur;

import android.os.Parcel;

import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.webservice.protocol.WebserviceProtocol;

/**
 * The reply to a WSRequest: the HTTP status and body, or the exception that stopped the call.
 * The error is derived from them (_getError) unless set; subclasses parse the body in expand()
 * and refine it. A 403 body is a WebserviceProtocol.Error whose type name becomes the error text.
 */
public abstract class WSResponse {
    protected byte[] mData;
    /**
     * Cached result of getError; null means not derived yet.
     */
    protected ErrorCodes mError;
    /**
     * Error text, filled from a 403 body during _getError when nothing has set it already.
     */
    protected String mErrorMsg;
    protected Exception mException;
    protected int mHttpStatus;

    public WSResponse() {
    }

    /** Does not run expand(): subclasses call it once their own fields are set. */
    public WSResponse(int status, byte[] data) {
        mHttpStatus = status;
        mData = data;
    }

    /** The broadcast the response is sent back on. */
    public abstract String getAction();

    protected void expand() {
    }

    public ErrorCodes getError() {
        // Derived once and cached; later changes to the status or data go unseen unless setError
        // or setException replaces the cached value.
        if (null == mError) {
            mError = _getError();
        }
        return mError;
    }

    /** The error as the transport left it: the exception, else the HTTP status. */
    protected ErrorCodes _getError() {
        if (null != mException) {
            // The Blur-specific exceptions are matched first, each to its own code; any other
            // exception is translated by ErrorTranslator.
            if (mException instanceof BlurBadSignatureException) {
                return ErrorCodes.SignatureMismatch;
            } else if (mException instanceof BlurIllegalLengthException) {
                return ErrorCodes.IllegalLengthError;
            } else if (mException instanceof BlurOAuthException) {
                return ErrorCodes.UnauthorizedError;
            } else if (mException instanceof ProtocolErrorException) {
                return ErrorCodes.ProtocolError;
            }
            return ErrorTranslator.toErrorCode(mException);
        }
        // The body is decoded only when no message was set yet, so an earlier message wins; a body
        // that does not parse leaves mErrorMsg null.
        if (403 == mHttpStatus && null != mData && null == mErrorMsg) {
            try {
                mErrorMsg = WebserviceProtocol.Error.parseFrom(mData).getType().name();
            } catch (Exception e) {
                mErrorMsg = null;
            }
        }
        // The code comes from the status alone, even for a 403 whose error type was just read.
        return ErrorTranslator.toErrorCode(mHttpStatus);
    }

    public void setError(ErrorCodes error) {
        mError = error;
    }

    /** A failed call: the error follows the exception. */
    public void setException(Exception e) {
        mException = e;
        // Recomputed immediately, which replaces any error that was cached or set before.
        setError(_getError());
    }

    public Exception getException() {
        return mException;
    }

    /** The app's own error number, sent as the body of a 400 reply; -1 when there is none. */
    public int getAppError() {
        try {
            // A body of " 42\n" gives 42; null data or text that is not a number throws inside the
            // try and yields -1.
            return Integer.parseInt(new String(mData, "UTF-8").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** The HTTP status of the reply, 0 when none came. */
    public int getHttpStatus() {
        return mHttpStatus;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    /** The error as an int, 0 for success (see ErrorCodes.fromValue). */
    public int getStatusCode() {
        return getError().toValue();
    }

    protected void _readFromParcel(Parcel in) {
        mHttpStatus = in.readInt();
        mData = in.createByteArray();
        int error = in.readInt();
        // -1 marks an error not yet derived, so the receiving side derives it again from the
        // fields it has read.
        mError = (error < 0) ? null : ErrorCodes.fromValue(error);
        mErrorMsg = in.readString();
        mException = (Exception) in.readSerializable();
    }

    protected void _writeToParcel(Parcel out, int flags) {
        out.writeInt(mHttpStatus);
        out.writeByteArray(mData);
        out.writeInt((null == mError) ? -1 : mError.toValue());
        out.writeString(mErrorMsg);
        out.writeSerializable(mException);
    }
}
