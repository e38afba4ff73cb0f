/*
 * Builds and parses the reset-password web-service call. Request sends no body: the email, phone
 * number, IMSI, serial number and a version string all go into the URL query. After the base
 * state, only the four caller values are parceled. Response only turns the server's
 * ResetPasswordResponse into an error code and keeps nothing from a successful reply. Error codes
 * set from outside are passed through, except that a credentials error becomes AccountNotFound.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.motorola.blur.service.accounts.protocol.AccountsProtocol;
import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.ErrorTranslator.ErrorCodes;
import com.motorola.blur.service.blur.ProtocolErrorException;
import com.motorola.blur.service.blur.WSRequest;
import com.motorola.blur.service.blur.WSResponse;

public class ResetPasswordWS {

    private static final int PROT_BUF_VERSION = 1;

    public static class Request extends WSRequest implements Parcelable {
        private static final String ID = "accounts/1/resetpassword";

        private static final String MY_URL = "/ws/" + ID + "?k=android&f=pb&of=0";
        private static final String BLUR_VERSION_PROP = "ro.build.version.full";

        private String mEmail;
        private String mPhoneNum;
        private String mImsi;
        private String mSn;

        public static final Parcelable.Creator<Request> CREATOR
            = new Parcelable.Creator<Request>() {

                    public Request createFromParcel(Parcel in) {
                        return new Request(in);
                    }

                    public Request[] newArray(int size) {
                        return new Request[size];
                    }
                };

        /**
         * Reads the four strings after the base state, in the same order writeToParcel writes
         * them.
         */
        private Request(Parcel in) {
            _readFromParcel(in);

            mEmail = in.readString();
            mPhoneNum = in.readString();
            mImsi = in.readString();
            mSn = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            _writeToParcel(out, flags);

            out.writeString(mEmail);
            out.writeString(mPhoneNum);
            out.writeString(mImsi);
            out.writeString(mSn);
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
        public String getUrl(String rootUrl, String sc, String slv, String slvValue) {
            String blurVersion = BSUtils.getBlurVersion();
            if (null == blurVersion || blurVersion.equals("")) {
                String developmentPhoneImsi = "310260000000000";
                if (mImsi.equals(developmentPhoneImsi)) {
                    // This is for development phone with the emulator
                    blurVersion = "Blur_Version.0.0.1.MB200.Blurdev.en.US";
                } else {
                    blurVersion = "Blur_Version.1.0.8.MB200.T-Mobile.en.US";
                }
            }
            StringBuilder uri = new StringBuilder(rootUrl);
            uri.append(MY_URL)
                    .append("&version=").append(Uri.encode(blurVersion))
                    .append("&imei=").append(Uri.encode(mSn))
                    .append("&phone=").append(Uri.encode(mPhoneNum))
                    .append("&imsi=").append(Uri.encode(mImsi))
                    .append("&email=").append(Uri.encode(mEmail));
            return uri.toString();
        }

        /**
         * No body is sent, since mData is null. The email is lowercased here, so getEmail and the
         * URL both carry the lowercased form.
         */
        public Request(String email, String phone, String imsi, String sn) {
            this.mData = null;
            this.mUseAuth = false;
            this.mEmail = email.toLowerCase();
            this.mPhoneNum = phone;
            this.mImsi = imsi;
            this.mSn = sn;
        }
        @Override
        public WSResponse createResponse(int responseCode, byte[] response) {
            Response instance = new Response(responseCode, response);
            return instance;
        }

        @Override
        public String id() {
            return ID;
        }

        public String getEmail() {
            return mEmail;
        }

        public String getPhoneNum() {
            return mPhoneNum;
        }

        public String getIMSI() {
            return mImsi;
        }

        public String getSerialNum() {
            return mSn;
        }
    }

    public static class Response extends WSResponse implements Parcelable{
        private static final String LOG_TAG = "ResetPasswordWS.Resp";
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.resetpassword.resp";

        public static final Parcelable.Creator<Response> CREATOR
            = new Parcelable.Creator<Response>() {

                    public Response createFromParcel(Parcel in) {
                        return new Response(in);
                    }

                    public Response[] newArray(int size) {
                        return new Response[size];
                    }
                };

        /**
         * Only the base state is in the Parcel, so expand runs again here to redo the error
         * mapping.
         */
        private Response(Parcel in) {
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

        public String getAction() {
            return ACTION;
        }

        public Response(int responseCode, byte[] response) {
            super(responseCode, response);
            expand();
        }

        /**
         * Runs only when no error has been recorded and response bytes exist. A version other than
         * PROT_BUF_VERSION is recorded as a ProtocolErrorException. A server error sets mErrorMsg
         * and maps four known values to ErrorCodes, with INVALID_EMAIL becoming AccountNotFound;
         * any other error value leaves mError unchanged. A reply without an error sets nothing.
         */
        protected void expand() {
            if (getError() == ErrorCodes.None && mData != null) {
                try {
                    AccountsProtocol.ResetPasswordResponse resp
                        = AccountsProtocol.ResetPasswordResponse.parseFrom(mData);
                    if (resp.getVersion() != PROT_BUF_VERSION) {
                        Log.e(LOG_TAG, "got back wrong version in response, expecting: "
                              + PROT_BUF_VERSION + " got: " + resp.getVersion());
                        mException = new ProtocolErrorException();
                        mError = _getError();
                    } else if (resp.hasError()) {
                        AccountsProtocol.ResetPasswordResponse.Error error = resp.getError();
                        mErrorMsg = error.toString();

                        if (AccountsProtocol.ResetPasswordResponse.Error.
                            INVALID_ARGUMENTS == error) {
                            mError = ErrorCodes.InvalidParamsError;
                        } else if (AccountsProtocol.ResetPasswordResponse.Error.
                                   INTERNAL_ERROR == error) {
                            mError = ErrorCodes.InternalServerError;
                        } else if (AccountsProtocol.ResetPasswordResponse.Error.
                                   MAX_PASSWORD_RESETS_EXCEEDED == error) {
                            mError = ErrorCodes.TooManyError;
                        } else if (AccountsProtocol.ResetPasswordResponse.Error.
                                   INVALID_EMAIL == error) {
                            mError = ErrorCodes.AccountNotFound;
                        }
                    }
		} catch (InvalidProtocolBufferException e) {
                    mException = e;
                    mError = _getError();
                }
            }
        }
        /**
         * Codes set from outside pass through unchanged except InvalidCredsError, which becomes
         * AccountNotFound, the same code expand uses for an unknown email.
         */
        @Override
        public void setError(ErrorCodes errorCode) {
            switch (errorCode) {
            case InvalidCredsError:
                super.setError(ErrorCodes.AccountNotFound);
                break;
            default:
                super.setError(errorCode);
            }
        }
    }
}
