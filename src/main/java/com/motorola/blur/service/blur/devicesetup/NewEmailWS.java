/*
 * Request and response for the email-change call. The Request is built with only the new email;
 * setCurrentCreds later merges the current email and password into the same body. The Response is
 * created by createResponse and labelled by its ACTION.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.AccountsProtocol.UpdateAccountRequest;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Changes the email address (login) of the signed-in account. Mother, which holds the account,
 * adds the current email and password before it goes out (setCurrentCreds).
 */
public class NewEmailWS {

    public static class Request extends AccountWSRequest {
        private static final String ID = "accounts/1/newemail";

        /**
         * Android uses this CREATOR to rebuild a Request from a Parcel through the private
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

        public Request(String newEmail) {
            super(UpdateAccountRequest.newBuilder().setNewEmail(newEmail));
        }

        /** Mother may hold no credentials yet; a missing one is left out. */
        public void setCurrentCreds(String email, String password) {
            // Starts from the parsed body so the new email and the version stay. Each non-null
            // argument overwrites its field, and calling twice keeps the last values.
            UpdateAccountRequest.Builder b = UpdateAccountRequest.newBuilder(getBody());
            if (email != null) {
                b.setEmail(email);
            }
            if (password != null) {
                b.setPassword(password);
            }
            setBody(b);
        }

        public String getNewEmail() {
            // Parses mData on each call rather than caching the value.
            return getBody().getNewEmail();
        }

        @Override
        public WSResponse createResponse(int status, byte[] data) {
            // Ties this request to its reply type, so a reply to it is read as a
            // NewEmailWS.Response and mapped by AccountWSResponse.
            return new Response(status, data);
        }

        @Override
        public String id() {
            return ID;
        }
    }

    public static class Response extends AccountWSResponse {
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.newemail.resp";

        /**
         * Rebuilds a Response from a Parcel; its error is mapped again by expand.
         */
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

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
