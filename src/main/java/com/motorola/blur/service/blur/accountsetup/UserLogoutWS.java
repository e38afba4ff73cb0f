/*
 * Request and reply pair for the logout call. The body holds only MessageInfo, so the session that
 * signs the call decides who is logged out. When keepAccount is given this reply, it removes the
 * stored account, but only if exactly one account of that type exists. The Response itself carries
 * only the status and parsed fields and is broadcast on ACTION.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Signs the user out of the account on this device.
 */
public class UserLogoutWS {

    public static class Request extends UserWSRequest {
        private static final String ID = "useraccounts/1/logout";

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

        /**
         * Takes no user data; the empty builder still gets its MessageInfo in the base constructor
         * before it is serialized.
         */
        public Request() {
            super(MotoAccount.AccountSetupRequest.newBuilder(), Response.class.getName());
        }

        @Override
        public WSResponse createResponse(int status, byte[] data) {
            return new Response(status, data);
        }

        @Override
        public String id() {
            return ID;
        }
    }

    /**
     * keepAccount tests for this class with instanceof to choose the removal branch, so a reply of
     * any other type leaves the stored account in place.
     */
    public static class Response extends UserWSResponse {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.logout.resp";

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public Response(int status, byte[] data) {
            super(status, data);
        }

        private Response(Parcel in) {
            super(in);
        }

        public Response(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
