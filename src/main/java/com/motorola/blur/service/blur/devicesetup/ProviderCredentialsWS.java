/*
 * Holds the reply to a provider credentials call. The constructor stores the request id, and
 * expand parses the body as an SNPResponse, keeping it for getSNPResponse and turning a non-zero
 * extended error into SNPError. Parcelling writes only the base fields and the id; the SNPResponse
 * is parsed again from mData on the receiving side. Subclasses reuse this logic and change only
 * the action.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.WSResponse;
import com.motorola.blur.service.snpsettings.protocol.SnpSettingsProtocol.SNPResponse;

/** The reply to a provider credentials update that moves the account's cloud. */
public class ProviderCredentialsWS {

    /**
     * The cloud's SNPResponse for the request reqId; a non-zero extended error makes the reply an
     * SNPError.
     */
    public static class Response extends WSResponse implements Parcelable {
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.providercredentials.resp";

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        /**
         * Lets a receiver match this reply to the request that caused it.
         */
        private long mReqId;
        /**
         * Null when the status already carries an error, when there is no body, or when the body
         * does not parse.
         */
        private SNPResponse mSNPResponse;

        public Response(long reqId, int status, byte[] data) {
            super(status, data);
            mReqId = reqId;
            expand();
        }

        protected Response(Parcel in) {
            _readFromParcel(in);
            mReqId = in.readLong();
            expand();
        }

        @Override
        protected void expand() {
            if (getError() == ErrorCodes.None && mData != null) {
                try {
                    mSNPResponse = SNPResponse.parseFrom(mData);
                    // The parsed response stays available even when the error is set, so callers
                    // can still read the extended code.
                    if (mSNPResponse.getSnpExtendedError() != 0) {
                        mError = ErrorCodes.SNPError;
                    }
                } catch (InvalidProtocolBufferException e) {
                    mException = e;
                    mError = _getError();
                }
            }
        }

        public long getReqId() {
            return mReqId;
        }

        public SNPResponse getSNPResponse() {
            return mSNPResponse;
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        public void writeToParcel(Parcel out, int flags) {
            // The order must match the Parcel constructor: base fields first, then the id.
            _writeToParcel(out, flags);
            out.writeLong(mReqId);
        }

        public int describeContents() {
            return 0;
        }
    }
}
