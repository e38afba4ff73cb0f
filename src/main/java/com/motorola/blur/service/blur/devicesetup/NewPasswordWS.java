/*
 * Request and response for the password-change call. The Request body holds the old and the new
 * password; resetPasswords rewrites both to the new one when only a confirmation is needed.
 * createResponse copies the new password into the Response. The Response keeps it across
 * parcelling, so the receiver learns which password to store without needing the request.
 */
package com.motorola.blur.service.blur.devicesetup;

import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.AccountsProtocol.UpdateAccountRequest;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Changes the password of the signed-in account. While mother cannot log in with the password it
 * holds, the request waits; mother then tries the new password, and once that works the request
 * only confirms it (resetPasswords). The Response carries the new password for mother to keep.
 */
public class NewPasswordWS {

    public static class Request extends AccountWSRequest {
        private static final String ID = "accounts/1/newpassword";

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

        public Request(String oldPassword, String newPassword) {
            // The old password goes in the password field, the same field
            // NewEmailWS.setCurrentCreds fills with the current password.
            super(UpdateAccountRequest.newBuilder().setPassword(oldPassword).setNewPassword(newPassword));
        }

        public String getNewPassword() {
            return getBody().getNewPassword();
        }

        /** The account already has newPassword: it becomes the old password as well. */
        public void resetPasswords(String newPassword) {
            // Example: old p1 and new p2 give password p1 and new password p2; resetPasswords(p2)
            // makes both p2, keeping every other field and the version.
            setBody(UpdateAccountRequest.newBuilder(getBody()).setPassword(newPassword).setNewPassword(newPassword));
        }

        @Override
        public WSResponse createResponse(int status, byte[] data) {
            // Reads the new password from the body when the reply arrives, so a resetPasswords
            // call made before sending is reflected.
            return new Response(status, data, getNewPassword());
        }

        @Override
        public String id() {
            return ID;
        }
    }

    public static class Response extends AccountWSResponse {
        public static final String ACTION = "com.motorola.blur.service.blur.devicesetup.newpassword.resp";

        /**
         * Not part of the server reply; it is set from the request and parcelled after the base
         * fields.
         */
        private String mNewPassword;

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        public Response(int status, byte[] data, String newPassword) {
            super(status, data);
            mNewPassword = newPassword;
        }

        private Response(Parcel in) {
            super(in);
            // Read after the base fields, matching the order in which writeToParcel writes them.
            mNewPassword = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mNewPassword);
        }

        public String getNewPassword() {
            return mNewPassword;
        }

        @Override
        public String getAction() {
            return ACTION;
        }
    }
}
