/*
 * Builds the sign-in request for the newsession endpoint and the reply type that comes back for
 * it. Request composes an AccountSetupRequest from whichever credentials are non-null. It passes
 * that, with the Response class name, to UserWSRequest, which stamps MessageInfo, serializes the
 * body and marks the call as authenticated. createResponse later wraps the raw server bytes in a
 * Response, whose base constructor parses them into an error code, the extra text and the
 * verification status. Screens receive that Response on ACTION and read the user's name through
 * getExtra when the account was unknown or unverified.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.motorola.blur.service.accounts.protocol.MotoAccount;
import com.motorola.blur.service.accounts.protocol.MotoAccount.AccountInfo;
import com.motorola.blur.service.accounts.protocol.MotoAccount.UserProfile;
import com.motorola.blur.service.blur.WSResponse;

/**
 * Signs a user in with a password, or with a provider token (Google, Facebook), optionally linking
 * (AccountInfo VERIFY) or creating (CREATE) the account. For an unknown or unverified account the
 * reply's extra holds the user's name.
 */
public class NewUserSessionWS {

    public static class Request extends UserWSRequest {
        private static final String ID = "useraccounts/1/newsession";

        /**
         * Rebuilds a request from the parcel that UserWSRequest.writeToParcel wrote, so the
         * serialized body and the response key survive being carried in an Intent.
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

        /**
         * restoreDevice is set on the builder that body() returns, so it travels in the same
         * protobuf; the base constructor serializes the builder once, so nothing can be added
         * after super returns.
         */
        public Request(String login, String password, String token, String provider, UserProfile profile,
                AccountInfo accountInfo, boolean restoreDevice) {
            super(body(login, password, token, provider, profile, accountInfo).setRestoreDevice(restoreDevice),
                    Response.class.getName());
        }

        /** A password sign-in leaves the provider fields out, a token sign-in the password. */
        private static MotoAccount.AccountSetupRequest.Builder body(String login, String password, String token,
                String provider, UserProfile profile, AccountInfo accountInfo) {
            // Login is always set, even for a token sign-in; a null token also leaves provider
            // unset, so a provider passed with a null token is dropped.
            MotoAccount.AccountSetupRequest.Builder b = MotoAccount.AccountSetupRequest.newBuilder().setLogin(login);
            if (password != null) {
                b.setPassword(password);
            }
            if (token != null) {
                b.setToken(token).setProvider(provider);
            }
            if (profile != null) {
                b.setUserProfile(profile);
            }
            if (accountInfo != null) {
                b.setAccountInfo(accountInfo);
            }
            return b;
        }

        @Override
        public WSResponse createResponse(int status, byte[] data) {
            return new Response(status, data);
        }

        @Override
        public String id() {
            return ID;
        }

        /**
         * Returns true for every instance; none of the other account-setup requests in these files
         * override this.
         */
        @Override
        public boolean isSecure() {
            return true;
        }
    }

    public static class Response extends UserWSResponse {
        public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.newsession.resp";

        public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>() {
            public Response createFromParcel(Parcel in) {
                return new Response(in);
            }

            public Response[] newArray(int size) {
                return new Response[size];
            }
        };

        /**
         * Built by createResponse from the raw reply; the base constructor parses the bytes at
         * once, so mExtra is filled before the response is parcelled and broadcast.
         */
        public Response(int status, byte[] data) {
            super(status, data);
        }

        private Response(Parcel in) {
            super(in);
        }

        /**
         * Rebuilds the reply on the receiving side from the broadcast sent on ACTION, copying the
         * already parsed fields instead of parsing again.
         */
        public Response(Intent intent) {
            super(intent);
        }

        @Override
        public String getAction() {
            return ACTION;
        }

        /** The user's name, sent with AccountNotFound or AccountUnverifiedError. */
        public String getExtra() {
            return mExtra;
        }
    }
}
