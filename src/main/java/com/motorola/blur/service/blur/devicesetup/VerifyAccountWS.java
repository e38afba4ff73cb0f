/*
 * Request and response for the verify-account call. The Request body holds only the email and the
 * version, and is sent signed with the session to the accounts/1/verifyaccount path.
 * DeviceSetupWSClient is the caller shown here. The reply's server error is mapped by
 * AccountWSResponse.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.AccountsProtocol.UpdateAccountRequest;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Tells the server the account's email address is verified: it is set up as an account on this
 * device.
 */
public class VerifyAccountWS {

    public static class Request extends AccountWSRequest {
        private static final String ID = "accounts/1/verifyaccount";

        /**
         * Android rebuilds a Request from a Parcel through this CREATOR and the private
         * constructor.
         */
        public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
            public Request createFromParcel(Parcel in) {
                return new Request(in);
            }

            public Request[] newArray(int size) {
                return new Request[size];
            }
        };

        private Request(Parcel in) {
            super(in);
        }

        public Request(String email) {
            // The email goes in the same field that NewEmailWS uses for the current email.
            super(UpdateAccountRequest.newBuilder().setEmail(email));
        }

        @Override
        public WSResponse createResponse(int status, byte[] data) {
            // Wraps the reply so that the account error mapping runs on it.
            return new Response(status, data);
        }

        @Override
        public String id() {
            return ID;
        }
    }

    public static class Response extends AccountWSResponse {
        /**
         * Returned by getAction to label the reply.
         */
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.verifyaccount.resp";

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public Response(int status, byte[] data) {
            // The error mapping runs in the base constructor.
            super(status, data);
        }

        private Response(Parcel in) {
            super(in);
        }

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
